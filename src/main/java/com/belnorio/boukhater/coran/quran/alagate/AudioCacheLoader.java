/*
 * IntentService handles load requests one at a time on its worker thread. A loaded map reaches
 * others only through registerCache, and only when the service was not destroyed during the read.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved in the app-private file FILENAME, registers it with
 * {@link AudioCacheService#registerCache(String, AudioCacheMap)} and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED (the service was stopped during the read) or ERROR, with FILENAME and
 * the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache saved by {@link AudioCacheSaver#save(Context, String, AudioCacheMap)}.
     *
     * @throws FileNotFoundException if there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // openFileInput throws FileNotFoundException for an absent file, and onHandleIntent turns
        // that into FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            // The map is read with no delete listener. An unknown format version or status name
            // throws IOException, which onHandleIntent reports as ERROR.
            return AudioCacheMap.read(in, null);
        }
        finally
        {
            // Closed in finally, so a failed read does not leave the file open.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
        String action;
        // A missing or empty name is reported as ERROR without touching storage, and the broadcast
        // then carries that name as given, possibly null.
        if(filename == null || filename.length() <= 0)
            action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.ERROR";
        else
        {
            try
            {
                AudioCacheMap cache = load(this, filename);
                // The check runs only after the whole file is read, so a service destroyed
                // mid-read still finishes the read but registers nothing.
                if(stopped)
                    action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.CANCELLED";
                else
                {
                    AudioCacheService.registerCache(filename, cache);
                    action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.LOADED";
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch sits before the IOException one because FileNotFoundException is its
                // subclass, and Java rejects the reverse order.
                action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch(IOException e)
            {
                action = "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The MERGE_AND_DELETE flag is copied from the request unchanged, false when absent. The
        // loader itself never acts on it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy()
    {
        // Lets a read still running on the worker thread end as CANCELLED instead of registering
        // its map.
        stopped = true;
        super.onDestroy();
    }
}
