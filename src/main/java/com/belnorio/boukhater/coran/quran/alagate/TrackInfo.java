package com.belnorio.boukhater.coran.quran.alagate;

/** A track's artist, album and year, as given to a {@link TrackInfoCallback}. */
public final class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Nothing is checked; any field may be passed as null.
     */
    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
