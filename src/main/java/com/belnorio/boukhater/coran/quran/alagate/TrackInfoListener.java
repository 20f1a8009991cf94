package com.belnorio.boukhater.coran.quran.alagate;

/** Told on the main thread what a {@link TrackInfoTask} found. */
public interface TrackInfoListener
{
    /**
     * @param tags what was found, or {@link ServerInfo#empty()} when there was nothing to read
     */
    void onTrackInfoReady(ServerInfo tags);
}
