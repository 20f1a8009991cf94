package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity whether the network can be used. The app's components
 * hand it the application context with {@link #init(Context)} before they ask.
 */
public final class NetworkChecker
{
    private static volatile Context context;

    private NetworkChecker()
    {
    }

    public static void init(Context context)
    {
        // Keeps the application context so the static field never holds on to an Activity.
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * The application context handed over by {@link #init(Context)}, or null before that.
     */
    static Context getContext()
    {
        return context;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable()
    {
        ConnectivityManager manager = getManager();
        // Before init there is no manager, so the network counts as unavailable.
        if(manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when downloads may start without the user asking: the active network is connected and
     * not metered, so no mobile data is spent on them.
     */
    public static boolean canDownload()
    {
        ConnectivityManager manager = getManager();
        // The manager is checked for null again here because it is fetched separately from
        // isAvailable.
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager getManager()
    {
        Context current = context;
        if(current == null)
            return null;
        return (ConnectivityManager)current.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
