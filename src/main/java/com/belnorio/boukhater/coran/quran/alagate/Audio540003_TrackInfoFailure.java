/*
 * On a failed tag fetch, closes dialog 3 and shows a long toast. No track-info field changes and
 * dialog 2 is not shown.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.widget.Toast;

final class Audio540003_TrackInfoFailure implements Runnable
{
    final Audio540003 activity;

    Audio540003_TrackInfoFailure(Audio540003 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
