package com.belnorio.boukhater.coran.quran.alagate;

import android.widget.Toast;

/**
 * Reports a failed track lookup: closes dialog 3 and shows a long toast.
 */
final class Audio540003$19 implements Runnable
{
    final Audio540003 this$0;

    Audio540003$19(Audio540003 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
