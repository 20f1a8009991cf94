package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this app here: it shows no ad, and leaves the
 * screen's ad area empty and hidden.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void loadAd(final Activity activity, final LinearLayout adLayout)
    {
        // A null layout is ignored. Otherwise earlier views are removed, and GONE makes the area
        // take no room at all.
        if( adLayout != null )
        {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * There is no ad to refresh.
     */
    public static void refresh()
    {
    }
}
