package com.belnorio.boukhater.coran.quran.alagate;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The labels the manifest gives the app's screens.
 */
public final class ActivityLabels
{
    private ActivityLabels()
    {
    }

    /**
     * The label of the screen at this index of R.array.activity_000_classes; the app's label
     * when there is no such screen.
     */
    public static String getLabel(final Context context, final int index)
    {
        final PackageManager packageManager = context.getPackageManager();
        // Entries of R.array.activity_000_classes are class names relative to the app's package,
        // joined to it with a dot.
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too large index, or a class the package does not declare, falls through to
        // the app's label.
        if( index >= 0 && index < classNames.length )
        {
            try
            {
                final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch( final PackageManager.NameNotFoundException e )
            {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
