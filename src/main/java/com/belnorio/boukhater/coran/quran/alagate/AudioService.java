package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks in the background.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static void onPlaylistLoaded(Playlist p) {}
    static void onPlaylistExpanded(Playlist p) {}
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
