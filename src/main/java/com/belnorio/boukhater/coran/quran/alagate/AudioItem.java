package com.belnorio.boukhater.coran.quran.alagate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can be kept in an activity's saved state and sent to
 * a service.
 */
public class AudioItem implements Parcelable
{
    /**
     * What a track's file is, read from the entries of the Audio540003_track_types array.
     */
    public enum TrackType
    {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * "live" (or "live_stream", any case) is a live stream; anything else is a file.
         */
        public static TrackType fromString(final String type)
        {
            if( type != null && (type.equalsIgnoreCase("live") || type.equalsIgnoreCase("live_stream")) )
                return LIVE_STREAM;
            return FILE;
        }
    }

    public String title;
    public String description;
    /**
     * An asset path (relative to the playlist's folder) or an http(s) URL.
     */
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(final String title, final String description, final String uri, final TrackType trackType)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        // A null type, as createFromParcel passes, becomes FILE. That call sets the real type
        // afterwards.
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * A new item with no title, no uri and the FILE type; it matches no track.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isRemote()
    {
        if( uri == null )
            return false;
        final String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A track whose uri names a file in the app's assets rather than a URL or a path.
     */
    public boolean isAsset()
    {
        // An empty uri, an absolute path or anything with a scheme is not an asset.
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * Only a remote file can be kept in the download cache.
     */
    public boolean isDownloadable()
    {
        return isRemote();
    }

    /**
     * The uri without its fragment: "x.mp3#t=5" gives "x.mp3".
     */
    public static String stripFragment(final String uri)
    {
        if( uri == null )
            return null;
        final int hash = uri.indexOf('#');
        // Everything from the first '#' on is dropped, so "a#b#c" gives "a".
        return hash < 0 ? uri : uri.substring(0, hash);
    }

    public static boolean areEqual(final AudioItem a, final AudioItem b)
    {
        // True for two nulls, false when only one is null.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(final Object o)
    {
        if( this == o )
            return true;
        if( !(o instanceof AudioItem) )
            return false;
        final AudioItem other = (AudioItem)o;
        // Every field counts, so two tracks with the same uri but different titles are not equal.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
            && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(album, other.album)
            && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
            && trackType == other.trackType;
    }

    @Override
    public int hashCode()
    {
        // Only the uri is hashed. equals compares it too, so equal items always hash alike.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is stored by its name. Reading it back needs the same order and a name
        // TrackType still has.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            // Reads in the order writeToParcel writes: title, description, uri, album, artist,
            // year, type.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
