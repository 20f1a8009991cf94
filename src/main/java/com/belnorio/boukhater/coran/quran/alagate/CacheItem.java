package com.belnorio.boukhater.coran.quran.alagate;

/**
 * One entry of an {@link AudioCacheMap}: the state of the download of one remote link.
 */
public class CacheItem
{
    public enum Status
    {
        /**
         * QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED and ERROR match the FileDownloader broadcasts
         * of the same names.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
        ERROR
    }

    public Status status = Status.NONE;
    /**
     * The cached flag: the download is complete and kept in the cache directory.
     */
    public boolean saved;
    /**
     * Name of the local file inside the cache directory, "" when there is none.
     */
    public String fileName = "";
    /**
     * Full path of the local file, "" when there is none.
     */
    public String path = "";
    /**
     * Play progress in percent (the rewind menu sets it back to 0).
     */
    public int progress;

    /**
     * Returns a new item that stands for an untracked link: no status, no file.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies each field. The strings are immutable, so sharing them is enough.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.saved = saved;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
