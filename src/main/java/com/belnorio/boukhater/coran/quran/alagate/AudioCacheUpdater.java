package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded and cached at PATH in the cache of the file
 * AUDIO_CACHE_FILENAME (the registered map, else the one saved in the file, else a new one), saves
 * that file and broadcasts SAVED, CANCELLED (the service was stopped before the change) or ERROR, with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT. Started as a foreground service, it shows the saving
 * notification under its own id.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground promptly.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and other actions are ignored, and no broadcast is sent for them.
        if(intent == null || !"com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY");
        String path = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PATH");
        String action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.ERROR";
        // Any missing or empty extra gives ERROR, broadcast with whatever KEY and PATH were given.
        if(filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
        {
            try
            {
                // A registered map is changed in place, so memory and file agree. A map loaded or
                // created here is saved but not registered.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if(cache == null)
                {
                    try
                    {
                        // Any other read failure, such as a bad format, gives ERROR and leaves the
                        // file untouched.
                        cache = AudioCacheLoader.load(this, filename);
                    }
                    catch(FileNotFoundException e)
                    {
                        // The cache file was never saved: it starts with this download.
                        cache = new AudioCacheMap(null);
                    }
                }
                // Checked after the load and before any change, so a cancelled request changes
                // nothing.
                if(stopped)
                    action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.CANCELLED";
                else
                {
                    // Path and cached flag are set before the status, so the status listener sees
                    // a complete entry.
                    cache.setPath(key, path);
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // save is synchronized, so this write never overlaps one by AudioCacheSaver.
                    AudioCacheSaver.save(this, filename, cache);
                    action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.SAVED";
                }
            }
            catch(IOException e)
            {
                // ERROR
            }
        }
        // AUTOPLAY and AUTOPLAY_INTENT are passed back as given. The cast selects the Parcelable
        // overload of putExtra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY", key)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PATH", path)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false))
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT",
                        (Parcelable)intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT")));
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
