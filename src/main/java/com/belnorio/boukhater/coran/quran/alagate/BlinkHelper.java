package com.belnorio.boukhater.coran.quran.alagate;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running: post runnable on handler and
 * set running to start it, remove it and clear running to stop it.
 */
public class BlinkHelper
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With 500 ms the task runs about twice a second.
     */
    public long delayMillis = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkHelper(final Runnable task)
    {
        // The task reposts itself only while running is true. Clearing running therefore also
        // stops it after the run in progress.
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                if( running )
                    handler.postDelayed(this, delayMillis);
            }
        };
    }
}
