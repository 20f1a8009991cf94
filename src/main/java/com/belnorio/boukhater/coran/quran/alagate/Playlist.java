package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current track, and the shuffle and repeat rules that move
 * through it.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum StartMode
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked, or the current track came to its end.
     */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * One shared generator for every shuffle.
     */
    private static final Random random = new Random();

    public String name;
    public String id;
    public String source;
    /**
     * Asset folder that the items' asset paths are relative to; empty for the assets' root.
     */
    public String folder = "";
    public String author;
    public String category;
    public String description;
    public String artwork;
    public String ownerClassName;
    public int version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public StartMode startMode = StartMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled play order, used while shuffleMode is SHUFFLE.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps any other value within the items.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Builds the playlist that a loaded store holds.
     */
    public Playlist(final PlaylistStore store, final Context context) throws IOException
    {
        try
        {
            final JSONObject data = store.data;
            id = data.optString("id", null);
            name = data.optString("name", null);
            source = data.optString("source", null);
            folder = data.optString("folder", "");
            author = data.optString("author", null);
            category = data.optString("category", null);
            description = data.optString("description", null);
            artwork = data.optString("artwork", null);
            ownerClassName = data.optString("ownerClassName", null);
            version = data.optInt("version");
            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into an IOException.
            shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            startMode = StartMode.valueOf(data.optString("startMode", StartMode.AUTOMATIC.name()));
            // items and each track's uri are required, so a missing one rejects the whole file.
            final JSONArray tracks = data.getJSONArray("items");
            for( int i = 0; i < tracks.length(); i++ )
            {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.getString("uri"), AudioItem.TrackType.valueOf(track.optString("trackType", "FILE")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // Set after the items are added, so the stored index is checked against the loaded
            // list; an out-of-range index becomes -1.
            setCurrentIndex(data.optInt("currentIndex", -1));
            // Shuffles after the current index is set, so the current track heads the new order.
            if( shuffleMode == ShuffleMode.SHUFFLE )
                shuffle();
        }
        catch( final JSONException | IllegalArgumentException e )
        {
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Whether this app's playlist is kept and refreshed by Audio540003_PlaylistManager rather than
     * built straight from the resource arrays; a setting of the app's resources.
     */
    public static boolean isExpandable(final Context context)
    {
        return context.getResources().getBoolean(R.bool.Audio540003_playlist_expandable);
    }

    /**
     * Throws unless called on the main thread, where the playlists shared with the service change.
     */
    public static void checkState()
    {
        if( Looper.myLooper() != Looper.getMainLooper() )
            throw new IllegalStateException("Playlists are changed on the main thread only");
    }

    /**
     * The same playlist, maybe another copy of it: the ids match.
     */
    public boolean isSame(final Playlist other)
    {
        // A null id never matches, so two distinct copies without ids are not the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size()
    {
        // items is public and may be null; that counts as an empty list.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index)
    {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(final int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(final int index)
    {
        // -1 is never current, even while there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     *
     * @return the new current index, -1 for an empty playlist
     */
    public int previous()
    {
        final int size = size();
        if( size == 0 )
            return -1;
        final int position = positionOf(currentIndex);
        // With no current track, or at the first position, this wraps to the last track in play
        // order. Sequential with 5 tracks: current 0 gives 4, current 3 gives 2.
        currentIndex = indexAt(position <= 0 ? size - 1 : position - 1);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order (the shuffle order while shuffling). At a track's end
     * ONE_TRACK repeats it, and after the last track only ALL_TRACKS starts again; a manual next
     * always goes on, from the last track to the first.
     *
     * @return the new current index, or -1 when playback ends here (the current index stays)
     */
    public int next(final AdvanceReason reason)
    {
        final int size = size();
        if( size == 0 )
            return -1;
        final boolean manual = reason == AdvanceReason.MANUAL;
        // ONE_TRACK holds only at a track's end and only while there is a current track.
        if( !manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex) )
            return currentIndex;
        // With no current track, positionOf gives -1, so play starts at position 0. For 3 tracks
        // with current 2 at TRACK_ENDED: OFF returns -1 and keeps 2, while ALL_TRACKS moves to 0.
        int position = positionOf(currentIndex) + 1;
        if( position >= size )
        {
            if( !manual && repeatMode != RepeatMode.ALL_TRACKS )
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Draws a new random play order into shuffleOrder. The current track comes first, so the
     * tracks after it are all the others.
     */
    public void shuffle()
    {
        final List<Integer> order = new ArrayList<>();
        for( int i = 0; i < size(); i++ )
            order.add(i);
        Collections.shuffle(order, random);
        if( isValidIndex(currentIndex) )
        {
            // Integer.valueOf makes this remove(Object), the value, rather than remove(int), a
            // position. For example, the order [2,0,1] with current 1 becomes [1,2,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder()
    {
        if( shuffleMode != ShuffleMode.SHUFFLE )
            return null;
        // Redrawn when the item count changed. An order of the same size is kept even if the items
        // were replaced.
        if( shuffleOrder == null || shuffleOrder.size() != size() )
            shuffle();
        return shuffleOrder;
    }

    private int positionOf(final int index)
    {
        final List<Integer> order = playOrder();
        if( !isValidIndex(index) )
            return -1;
        return order != null ? order.indexOf(index) : index;
    }

    private int indexAt(final int position)
    {
        final List<Integer> order = playOrder();
        // position must lie in 0..size-1; the callers wrap it before this call.
        return order != null ? order.get(position) : position;
    }

    /**
     * A playlist as it is kept in a file: JSON text, so a person can read and write one.
     */
    public static class PlaylistStore
    {
        public enum PlaylistStoreState
        {
            EMPTY,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * When the file was saved, written with it.
         */
        public long savedTimeMillis;
        /**
         * Volatile so that a CANCELLED set on another thread is seen by load.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.EMPTY;
        JSONObject data;

        public PlaylistStore()
        {
        }

        public PlaylistStore(final Playlist playlist)
        {
            try
            {
                data = new JSONObject();
                // With org.json, put with a null value leaves the key out, so null fields are
                // absent from the file and load's defaults apply.
                data.put("id", playlist.id).put("name", playlist.name).put("source", playlist.source)
                    .put("folder", playlist.folder).put("author", playlist.author)
                    .put("category", playlist.category).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("ownerClassName", playlist.ownerClassName)
                    .put("version", playlist.version).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("startMode", playlist.startMode.name())
                    .put("currentIndex", playlist.getCurrentIndex());
                final JSONArray tracks = new JSONArray();
                for( final AudioItem item : playlist.items )
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("trackType", item.trackType.name()));
                data.put("items", tracks);
            }
            catch( final JSONException e )
            {
                // A constructor here throws no checked exception, so a JSON error surfaces as
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Holds no playlist, and not because a read failed: nothing was read yet, or the read was
         * cancelled.
         */
        public boolean isEmpty()
        {
            // FAILED with no data does not count as empty, so a failed read can be told apart from
            // one never made.
            return data == null && state != PlaylistStoreState.FAILED;
        }

        /**
         * Reads the app's private file. A cancel while reading leaves the store empty.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(final Context context, final String filePath) throws IOException
        {
            // Clears the old data first, so a failed or cancelled read never leaves the previous
            // playlist behind.
            state = PlaylistStoreState.LOADING;
            data = null;
            try
            {
                final String text;
                try( InputStream in = context.openFileInput(filePath) )
                {
                    text = readText(in);
                }
                // A cancel is checked only after the whole file is read. It returns with data null
                // and the state still CANCELLED.
                if( state == PlaylistStoreState.CANCELLED )
                    return;
                final JSONObject json = new JSONObject(text);
                // Called only for its exception: a file without items is rejected here rather than
                // in the Playlist constructor.
                json.getJSONArray("items");
                // A file without savedTimeMillis is rejected as not a playlist, so write must
                // always stamp it.
                savedTimeMillis = json.getLong("savedTimeMillis");
                data = json;
                state = PlaylistStoreState.LOADED;
            }
            catch( final JSONException e )
            {
                // FAILED is set before rethrowing, so isEmpty is false after a failed read.
                state = PlaylistStoreState.FAILED;
                throw new IOException("Not a playlist file: " + filePath, e);
            }
            catch( final IOException e )
            {
                state = PlaylistStoreState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the time of this save.
         */
        public void write(final DataOutputStream out) throws IOException
        {
            try
            {
                // The stamp also goes into data, so the same store holds it if it is written again
                // or built from later.
                savedTimeMillis = System.currentTimeMillis();
                data.put("savedTimeMillis", savedTimeMillis);
                // Indented by two for people to read; encoded as UTF-8 to match readText.
                out.write(data.toString(2).getBytes("UTF-8"));
            }
            catch( final JSONException e )
            {
                throw new IOException(e);
            }
        }
    }

    static String readText(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while( (count = in.read(buffer)) != -1 )
            bytes.write(buffer, 0, count);
        // Decodes only once all bytes are in, so a multi-byte character split across two buffers
        // still decodes correctly.
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types; one track
     * per index), either as they are or expanded: a playlist link (an .m3u or .pls URL) becomes the
     * tracks it lists.
     */
    public static class PlaylistExpander
    {
        public enum ExpanderState
        {
            PENDING,
            RUNNING,
            FROM_RESOURCES,
            EXPANDED,
            CANCELLED
        }

        public String id;
        public String name;
        public String author;
        public String category;
        public String description;
        public String artwork;
        public String ownerClassName;
        public StartMode startMode = StartMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * An expander for a screen's playlist, named after the screen.
         */
        public PlaylistExpander(final Context context)
        {
            // A context that is not an Activity leaves the name null.
            this(null, context instanceof Activity ? String.valueOf(((Activity)context).getTitle()) : null);
        }

        public PlaylistExpander(final String id, final String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes each entry as one track.
         */
        public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
        {
            items.clear();
            // files sets the track count; shorter title, description or type arrays fill the gaps
            // with defaults in track().
            for( int i = 0; i < files.length; i++ )
                items.add(track(files[i], titles, descriptions, types, i));
        }

        /**
         * Takes each entry as one track, but fetches a playlist link and takes the tracks it lists
         * instead; a link that cannot be fetched stays one track. A cancel stops it between entries.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
        {
            state = ExpanderState.RUNNING;
            items.clear();
            // Checked before each entry. A fetch already under way runs to its timeout before the
            // cancel takes effect.
            for( int i = 0; i < files.length && !cancelled; i++ )
            {
                final AudioItem entry = track(files[i], titles, descriptions, types, i);
                final List<AudioItem> linked = isPlaylistLink(entry.uri) ? fetchLinked(entry) : null;
                // A link that failed or listed nothing stays one track, so no entry is lost.
                if( linked != null && !linked.isEmpty() )
                    items.addAll(linked);
                else
                    items.add(entry);
            }
            // After a cancel the state stays CANCELLED, as set by cancel().
            if( !cancelled )
                state = ExpanderState.EXPANDED;
            return this;
        }

        public Playlist build()
        {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            playlist.startMode = startMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so a later expand or setTracks does not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            if( shuffleMode == ShuffleMode.SHUFFLE )
                playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        private static AudioItem track(final String file, final String[] titles, final String[] descriptions,
            final String[] types, final int i)
        {
            // A missing title or description becomes "", not null; a missing type passes null to
            // fromString.
            return new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                file, AudioItem.TrackType.fromString(i < types.length ? types[i] : null));
        }

        private static boolean isPlaylistLink(final String uri)
        {
            // Only a remote uri can be a playlist link.
            if( !new AudioItem(null, null, uri, null).isRemote() )
                return false;
            String path = AudioItem.stripFragment(uri);
            final int query = path.indexOf('?');
            if( query >= 0 )
                path = path.substring(0, query);
            path = path.toLowerCase();
            return path.endsWith(".m3u") || path.endsWith(".pls");
        }

        /**
         * The tracks an .m3u or .pls link lists, with the entry's description and type; null when
         * it cannot be fetched.
         */
        private static List<AudioItem> fetchLinked(final AudioItem entry)
        {
            try
            {
                final URL url = new URL(entry.uri);
                final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                final String text;
                try
                {
                    if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
                        return null;
                    try( InputStream in = connection.getInputStream() )
                    {
                        text = readText(in);
                    }
                }
                finally
                {
                    connection.disconnect();
                }
                // A TreeMap keys PLS tracks by their number rather than by line order, so File2
                // listed before File1 still plays 1 then 2.
                final Map<Integer, String[]> tracks = new TreeMap<>();
                // The format is chosen from the first non-blank text, case-insensitively;
                // everything else is read as M3U.
                final boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
                String title = null;
                for( final String rawLine : text.split("\r?\n") )
                {
                    final String line = rawLine.trim();
                    if( pls )
                    {
                        final int equals = line.indexOf('=');
                        // A line with no '=', or one starting with it, gives an empty key that
                        // matches neither pattern.
                        final String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                        final boolean isFile = key.matches("file\\d+");
                        if( isFile || key.matches("title\\d+") )
                        {
                            // Skips "file" (4 characters) or "title" (5). A number too large for
                            // int throws, and the catch below then makes the whole link fail.
                            final int number = Integer.parseInt(key.substring(isFile ? 4 : 5));
                            if( !tracks.containsKey(number) )
                                tracks.put(number, new String[2]);
                            // A repeated key overwrites the earlier value.
                            tracks.get(number)[isFile ? 0 : 1] = line.substring(equals + 1).trim();
                        }
                    }
                    else if( line.startsWith("#EXTINF:") )
                    {
                        final int comma = line.indexOf(',');
                        // An #EXTINF title applies only to the next path line.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if( line.length() > 0 && !line.startsWith("#") )
                    {
                        // M3U tracks are keyed 0, 1, 2… in line order.
                        tracks.put(tracks.size(), new String[]{line, title});
                        title = null;
                    }
                }
                final List<AudioItem> result = new ArrayList<>();
                for( final String[] track : tracks.values() )
                {
                    // A PLS title with no matching file is dropped.
                    if( track[0] == null )
                        continue;
                    // An empty or missing title falls back to the entry's title.
                    final String trackTitle = track[1] != null && track[1].length() > 0 ? track[1] : entry.title;
                    result.add(new AudioItem(trackTitle, entry.description, new URL(url, track[0]).toString(), entry.trackType));
                }
                return result;
            }
            catch( final IOException | RuntimeException e )
            {
                // Any failure, including a malformed line, gives null, and the caller keeps the
                // link as one track.
                return null;
            }
        }
    }
}
