package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered for FILENAME ({@link AudioCacheService#getCache(String)}) to that
 * app-private file and broadcasts SAVED, CANCELLED (the service was stopped before the write) or
 * ERROR, with FILENAME. Started as a foreground service, it shows the saving notification under its
 * own id, so its end leaves the cache service's notification up.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Volatile because onDestroy sets the flag on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, in the "audio_cache" channel that
     * {@link AudioCacheService} creates.
     */
    static Notification getNotification(Context context)
    {
        // The notification is ongoing and alerts only once. From Android 8 it shows only once that
        // channel exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
    }

    /**
     * Writes the cache to the app-private file. Synchronized, so the saver and
     * {@link AudioCacheUpdater} never write a file at the same time.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces the file's contents, so the old saved cache is gone once the file
        // opens, even if the write then fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            cache.write(out);
        }
        finally
        {
            // Closing flushes the buffer; a failure there also reaches the caller as an
            // IOException.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground promptly.
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        // The superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
        // When no map is registered under the name, the action stays ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.ERROR";
        // Checked only before the write; a save already under way runs to the end.
        if(stopped)
            action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.CANCELLED";
        else if(cache != null)
        {
            try
            {
                save(this, filename, cache);
                action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.SAVED";
            }
            catch(IOException e)
            {
                // ERROR
            }
        }
        // Sent on every path, with the name as it was received.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename));
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        // True removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
