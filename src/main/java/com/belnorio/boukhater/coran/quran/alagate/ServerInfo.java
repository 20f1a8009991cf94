package com.belnorio.boukhater.coran.quran.alagate;

import android.text.Html;

/**
 * What a stream server's status page ({@code 7.html}) says about a live stream, or, for a file,
 * what its own tags say (song title and bitrate only). The shared {@link #empty()} instance means
 * "no server data" and is told apart by identity.
 */
public final class ServerInfo
{
    /**
     * Zeros and an empty title. Callers compare against this one instance, so a new all-zero
     * ServerInfo does not count as "no data".
     */
    private static final ServerInfo EMPTY = new ServerInfo(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    /** Distinct listener addresses. */
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    ServerInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for "no server data". */
    public static ServerInfo empty()
    {
        return EMPTY;
    }

    /** The song title, "" when there is none; never null. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses a status page whose text is
     * {@code currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
     * The page may be wrapped in HTML tags and the song title may itself hold commas.
     *
     * @return the figures, or null when the page does not hold them
     */
    @SuppressWarnings("deprecation")
    static ServerInfo parse(String page)
    {
        // Drops the tags and decodes entities such as &amp; in the title
        String text = Html.fromHtml(page).toString().trim();
        // The limit of 7 leaves commas in the title inside the last field: "3,1,10,100,5,128,A, B"
        // gives the title "A, B".
        String[] fields = text.split(",", 7);

        // Fewer than seven fields, such as an error page, is not a status page.
        if (fields.length < 7)
        {
            return null;
        }

        int[] figures = new int[6];

        try
        {
            for (int i = 0; i < figures.length; i++)
            {
                // Trimming lets "3, 1" parse. One non-integer figure rejects the whole page.
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }

        return new ServerInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim());
    }
}
