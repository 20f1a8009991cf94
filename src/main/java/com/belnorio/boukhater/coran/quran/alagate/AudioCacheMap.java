package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * The download cache: one {@link CacheItem} per remote link (the key). Downloads are kept in the
 * app's external files directory "audio_cache". The map is used from the main thread and from
 * service threads at once.
 */
public class AudioCacheMap
{
    /**
     * A map that stands for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Version of the format written by {@link #write(DataOutputStream)}.
     */
    private static final int FORMAT = 1;

    /**
     * Told of the result of deleting a local file that the map stopped tracking.
     */
    public interface DeleteListener
    {
        void onDelete(String remote, String local, boolean success);
    }

    /**
     * Volatile so it can be replaced from any thread; deleteFile reads it only when the result
     * arrives.
     */
    public volatile DeleteListener deleteListener;
    /**
     * Told of every {@link #setStatus(String, CacheItem.Status) status change}.
     */
    public volatile AudioCache.AudioCacheListener statusListener;
    /**
     * The concurrent map guards put and get across threads. Each entry's fields are guarded by
     * locking on that CacheItem.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the entries of another map into this one. For a key both maps hold, the other map's
     * entry wins, but this map's cached file is kept when the other entry has none; when both have
     * a cached file at different paths, this map's file is deleted and the deletion reported to
     * {@link #deleteListener}, so no file is left that nothing tracks.
     */
    public void transferFrom(AudioCacheMap other)
    {
        // Transferring from itself would only put its own entries back, so it does nothing.
        if(other == null || other == this)
            return;
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem incoming;
            // The copy is taken under the other map's lock, so this map never shares an item with
            // it and sees no half-written entry.
            synchronized(entry.getValue())
            {
                incoming = entry.getValue().copy();
            }
            CacheItem replaced = items.put(entry.getKey(), incoming);
            // New keys, and replaced entries without a cached file, have no file to keep or
            // delete.
            if(replaced == null || !replaced.saved)
                continue;
            // E.g. the replaced entry is saved at /x.mp3 and the incoming one is not: the incoming
            // entry becomes saved at /x.mp3.
            if(!incoming.saved)
            {
                incoming.saved = true;
                incoming.path = replaced.path;
                incoming.fileName = replaced.fileName;
            }
            else if(!replaced.path.equals(incoming.path))
                deleteFile(entry.getKey(), replaced.path);
        }
    }

    private void deleteFile(final String remote, final String local)
    {
        (new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                // The listener is read when the result arrives, so a listener set meanwhile still
                // gets it; with none, the result is dropped.
                DeleteListener listener = deleteListener;
                if(listener != null)
                    listener.onDelete(remote, local, success);
            }
        })).execute(local);
    }

    /**
     * Returns the entry of the key, creating it if the key is not tracked yet.
     */
    private CacheItem track(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            CacheItem created = new CacheItem();
            // If two threads track a new key at once, putIfAbsent lets only one entry in and the
            // other thread uses that one, so both write to the same item.
            item = items.putIfAbsent(key, created);
            if(item == null)
                item = created;
        }
        return item;
    }

    public void setProgress(String key, int percent)
    {
        // Null keys are ignored: ConcurrentHashMap rejects them.
        if(key == null)
            return;
        CacheItem item = track(key);
        synchronized(item)
        {
            item.progress = percent;
        }
    }

    /**
     * Sets the status of the key and reports it to {@link #statusListener}, even when it is the
     * same as before.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        if(key == null || status == null)
            return;
        CacheItem item = track(key);
        synchronized(item)
        {
            item.status = status;
        }
        // The listener is called outside the item's lock.
        AudioCache.AudioCacheListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(key, status);
    }

    public CacheItem.Status getStatus(String key)
    {
        // An untracked key reads the status of CacheItem.empty().
        return getItem(key).status;
    }

    /**
     * Sets the cached flag ({@link CacheItem#saved}) of the key.
     */
    public void setCached(String key, boolean cached)
    {
        if(key == null)
            return;
        CacheItem item = track(key);
        synchronized(item)
        {
            item.saved = cached;
        }
    }

    public boolean isCached(String key)
    {
        return getItem(key).saved;
    }

    public boolean isTracked(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns a copy of the key's entry, or {@link CacheItem#empty()} for an untracked key.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = (key == null) ? null : items.get(key);
        if(item == null)
            return CacheItem.empty();
        // Callers get a copy, so they cannot change the map's entry; the lock makes all fields of
        // the copy come from one moment.
        synchronized(item)
        {
            return item.copy();
        }
    }

    /**
     * Sets the local file of the key.
     */
    public void setPath(String key, String path)
    {
        if(key == null || path == null)
            return;
        CacheItem item = track(key);
        synchronized(item)
        {
            item.path = path;
            // fileName is kept in step with path, and an empty path gives an empty name.
            item.fileName = (path.length() > 0) ? new File(path).getName() : "";
        }
    }

    /**
     * Returns the local path of a tracked key, or, for the plain name of a file (a
     * {@link CacheItem#fileName}), that file's path in the cache directory; "" otherwise.
     */
    public String getFilePath(String key)
    {
        if(key == null || key.length() <= 0)
            return "";
        CacheItem item = items.get(key);
        if(item != null)
        {
            synchronized(item)
            {
                // A tracked key returns its path as stored, which may be "".
                return item.path;
            }
        }
        String directory = getDirectory();
        // A key holding a separator is not a plain name; refusing it keeps the result inside the
        // cache directory.
        if(key.indexOf('/') >= 0 || key.indexOf(File.separatorChar) >= 0 || directory.length() <= 0)
            return "";
        return new File(directory, key).getPath();
    }

    /**
     * Returns the path in the cache directory that the key's download is written to, named from
     * the link: e.g. "http://host/a/Al%20Fatiha.mp3?x=1" gives "Al_20Fatiha-xxxxxxxx.mp3", where
     * xxxxxxxx is the CRC-32 of the whole link in hex, so different links do not share a file.
     */
    public String getTempPath(String key)
    {
        String directory = getDirectory();
        if(key == null || key.length() <= 0 || directory.length() <= 0)
            return "";
        String name = key;
        // The fragment is cut before the query, so both go before the last path segment is taken.
        int end = name.indexOf('#');
        if(end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('?');
        if(end >= 0)
            name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if(dot >= 0)
        {
            // The extension keeps its dot; other characters outside letters and digits become "_".
            extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "_");
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // The caps bound the name: at most 48 + 1 + 8 + 10 = 67 characters.
        if(name.length() > 48)
            name = name.substring(0, 48);
        if(extension.length() > 10)
            extension = extension.substring(0, 10);
        CRC32 crc = new CRC32();
        // The CRC covers the whole link, query and fragment too, so links that differ only there
        // get different files.
        crc.update(key.getBytes(Charset.forName("UTF-8")));
        // Eight hex digits, zero-padded
        String hash = Long.toHexString(crc.getValue() | 0x100000000L).substring(1);
        // A link ending in "/" leaves an empty name, and then the file is named by the hash and
        // extension alone.
        return new File(directory, (name.length() > 0 ? name + "-" : "") + hash + extension).getPath();
    }

    /**
     * Returns the cache directory, the app's external files directory "audio_cache", or "" while
     * it is unavailable (no storage, or no context handed to {@link NetworkChecker} yet).
     */
    public String getDirectory()
    {
        Context context = NetworkChecker.getContext();
        if(context == null)
            return "";
        File directory = context.getExternalFilesDir("audio_cache");
        return (directory == null) ? "" : directory.getAbsolutePath();
    }

    /**
     * Writes the entries: the format version, their count, then per entry the key, status name,
     * cached flag, progress and path.
     */
    public void write(DataOutputStream out) throws IOException
    {
        // A snapshot is taken first, so the count written always matches the entries written even
        // while other threads change the map.
        List<String> keys = new ArrayList<>();
        List<CacheItem> snapshot = new ArrayList<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            keys.add(entry.getKey());
            synchronized(entry.getValue())
            {
                snapshot.add(entry.getValue().copy());
            }
        }
        out.writeInt(FORMAT);
        out.writeInt(keys.size());
        for(int i = 0; i < keys.size(); i++)
        {
            CacheItem item = snapshot.get(i);
            // writeUTF fails with UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(keys.get(i));
            // The status is stored by its enum name, so renaming a Status constant makes saved
            // files fail to read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeInt(item.progress);
            out.writeUTF(item.path);
        }
        out.flush();
    }

    /**
     * Reads a map written by {@link #write(DataOutputStream)}.
     */
    public static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException
    {
        // FORMAT must change whenever the layout changes; a file of another version is refused
        // whole.
        if(in.readInt() != FORMAT)
            throw new IOException("Unknown cache format");
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        int count = in.readInt();
        for(int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try
            {
                // Reads must keep exactly the order of write: key, status, flag, progress, path.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            catch(IllegalArgumentException e)
            {
                throw new IOException("Unknown status", e);
            }
            item.saved = in.readBoolean();
            item.progress = in.readInt();
            item.path = in.readUTF();
            // fileName is not stored; it is derived from the path as setPath does.
            item.fileName = (item.path.length() > 0) ? new File(item.path).getName() : "";
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The local file of a link that the app's shared cache file, audio_cache.dat, holds downloaded;
     * null when it holds none.
     */
    static String getDownloadedPath(final String key)
    {
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // With no map for audio_cache.dat, a null key, or a link not marked cached, there is no
        // downloaded file.
        if( cache == null || key == null || !cache.isCached(key) )
            return null;
        final String path = cache.getFilePath(key);
        // The cached flag alone is not enough: the file must still be on disk.
        return path != null && new File(path).exists() ? path : null;
    }
}
