package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache
{
    private static Map<String, AudioCacheMap> caches;
    /**
     * Filename of currently active cache used by this service.
     */
    String currentFile = "";
    private Set<String> pendingDownloads;
    /**
     * Timestamp of the last state change. Set to the current system time whenever the state of an
     * item in {@link #cacheMap} changes (anything in {@link CacheItem.Status})
     */
    private long lastChangeTime;
    /**
     * Timestamp of the last successful save of the current cache.
     */
    private long lastSaveTime;
    /**
     * Start time of the save of {@link #savingFile}, which becomes {@link #lastSaveTime} once it
     * is saved.
     */
    private long savingTime;
    /**
     * Counter for currently active downloads.
     */
    private int activeDownloads;
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String savingFile;
    private String loadingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCache.AudioCacheListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Callback object for {@link #cacheMap}. Sets {@link #lastChangeTime}, broadcasts the status
     * change and forwards the event to {@link #listener}.
     */
    private AudioCache.AudioCacheListener statusListener = new AudioCacheListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus)
        {
            // Any status change counts as unsaved data, through hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent().setAction(
                    "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.STATUS_CHANGE").addCategory(
                            Intent.CATEGORY_DEFAULT)
                    .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.STATUS", newStatus.name())
                    .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILE", key));
            if(listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };
    /**
     * Callback object for {@link #cacheMap}, passed into every {@link AudioCacheMap AudioCacheMap}
     * used by this service. Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDelete(String remote, String local, boolean success)
        {
            if(success)
                broadcastDeleted(remote, local);
            else
                broadcastErrorMessage(remote,
                        getString(R.string.unable_to_delete_file, local));
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Registers the specified cache for the specified file.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(caches == null)
            caches = new ConcurrentHashMap<>();
        if(caches == null)
            return;
        if(cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }
    /**
     * Checks whether the filename was previously marked as not found. This method reads from
     * {@link android.content.SharedPreferences SharedPreferences}.
     *
     * @param context  Context
     * @param filename Filename of the cache to check
     * @return true if this filename was marked using {@link #markNotFound(Context, String)
     * markNotFound()}
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if(filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
                result = (preferences.getBoolean("notfound_" + filename, false));
        }
        return result;
    }
    /**
     * Saves current cache to file.
     */
    private void saveCurrent()
    {
        // Nothing is written unless a status change happened after the last successful save.
        if(!hasUnsavedChanges())
            return;
        startSaver(currentFile, cacheMap);
    }
    /**
     * This method only checks for arguments and state variables, and schedules the intent
     * to the {@link AudioCacheSaver service} that
     * actually saves files.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(cache == null)
            return;
        if(filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, because the saver service gets the map to
        // write through getCache(filename).
        registerCache(filename, cache);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename);
        savingFile = filename;
        savingTime = System.currentTimeMillis();
        // A foreground-service start lets the save run while the app is in the background on
        // Android 8 and later.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Returns the {@link AudioCacheMap audio cache} for the specified file from the
     * {@link #caches static instances} that were previously registered using
     * {@link #registerCache(String, AudioCacheMap) registerCache}.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap result = null;
        if(filename != null && filename.length() > 0)
            if(caches != null)
                result = caches.get(filename);
        return result;
    }
    /**
     * Sets to true a boolean flag in {@link android.content.SharedPreferences SharedPreferences}
     * that marks this file as not found. This method only sets to true, never back to false.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    private boolean hasUnsavedChanges()
    {
        // Changes count as unsaved only when the last status change is newer than the last save.
        // For example, a change at 1000 ms and a save at 900 ms gives true. lastSaveTime is set
        // only by the saver's SAVED event, so a failed or cancelled save keeps the changes
        // unsaved.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * @param filename Filename of a registered cache to merge with the current one.
     * @return true if {@link #cacheMap this service's cache} was successfully merged with another
     * cache.
     */
    private boolean mergeCache(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return false;
        if(filename.equals(currentFile))
            return false;
        AudioCacheMap cache = getCache(filename);
        if(cache == null)
            return false;
        if(cache != null)
        {
            // Ensure that the delete and status listeners are the same as those of current cache
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merge current cache into loaded cache
            if(cache != cacheMap && cacheMap != null)
                cache.transferFrom(cacheMap);
            // Update current cache to loaded cache
            cacheMap = cache;
            // Register that this cache served the current file
            registerCache(currentFile, cacheMap);
        }
        // Delete the intermediate file (do not call this.delete(), which calls NetworkChecker)
        File f = getFileStreamPath(filename);
        String path = f.getAbsolutePath();
        if(f.exists())
            (new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                }
            })).execute(path);
        // "Delete" the source filename as a signal that it was used and checked
        markNotFound(this, filename);
        // The source name is dropped from the registry, so getCache no longer returns the merged
        // map under it.
        if(filename != null && filename.length() > 0 && caches != null)
            caches.remove(filename);
        return true;
    }
    /**
     * Returns the Builder used to create the service notification. This only creates a builder once,
     * and returns it again on subsequent calls.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }
    /**
     * The set is created on first use and set back to null whenever it becomes empty.
     */
    private void trackDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Generic broadcast for errors. Sends a broadcast intent with filename set to empty string.
     */
    void broadcastError()
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.ERROR").addCategory(
                        Intent.CATEGORY_DEFAULT).putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILE", ""));
    }
    /**
     * Start a save operation on the specified filename.
     */
    void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }
    public void updateProgress(String key, int percent)
    {
        if(cacheMap != null)
            cacheMap.setProgress(key, percent);
    }
    public void updateStatus(String key, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }
    /**
     * Generic broadcast for all downloaded events.
     */
    void broadcastDownloaded(String remote, String local)
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.DOWNLOADED").addCategory(
                        Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", remote)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH", local));
    }
    /**
     * Makes the cache registered for the specified file the current cache. If no cache is
     * registered, a blank one is registered and a load of the file is started.
     *
     * @param keepContents true to transfer the contents of the previous current cache into the
     *                     cache registered for the file.
     * @param filename     Filename of the cache to load
     */
    void setCurrentFile(String filename, boolean keepContents)
    {
        // Obtain existing cache if any (caches are not deleted unless the
        // service is completely closed)
        AudioCacheMap cache = getCache(filename);
        if(cache == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            // Register this blank map for the filename
            registerCache(filename, cacheMap);
            // Load data in and merge
            startLoad(filename);
        }
        else
        {
            // Ensure that the delete and status listeners are the same as those of current cache
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // keepContents copies entries from the outgoing map into the incoming one. When both
            // are the same object, nothing is copied.
            if(keepContents && cacheMap != null && cache != cacheMap)
                cache.transferFrom(cacheMap);
            cacheMap = cache;
        }
        // currentFile changes only after cacheMap is set, so receivers that compare against
        // currentFile see the matching map.
        currentFile = filename;
    }
    /**
     * Generic method to start a download on the specified remote link. Returns true if the
     * download is already pending, the file is already cached or the download was started, and
     * false if there is no cache, no link or no {@link NetworkChecker#isAvailable() network
     * connection}.
     */
    public boolean download(final String remote, boolean overwrite, boolean playOnSuccess, PendingIntent
            autoplayIntent)
    {
        // A remote that is already pending counts as success, and it returns before the counter
        // and the foreground notification below, so a repeated request adds nothing to
        // activeDownloads.
        if(isPending(remote))
            return true;
        if(cacheMap == null || remote == null || remote.length() <= 0)
        {
            return false;
        }
        // If the file is cached, do not download unless overwrite requested by caller (true = redownload)
        if(!overwrite && cacheMap.isCached(remote))
        {
            String local = cacheMap.getFilePath(remote);
            File localFile = new File(local);
            if(localFile.exists())
            {
                // The status is set even though nothing downloads, so listeners get a status event
                // for the cached item.
                cacheMap.setStatus(remote, CacheItem.Status.READY);
                broadcastManager.sendBroadcast(new Intent().setAction(
                        "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(
                                Intent.CATEGORY_DEFAULT)
                        .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", remote)
                        .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH", local));
                return true;
            }
        }
        // Without network nothing is queued.
        if(!NetworkChecker.isAvailable())
            return false;
        // Set the download status to "queued"
        cacheMap.setStatus(remote, CacheItem.Status.QUEUED);
        // Create the cache directory
        (new File(cacheMap.getDirectory())).mkdirs();
        // Set the initial download path to the temporary path
        String local = cacheMap.getTempPath(remote);
        // Store the new path
        cacheMap.setPath(remote, local);
        // Schedule service to start
        Intent request = new Intent(this, FileDownloader.class);
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", remote);
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH", cacheMap.getFilePath(remote));
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ACCEPT_HEADER", "audio/*");
        // The autoplay flag and intent are passed along and sent back with the DOWNLOADED broadcast
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", playOnSuccess);
        // The cache filename travels with the request and comes back in every FileDownloader
        // broadcast. FileDownloaderReceiver compares it with currentFile to decide whether the
        // result belongs to the current cache or must go to AudioCacheUpdater for another cache
        // file.
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME", currentFile);
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always told not to overwrite. The overwrite argument of this method
        // only decides whether the already-cached check above is skipped.
        request.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.OVERWRITE", false);
        // Tell FileDownloader not to accept the file if it is text/html
        ArrayList<String> mimes = new ArrayList<>();
        // A text/html response is refused, so an HTML page served instead of audio is not stored
        // as audio.
        mimes.add("text/html");
        request.putStringArrayListExtra("com.belnorio.boukhater.coran.quran.alagate.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        // The service is put in the foreground and activeDownloads is raised only for a request
        // that really goes out. A later DOWNLOADED, CANCELLED or ERROR event (or the updater's
        // events) brings the counter back down and calls stopForeground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        startService(request);
        // Tracked only after the start request, so isPending is true from here until a final event
        // removes the key.
        trackDownload(remote);
        return true;
    }
    /**
     * Start a load operation for the specified filename. This method only checks for arguments and
     * state variables, and schedules the load to the {@link AudioCacheLoader
     * service} that actually loads files. Clears a queued load of the same file.
     */
    void startLoad(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if(filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // Starting the queued file directly makes the queued entry redundant, so it is cleared.
        if(filename.equals(queuedFile))
            queuedFile = "";
    }
    /**
     * Generic broadcast for all delete events, used to implement {@link #delete(String) deleting}.
     */
    void broadcastDeleted(String remote, String local)
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.DELETED").addCategory(
                        Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", remote)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH", local));
    }
    public void setCached(String key, boolean cached)
    {
        if(cacheMap != null)
            cacheMap.setCached(key, cached);
    }
    /**
     * Generic broadcast for errors with a message.
     */
    void broadcastErrorMessage(String filename, String message)
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.ERROR").addCategory(
                        Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ERROR_MESSAGE", message)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILE", filename));
    }
    boolean isPending(String remote)
    {
        return pendingDownloads != null && remote != null && pendingDownloads.contains(remote);
    }
    /**
     * Starts a download of the specified remote link without overwriting and without autoplay.
     */
    public boolean download(String remote)
    {
        return download(remote, false, false, null);
    }
    /**
     * Get the item for the specified key in this service's {@link #cacheMap current cache map}.
     */
    public CacheItem getItem(String key)
    {
        if(cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }
    public boolean isTracked(String key)
    {
        if(cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }
    public boolean isInCache(String key)
    {
        if(cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }
    /**
     * Deletion requires a network connection and a cached entry, and returns false otherwise. True
     * means the entry was cleared or a deletion was started, not that the file is gone yet.
     */
    public boolean delete(final String remote)
    {
        if(cacheMap == null)
            return false;
        if(remote == null || remote.length() <= 0)
            return false;
        if(!NetworkChecker.isAvailable())
            return false;
        if(!cacheMap.isCached(remote))
            return false;
        // Get the local file path that the FileDeleter will delete
        final String local = cacheMap.getFilePath(remote);
        // An empty local path returns true without changing the entry.
        if(local == null || local.length() <= 0)
            return true;
        File file = new File(local);
        // A missing file is treated as already deleted: the entry is uncached and set to READY
        // without a DELETED broadcast.
        if(!file.exists())
        {
            // File does not exist anyway
            cacheMap.setCached(remote, false);
            cacheMap.setStatus(remote, CacheItem.Status.READY);
            return true;
        }
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onResult(boolean success)
            {
                // The map is updated only after FileDeleter reports success, so a failed delete
                // keeps the entry cached.
                if(success)
                {
                    cacheMap.setCached(remote, false);
                    cacheMap.setStatus(remote, CacheItem.Status.READY);
                    broadcastDeleted(remote, local);
                }
                else
                {
                    broadcastErrorMessage(remote,
                            getString(R.string.unable_to_delete_file, local));
                }
            }
        });
        deleter.execute(local);
        return true;
    }
    public String getFilePath(String key)
    {
        String result = "";
        if(cacheMap != null)
        {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }
    /**
     * Generic broadcast for all loaded events; the file name tells subscribers which
     * {@link AudioCacheMap cache} is loaded. This method does not indicate what file is loaded
     * into {@link #cacheMap}.
     */
    void broadcastLoaded(String filename)
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.LOADED").addCategory(
                        Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename));
    }
    /**
     * Generic broadcast for cancellation, for whatever reason.
     */
    void broadcastCancelled(String filename)
    {
        broadcastManager.sendBroadcast(new Intent().setAction(
                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.CANCELLED").addCategory(
                        Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename));
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding returns a ServiceBinder holding this service, so clients call its methods
        // directly.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Obtain a reference to Android notifications system
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // A notification channel is required on Android 8 and later. Its id "audio_cache" must
        // match the one used in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create notification channel for Android 8+
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing or shared EMPTY map is replaced with a fresh one, so listeners are never
        // attached to the shared EMPTY instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only once. All use the local broadcast manager, so only
        // in-process broadcasts arrive.
        if(downloaderReceiver == null)
        {
            // Build intent filters first, using the actions of Intents sent from FileDownloader
            IntentFilter filter = new IntentFilter(
                    "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate data listeners
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            // Build intent filter for saver filters
            IntentFilter filter =
                    new IntentFilter(
                            "com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate data listeners
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in flight, so the first startSaver is
                // not blocked.
                savingFile = "";
            }
        }
        if(loaderReceiver == null)
        {
            // Build intent filter for loader filters
            IntentFilter filter = new IntentFilter(
                    "com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate data listeners
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the first startLoad is not blocked by a stale loadingFile.
                loadingFile = "";
            }
        }
        if(updaterReceiver == null)
        {
            // Build intent filter for updater filters
            IntentFilter filter = new IntentFilter(
                    "com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate data listeners
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onDestroy()
    {
        // first unregister the receivers
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save pending data, if any
        saveCurrent();
        // clear the listeners of the current cache
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        // finish
        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
        // The START action only starts the service. Unknown actions and SET_ITEM do nothing.
        if(!action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.START"))
        {
            if(action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                // If an empty string was passed as the file name parameter, use the
                // current file as the file to save
                if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
                    filename = currentFile;
                // Save depending on the condition
                boolean onlyIfChanged = intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED, a save happens only when a status change is newer than the
                // last save.
                if(!onlyIfChanged || hasUnsavedChanges())
                    saveFile(filename);
            }
            else if(action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                // If an empty string was passed as the file name parameter, use the
                // current file as the file to load
                if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0))
                    filename = currentFile;
                startLoad(filename);
            }
            else if(action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.SET_ITEM"))
            {
            }
            else if(action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.DOWNLOAD"))
            {
                download(intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI"), intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.OVERWRITE", false), intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false), intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT"));
            }
            else if(action.equals("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.DELETE"))
            {
                delete(intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI"));
            }
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
	}
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }
    @Override
    public boolean onUnbind(Intent i)
    {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }
    /**
     * Receives the broadcasts of {@link FileDownloader}, updates the cache and forwards the events.
     * A finished download of another cache file is passed on to {@link AudioCacheUpdater}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Whether the download was started for the current cache file
            String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the extra is missing. Such events are then handled only if
            // the key is tracked in cacheMap.
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                // Events for another cache file whose key this map does not track are ignored, so
                // they never change this map's status.
                if(!isCurrent && !cacheMap.isTracked(key))
                    return;
                final String local = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH");
                // Update map to 'downloading' status
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                trackDownload(key);
                // Listen to this event from outside
                broadcastManager.sendBroadcast(
                        new Intent().setAction(
                                "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.DOWNLOADING").addCategory(
                                Intent.CATEGORY_DEFAULT)
                                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", key)
                                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH", local));
            }
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                // Update map and fire events for current FileDownloader only
                if(isCurrent || cacheMap.isTracked(key))
                {
                    boolean ongoingNotification = true;
                    final String local = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH");
                    // Update map to 'downloaded (cached)' status
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // Request play on success
                    if(intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // A download of another cache file only counts as active while it is pending
                    if(!isCurrent)
                    {
                        if(!isPending(key))
                            ongoingNotification = false;
                    }
                    // Remove the key from the pending downloads, if it is there
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Listen to this event from outside
                    broadcastDownloaded(key, local);
                    // Clear the foreground status upon stable state (all downloads finished)
                    if(ongoingNotification)
                    {
                        // The counter is clamped at zero, so extra completion events cannot drive
                        // it negative. At zero the current cache is saved if it changed, and the
                        // foreground notification is removed.
                        --activeDownloads;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                // Fire event for any non-current FileDownloader
                if(!isCurrent)
                {
                    final String local = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH");
                    // Without a cache filename, key and local path, the updater could not address
                    // the item, so nothing is forwarded.
                    if(filename == null || filename.isEmpty() || key == null || key.isEmpty() || local == null || local.isEmpty())
                        return;
                    // Ask AudioCacheUpdater to mark the item as downloaded in the cache of the given file
                    final Intent input = new Intent("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(intent != null)
                        input.putExtras(intent.getExtras());
                    input.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME", filename);
                    input.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY", key);
                    input.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PATH", local);
                    // Started as a foreground service, like the saver, so it can run while the app
                    // is in the background on Android 8 and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, input);
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!isCurrent && !cacheMap.isTracked(key))
                    return;
                long downloaded = intent.getLongExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TOTAL_BYTES", 0);
                String localFilename = "";
                String path = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH");
                if(path != null)
                {
                    // Only the last path segment is shown in the notification, e.g.
                    // "/data/files/audio/x.mp3" gives "x.mp3". A path with no separator is shown
                    // whole.
                    int separatorPos = path.lastIndexOf('/');
                    if(separatorPos < 0)
                        separatorPos = path.lastIndexOf('\\'); // windows paths
                    localFilename = path;
                    // Keep only the file name
                    if(separatorPos >= 0)
                        localFilename = path.substring(separatorPos + 1);
                }
                // Byte counts are cast to int for the progress bar. The bar uses total as its
                // maximum and downloaded as its position.
                Notification notification = getNotificationBuilder().setContentText(localFilename).setProgress((int)total, (int)downloaded, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!isCurrent && !cacheMap.isTracked(key))
                    return;
                // Update map to 'cancelled' state
                cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                // If the download is current or pending, remove it from our set of pending downloads
                if(isCurrent || isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Clear the foreground status upon stable state (all downloads finished)
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
                if(key == null || key.length() <= 0)
                    return;
                if(!isCurrent && !cacheMap.isTracked(key))
                    return;
                // Update map to 'error' state
                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                // Use the detailed message if there is one
                String message = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0)
                    broadcastErrorMessage(key, message);
                else
                    broadcastError();
                // If the download is current or pending, remove it from our set of pending downloads
                if(isCurrent || isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Clear the foreground status upon stable state (all downloads finished)
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
    /**
     * Receiver for events from {@link AudioCacheLoader}. A loaded cache of the current file becomes
     * {@link #cacheMap the current cache} and takes over the contents of the previous one; a cache
     * loaded with MERGE_AND_DELETE is merged via {@link #mergeCache(String)}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                if(filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE", false);
                // A MERGE_AND_DELETE load is not the current file's own load. It is merged in, and
                // loadingFile is left as it is.
                if(mergeAndDelete)
                {
                    // If a new cache was merged into the old cache, update the change time
                    if(mergeCache(filename))
                    {
                        // The merged result is newer than any save, so it is marked unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if(filename.equals(currentFile))
                {
                    // After successful loading, merge anything still pending into the cache
                    setCurrentFile(filename, true);
                    // Clear a queued load of the same file
                    if(filename.equals(queuedFile))
                        queuedFile = "";
                    // Set timestamp and broadcast event
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                // Only the load in progress can be cancelled. Events for other names are dropped.
                if(filename == null || !filename.equals(loadingFile))
                    return;
                broadcastCancelled(filename);
                loadingFile = "";
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                if(intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE", false))
                {
                    // A missing merge source is marked so it is not tried again; no error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                if(intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE", false))
                {
                 	// Errors while merging are ignored
                }
                else if(filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }
    /**
     * BroadcastReceiver for the results of saving {@link #cacheMap} to persistent storage.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                // Events for a file other than the one being saved are ignored, so a stale result
                // cannot move lastSaveTime.
                if(filename != null && filename.equals(savingFile))
                {
                    // The save timestamp is the time the save started, so a change made while
                    // the saver was writing stays unsaved
                    lastSaveTime = savingTime;
                    // Broadcast
                    broadcastManager.sendBroadcast(new Intent().setAction(
                            "com.belnorio.boukhater.coran.quran.alagate.AudioCache.broadcast.SAVED").addCategory(
                                    Intent.CATEGORY_DEFAULT)
                            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", filename));
                    savingFile = "";
                    // If a load operation was queued, process it now
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // If a load operation was queued, process it now
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    // If a load operation was queued, process it now
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Receiver for events from {@link AudioCacheUpdater}. Broadcasts finished downloads, requests
     * play on success and clears pending downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                final String local = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PATH");
                if(intent.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
                // Only a download this service still lists as pending releases a slot in
                // activeDownloads. Others are just broadcast.
                if(isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Broadcast event for activities listening in on current service instance
                    broadcastDownloaded(key, local);
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(key, local);
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                // Same rule for cancellation: the counter is lowered only for pending keys.
                if(isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.belnorio.boukhater.coran.quran.alagate.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.KEY");
                if(key == null || key.length() <= 0)
                    return;
                // Same rule for errors, and no error broadcast is sent.
                if(isPending(key))
                {
                    // Remove from the list of pending downloads
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Clear foreground status when all downloads are complete
                    --activeDownloads;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
}
