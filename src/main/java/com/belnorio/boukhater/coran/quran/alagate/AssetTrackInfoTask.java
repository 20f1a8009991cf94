package com.belnorio.boukhater.coran.quran.alagate;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads an asset's own tags (title and bitrate). Executed with the asset's descriptor, which it
 * closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected ServerInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        // A missing descriptor gives empty info, and there is then nothing to close.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null)
        {
            return ServerInfo.empty();
        }

        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            // The offset and length limit the retriever to this asset's slice of the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a media file the retriever can open
            return ServerInfo.empty();
        }
        finally
        {
            // Runs on every path, after a failed open too, and before the descriptor is closed.
            release(retriever);

            // A descriptor that fails to close must not lose the tags already read
            try
            {
                descriptor.close();
            }
            catch (IOException | RuntimeException e)
            {
                Log.w("AssetTrackInfoTask", "Cannot close " + descriptor, e);
            }
        }
    }
}
