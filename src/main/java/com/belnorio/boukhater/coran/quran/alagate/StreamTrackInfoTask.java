package com.belnorio.boukhater.coran.quran.alagate;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the own tags (title and bitrate) of a file at a URL. Executed with that URL. */
public class StreamTrackInfoTask extends TrackInfoTask<String>
{
    public StreamTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected ServerInfo doInBackground(String... urls)
    {
        // A missing URL is treated like an unreadable one, so the listener always gets a non-null
        // ServerInfo.
        if (urls == null || urls.length == 0 || urls[0] == null)
        {
            return ServerInfo.empty();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The headers form takes network URLs as well as local paths
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreachable, or not a media file the retriever can open
            return ServerInfo.empty();
        }
        finally
        {
            // Runs after readTags returns as well, so the retriever is released on every path.
            release(retriever);
        }
    }
}
