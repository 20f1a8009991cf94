/*
 * Tests AudioCacheService and the downloader, loader and saver services it starts, against a local
 * HTTP server. The server answers a 20 kB audio file, a 1 kB HTML answer under an .mp3 path, and a
 * 100 kB audio file sent at 50 ms per kB. The service's local broadcasts arrive through receiver
 * and are kept as short strings in events. Tests then wait on those strings or on the service's
 * item status with host.runUntil. open creates a fresh service on a cache file and clears the
 * events of its first load, so each test sees only what it causes.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Action and extra names are this prefix plus a short suffix.
     */
    private static final String P = "com.belnorio.boukhater.coran.quran.alagate.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service created by open is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /** Runs the downloader, loader, saver and updater; the autoplay target is only recorded */
    private final AppHost host = new AppHost(AudioService.class);
    /** AudioCache broadcasts, e.g. "STATUS_CHANGE QUEUED", "DOWNLOADED" */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Strips the prefix and appends the status after one space. Broadcasts without a
            // status leave no trailing space, so checks like contains("DOWNLOADED") match exactly.
            events.add(intent.getAction().replace(P + "AudioCache.broadcast.", "") + (status == null ? "" : " " + status));
        }
    };
    private HttpServer server;
    /**
     * The Accept header of the latest request, written on the server thread.
     */
    private String accept;

    @Before
    public void setUp() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> send(ex, "audio/mpeg", 20, 0));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", 1, 0));
        // At 50 ms after each of 100 kB, this answer takes about 5 s, which leaves time to see
        // DOWNLOADING, a .part file and a cancel.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", 100, 50));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADED DELETED ERROR LOADED SAVED".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        // Services go first, then the host, then the receiver. The server stops last, with no
        // grace period, which cuts off a slow transfer.
        for (ServiceController<?> c : controllers) c.destroy();
        host.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Sends kilobytes of the type, waiting delay ms after each; stops when the client leaves. */
    private void send(HttpExchange ex, String type, int kilobytes, int delay)
    {
        // Every request overwrites the recorded header, so the last request wins.
        accept = ex.getRequestHeaders().getFirst("Accept");
        try (OutputStream out = ex.getResponseBody())
        {
            ex.getResponseHeaders().add("Content-Type", type);
            // The length is declared before the body as kilobytes * 1000, for example 20 * 1000 =
            // 20000 bytes for the audio file.
            ex.sendResponseHeaders(200, kilobytes * 1000L);
            for (int i = 0; i < kilobytes; i++)
            {
                out.write(new byte[1000]);
                out.flush();
                Thread.sleep(delay);
            }
        }
        catch (Exception e)
        {
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The service as the activity binds it, with its cache file opened (nothing saved yet: ERROR) */
    private AudioCacheService open(String file) throws Exception
    {
        // The service is only created, neither started nor bound, and the tests call it directly.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        AudioCacheService service = c.get();
        service.setCurrentFile(file, true);
        // Waits for the broadcast that the first load of the file sends, then clears it so a
        // test's checks start from an empty list.
        host.runUntil(() -> !events.isEmpty());
        events.clear();
        return service;
    }

    private static Intent request(String action, String url)
    {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    private List<String> statuses()
    {
        List<String> list = new ArrayList<>();
        // Keeps the status part: 14 is the length of "STATUS_CHANGE " including its space.
        for (String e : events) if (e.startsWith("STATUS_CHANGE ")) list.add(e.substring(14));
        return list;
    }


    @Test
    public void downloadAndPlay() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        String url = url("/a.mp3");
        // The autoplay target is a PendingIntent for AudioService with action PLAY. The host only
        // records it in others, and it is checked after the download.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("PLAY", null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(request("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        host.runUntil(() -> events.contains("DOWNLOADED") && !host.others.isEmpty());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals("PLAY", host.others.get(0).getAction());
        assertEquals("audio/*", accept);
        assertTrue(service.isInCache(url));
        File file = new File(service.getFilePath(url));
        assertEquals(app.getExternalFilesDir("audio_cache"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(20000, file.length());
    }

    @Test
    public void refusedAnswersAreErrors() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        // An HTML content type and a path the server doesn't know, which the JDK server answers
        // with 404, both still start a download. Each ends in ERROR with no file kept.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")})
        {
            assertTrue(service.download(url));
            host.runUntil(() -> service.getItem(url).status == CacheItem.Status.ERROR);
            assertFalse(service.isInCache(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // The folder is empty afterwards, so no partial file of either answer is left.
        assertEquals(0, new File(service.getFilePath(url("/page.mp3"))).getParentFile().list().length);
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        String slow = url("/slow.mp3");
        String queued = url("/a.mp3");
        service.download(slow);
        service.download(queued);
        // The wait holds until the slow download has really started writing its .part file, so the
        // cancel hits a running download.
        host.runUntil(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING
                && new File(service.getFilePath(slow) + ".part").exists());
        for (String url : new String[] {queued, slow})
        {
            // as the activity's context menu does
            service.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
            // Each cancel, of the second request first and then the running one, must reach
            // CANCELLED within 2 s.
            long start = System.nanoTime();
            host.runUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
        }
        // Both cancels leave the cache folder empty, including the .part file.
        assertEquals(0, new File(service.getFilePath(slow)).getParentFile().list().length);
    }

    @Test
    public void aSaveLeavesTheDownloadNotificationUp() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        String slow = url("/slow.mp3");
        service.download(slow);
        host.runUntil(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // the saver ends while the download runs
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        host.runUntil(() -> events.contains("SAVED") && !host.isRunning(AudioCacheSaver.class));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(slow).status);
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aChangeWhileTheSaverRunsIsSavedNextTime() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        // the change comes a moment after the save starts
        Thread.sleep(2);
        // The change lands 2 ms after the save was asked for, so the running saver may already
        // have read the map.
        service.updateStatus("http://x", CacheItem.Status.PAUSED);
        host.runUntil(() -> events.contains("SAVED") && !host.isRunning(AudioCacheSaver.class));
        // A save that runs only if something changed still starts the saver. That shows the late
        // change was not counted as saved.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        // the saver starts again
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsSavedThere() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        String url = url("/a.mp3");
        service.download(url);
        // The current file is switched before the download ends. The finished download must then
        // go to audio_cache.dat and not to the new current file.
        service.setCurrentFile("Audio540003_cache.dat", false);
        host.runUntil(() -> events.contains("DOWNLOADED"));
        assertFalse(service.isTracked(url));
        // Passing null clears the in-memory copy, so the load below reads the saved file from
        // disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap saved = AudioCacheLoader.load(app, "audio_cache.dat");
        assertTrue(saved.isCached(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        String url = url("/a.mp3");
        service.download(url);
        host.runUntil(() -> service.isInCache(url));
        File file = new File(service.getFilePath(url));
        service.onStartCommand(request("DELETE", url), 0, 2);
        host.runUntil(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void cacheSurvivesSaveAndLoad() throws Exception
    {
        AudioCacheService first = open("audio_cache.dat");
        String url = url("/a.mp3");
        first.download(url);
        // The download's SAVED broadcast shows the map was written before the service is
        // destroyed.
        host.runUntil(() -> events.contains("SAVED"));
        String path = first.getFilePath(url);
        controllers.remove(0).destroy();
        // The registry is cleared, so the second service has to load from disk rather than reuse
        // the first one's map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        events.clear();
        AudioCacheService second = open("audio_cache.dat");
        CacheItem item = second.getItem(url);
        assertTrue(item.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, second.getFilePath(url));
        // The same path comes back whether the item is looked up by URL or by its stored file
        // name.
        assertEquals(path, second.getFilePath(item.fileName));
    }

    @Test
    public void otherCacheFileIsMergedOnce() throws Exception
    {
        AudioCacheMap old = new AudioCacheMap(null);
        for (String key : new String[] {"http://x", "http://y", "http://z"})
        {
            old.setCached(key, true);
            old.setPath(key, "/old/" + key.charAt(7));
        }
        AudioCacheSaver.save(app, "Audio540003_cache.dat", old);
        AudioCacheService service = open("audio_cache.dat");
        // In the current map, x gets only a status, while y gets its own cached path, /new/y.
        service.updateStatus("http://x", CacheItem.Status.PAUSED);
        service.setCached("http://y", true);
        service.cacheMap.setPath("http://y", "/new/y");
        // The other cache file exists on disk before the merge.
        assertFalse(AudioCacheService.isNotFound(service, "Audio540003_cache.dat"));
        // as the activity does once bound
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "Audio540003_cache.dat").putExtra(P + "extra.MERGE_AND_DELETE", true));
        // The merge must broadcast both LOADED and DELETED, remove the old file from disk, and
        // drop its registry entry.
        host.runUntil(() -> events.contains("LOADED") && events.contains("DELETED")
                && !app.getFileStreamPath("Audio540003_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(service, "Audio540003_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio540003_cache.dat"));
        // the current entries win, but keep the old file when they have none; a replaced old file is deleted
        CacheItem x = service.getItem("http://x");
        // x keeps its current PAUSED status, takes the old path /old/x, and counts as saved. y
        // keeps /new/y, and z, known only from the old file, comes in cached.
        assertEquals(Arrays.asList(CacheItem.Status.PAUSED, true, "/old/x"), Arrays.asList(x.status, x.saved, x.path));
        assertEquals("/new/y", service.getFilePath("http://y"));
        assertTrue(service.isInCache("http://z"));
    }

    @Test
    public void networkDecidesDownloads() throws Exception
    {
        open("audio_cache.dat");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default: connected mobile data, so downloads run on request only
        assertTrue(NetworkChecker.isAvailable());
        assertFalse(NetworkChecker.canDownload());
        // A connected Wi-Fi network lets downloads run without a request.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.canDownload());
        // With no active network at all, even a requested download is refused.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isAvailable());
    }

    @Test
    public void aDownloadThatStartsNothingIsNotCounted() throws Exception
    {
        AudioCacheService service = open("audio_cache.dat");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is kept so it can be put back after the offline attempt.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, download reports that nothing started, and the URL is not tracked, so it is not
        // counted.
        assertFalse(service.download(url("/a.mp3")));
        assertFalse(service.isTracked(url("/a.mp3")));
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(service.download(url("/a.mp3")));
        // The download that does start is followed by a save. Once the saver is done, the download
        // notification is gone, the service has left the foreground, and audio_cache.dat exists in
        // the internal files folder.
        host.runUntil(() -> events.contains("SAVED") && !host.isRunning(AudioCacheSaver.class));
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
    }
}
