/*
 * Drives the recitation screen's cache entries against a local HTTP server. The server has three
 * paths: a 20 kB audio file sent at once, the same file sent at 100 ms per kB, and a status page
 * whose text a test sets. setUp waits for the screen's own playlist to be saved, then loads a
 * three-row playlist (two files and a live row) and waits until the list shows it and the cache
 * service uses audio_cache.dat. Each test picks menu entries through onContextItemSelected and
 * polls host.runUntil, because downloads, playback and page fetches complete asynchronously.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen's download cache jobs: context groups 11-19 and CacheSyncTask, and the live row's track
 * info, against a 127.0.0.1 server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540003CacheTest
{
    private AppHost host;
    private HttpServer server;
    private ActivityController<Audio540003> controller;
    private Audio540003 activity;
    private AudioCacheService cache;
    /**
     * URLs of the quick and the slow audio paths, built from the port the server actually got.
     */
    private String fast, slow;
    /** The live row's status page, and how often it was fetched */
    private volatile String page;
    private final AtomicInteger pageGets = new AtomicInteger();

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, so parallel runs don't clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> send(ex, 0));
        server.createContext("/slow.mp3", ex -> send(ex, 100));
        // The handler reads page at request time, so a test can change the answer between two
        // fetches. The field is volatile because the server thread reads it.
        server.createContext("/7.html", ex ->
        {
            pageGets.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        fast = base + "/a.mp3";
        slow = base + "/slow.mp3";
        host = new AppHost().bindScreen();
        cache = host.get(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio540003.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Loading the test playlist before the screen's own one is saved could let that save
        // replace it, so the wait comes first.
        host.runUntil(() -> list.getChildCount() > 0
            && Audio540003_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        // A playlist with remote files
        Playlist playlist = host.loadPlaylist("Cache", new String[] {fast, slow, base + "/live"},
            new String[] {"A", "Slow", "Live"}, new String[] {"", "", ""}, new String[] {"file", "file", "live"});
        // Waits until the adapter shows the loaded playlist and the cache service is on
        // audio_cache.dat, so every cache lookup in the tests reads that file.
        host.runUntil(() -> ((AudioItemListAdapter)list.getAdapter()).playlist == playlist
            && "audio_cache.dat".equals(cache.currentFile));
    }

    @After
    public void tearDown()
    {
        // The screen is taken down before the host and the server. Stopping the server with delay
        // 0 cuts off any transfer still running.
        controller.pause().stop().destroy();
        host.stop();
        server.stop(0);
    }

    /** Sends 20 kB of audio, waiting delay ms after each kB; stops when the client leaves. */
    private static void send(HttpExchange ex, int delay)
    {
        // Content-Length is declared as 20000 before any byte is written. With a delay of 100 the
        // body takes about 2 s, which is long enough for a test to see DOWNLOADING and cancel. A
        // write that fails once the client is gone ends the loop through the catch.
        try (OutputStream out = ex.getResponseBody())
        {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 20000);
            for (int i = 0; i < 20; i++)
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

    /** Selects the context entry of the group for the row, as the list's context menu does. */
    private void select(int group, int index)
    {
        // A one-item menu carries the group as group id and the row index as item id, which is how
        // the screen tells entry and row apart. The assertion fails if the screen doesn't handle
        // the pick.
        assertTrue(activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, index, 0, "x")));
    }

    /** The download and playback groups (11-19) that the row's context menu offers */
    private List<Integer> offered(int index)
    {
        // Builds the real context menu for the row and keeps group ids of 11 and up in menu order,
        // so lower groups such as track info (6) never appear in the lists compared below.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(menu, index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 11)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** The title of the track info dialog while it shows, else null */
    private String infoTitle()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read only while the latest dialog shows, so a dismissed dialog counts as
        // null.
        TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
        return title != null ? title.getText().toString() : null;
    }

    private CacheItem.Status status(String url)
    {
        return cache.getItem(url).status;
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() throws Exception
    {
        // Group 11 on row 0 downloads and plays. The player must end on the fast URL as a local
        // file rather than a stream, with all 20000 bytes in the external audio_cache folder.
        select(11, 0);
        AudioService player = host.get(AudioService.class);
        host.runUntil(player::isPlaying);
        File file = new File(cache.getFilePath(fast));
        assertTrue(cache.isInCache(fast));
        assertEquals(activity.getExternalFilesDir("audio_cache"), file.getParentFile());
        assertEquals(20000, file.length());
        assertEquals(fast, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadCancelAndDelete() throws Exception
    {
        // Group 12 downloads, 13 cancels and 19 deletes. After the slow download is cancelled, the
        // folder holds only the fast file's name, so no partial file for the slow URL is left
        // behind.
        select(12, 0);
        host.runUntil(() -> cache.isInCache(fast));
        File file = new File(cache.getFilePath(fast));
        assertTrue(file.exists());
        select(12, 1);
        host.runUntil(() -> status(slow) == CacheItem.Status.DOWNLOADING);
        select(13, 1);
        host.runUntil(() -> status(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isInCache(slow));
        assertArrayEquals(new String[] {file.getName()}, file.getParentFile().list());
        select(19, 0);
        host.runUntil(() -> !file.exists());
        assertFalse(cache.isInCache(fast));
        // A deleted entry stays known to the cache and goes back to READY rather than vanishing.
        assertEquals(CacheItem.Status.READY, status(fast));
    }

    @Test
    public void syncUncachesAVanishedFile() throws Exception
    {
        select(12, 0);
        host.runUntil(() -> cache.isInCache(fast));
        // The cached file is removed behind the cache's back.
        assertTrue(new File(cache.getFilePath(fast)).delete());
        controller.pause().stop();
        // Restarting and resuming the screen is what starts the sync. It must then drop the entry
        // whose file is gone.
        controller.restart().resume();
        host.runUntil(() -> !cache.isInCache(fast));
    }

    @Test
    public void menuOffersEachEntryInItsState() throws Exception
    {
        // The rows trace the menu through each state. An uncached file row offers 11, 12 and 14,
        // and the live row only 14. Once cached, row 0 offers 14 and 19. While the slow file
        // downloads, row 1 offers 13 and 14. While row 0 plays it offers 16, 17, 18 and 19.
        // Paused, 15 replaces 16, and once stopped it is back to 14 and 19.
        assertEquals(Arrays.asList(11, 12, 14), offered(0));
        assertEquals(Arrays.asList(14), offered(2));
        select(12, 0);
        host.runUntil(() -> cache.isInCache(fast));
        assertEquals(Arrays.asList(14, 19), offered(0));
        select(12, 1);
        host.runUntil(() -> status(slow) == CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList(13, 14), offered(1));
        select(13, 1);
        AudioService player = host.get(AudioService.class);
        // Group 14 plays row 0 while the cancel of row 1 is still going through, and the wait
        // covers both.
        select(14, 0);
        host.runUntil(() -> player.isPlaying() && status(slow) == CacheItem.Status.CANCELLED);
        assertEquals(Arrays.asList(16, 17, 18, 19), offered(0));
        // a cancelled download is offered again; another row than the current one plays
        assertEquals(Arrays.asList(11, 12, 14), offered(1));
        select(16, 0);
        host.runUntil(player::isPaused);
        assertEquals(Arrays.asList(15, 17, 18, 19), offered(0));
        select(17, 0);
        host.runUntil(player::isStopped);
        assertEquals(Arrays.asList(14, 19), offered(0));
    }

    @Test
    public void liveTrackInfoRemembersABadStatusPage() throws Exception
    {
        // The live row's URI is what lastBadHtml is expected to hold once a page fails.
        String live = ((AudioItemListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter())
            .playlist.getUri(2);
        // The dialog title puts the row title and the song from the page on separate lines with a
        // blank line between, using the platform line separator.
        String separator = System.getProperty("line.separator");
        page = "3,1,7,100,2,128,Song";
        // Group 6 asks for track info on row 2, which fetches the status page. This first fetch is
        // the first of the two counted below.
        select(6, 2);
        host.runUntil(() -> infoTitle() != null);
        assertEquals("Live" + separator + separator + "Song", infoTitle());
        // shown once
        assertEquals(1, Collections.frequency(ShadowDialog.getShownDialogs(), ShadowDialog.getLatestDialog()));
        // A good page leaves no bad URL recorded.
        assertNull(activity.lastBadHtml);

        page = "junk";
        // With a junk page the title is the row title alone. Across both picks only one more fetch
        // happens, making 2 in all: after the first junk answer the live URI is remembered, and
        // the second pick doesn't ask the server again.
        for (int i = 0; i < 2; i++)
        {
            select(6, 2);
            host.runUntil(() -> "Live".equals(infoTitle()));
        }
        assertEquals(live, activity.lastBadHtml);
        assertEquals(2, pageGets.get());
    }
}
