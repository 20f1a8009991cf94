package com.belnorio.boukhater.coran.quran.alagate;

/** Told a track's artist, album and year. */
public interface TrackInfoCallback
{
    /**
     * @param trackInfo the track's info, or null when there is none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
