package com.belnorio.boukhater.coran.quran.alagate;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Android's own Activity.showDialog, dismissDialog and
 * removeDialog run, so a dialog is prepared on every showDialog and removeDialog dismisses it.
 * Listed with shadows= in robolectric.properties; the rest of ShadowActivity stays.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
    /**
     * direct = true makes these calls reach Activity's own methods instead of this shadow, so the
     * overrides below do not call themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface ActivityDialogs
    {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id)
    {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }
}
