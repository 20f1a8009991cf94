package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds only a weak reference, so a bound
 * client never keeps a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        // Clients must handle get() returning null once the service has been collected.
        serviceReference = new WeakReference<>(service);
    }
}
