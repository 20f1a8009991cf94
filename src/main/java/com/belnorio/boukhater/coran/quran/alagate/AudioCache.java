package com.belnorio.boukhater.coran.quran.alagate;

/**
 * The download cache of the app, as {@link AudioCacheService} offers it.
 */
public interface AudioCache
{
    /**
     * Told of every status change of an item in the cache.
     */
    interface AudioCacheListener
    {
        /**
         * Called for every status set, even an unchanged one, on the thread that set it.
         */
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
