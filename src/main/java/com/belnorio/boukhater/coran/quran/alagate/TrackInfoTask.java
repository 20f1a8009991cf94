package com.belnorio.boukhater.coran.quran.alagate;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and reports it to its {@link TrackInfoListener} on the
 * main thread. A cancelled task reports nothing.
 *
 * @param <Params> what the task is executed with
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ServerInfo>
{
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ServerInfo tags)
    {
        // AsyncTask skips this for a cancelled task. The listener is called with whatever
        // doInBackground returned.
        listener.onTrackInfoReady(tags);
    }

    /**
     * Reads the title tag and the bitrate of the retriever's data source.
     *
     * @return the tags (bitrate in kbps), or {@link ServerInfo#empty()} when the file has neither
     */
    static ServerInfo readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        // Neither tag gives the shared empty instance, which listeners tell apart by identity.
        if (title == null && bitrate == null)
        {
            return ServerInfo.empty();
        }

        int kbps = 0;

        if (bitrate != null)
        {
            try
            {
                // The tag is in bits per second
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            }
            catch (NumberFormatException e)
            {
                // An unreadable bitrate keeps the title and leaves the bitrate at 0.
                kbps = 0;
            }
        }

        // A file has no server figures, so the listener counts stay 0.
        return new ServerInfo(0, 0, 0, 0, 0, kbps, title);
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Declared since API 29; nothing is left to free
            e.printStackTrace();
        }
    }
}
