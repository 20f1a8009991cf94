/*
 * Tests the playlist manager service, which loads, saves and expands playlists. Each request runs
 * through the manager's intent handler on the test thread, and a receiver records the local
 * broadcasts it sends. run() builds a service for each intent, drains the main looper so queued
 * broadcasts arrive, and returns their actions without the prefix, so tests compare exact
 * sequences. The manager's static current playlist and status carry over between requests, so
 * tests set the current playlist before a request that needs it. Cases cover an expand-save-load
 * round trip, load failures, expanding with no current playlist, and expanding m3u and pls links
 * served over HTTP, including cancellation.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts use this prefix; extras use EXTRA, which lacks the Audio540003
     * segment.
     */
    private static final String PREFIX = "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.";
    private static final String EXTRA = "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.";
    /**
     * The file that the expand request saves to and the round-trip load reads back.
     */
    private static final String FILE = "Audio540003_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs an intent as the manager's worker thread does; returns the broadcasts' short names. */
    private List<String> run(Intent intent)
    {
        broadcasts.clear();
        // Calling onHandleIntent directly makes the work synchronous, after create() has run
        // onCreate. LocalBroadcastManager delivers through the main looper, so the idle is needed
        // before the list is read.
        Robolectric.buildService(Audio540003_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts)
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        return names;
    }

    private Intent load(String file, long maxAge)
    {
        return new Intent(PREFIX + "action.LOAD", null, app, Audio540003_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND request as the activity's refresh sends it. */
    private Intent expand()
    {
        return new Intent(PREFIX + "action.EXPAND", null, app, Audio540003_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540003_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540003_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540003_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540003_track_types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String file, String text) throws Exception
    {
        // Mode 0 is private and replaces any existing file of that name.
        try (FileOutputStream out = app.openFileOutput(file, 0))
        {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandThenSaveThenLoadGivesTheSamePlaylist() throws Exception
    {
        // Expanding with no current playlist is an error (see the test below), so an empty
        // playlist is set first.
        Audio540003_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio540003/playlist", "Recitations").build());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        Playlist expanded = Audio540003_PlaylistManager.getCurrentPlaylist();
        // The four tracks come from the resource arrays named in expand(); the fourth is typed as
        // a live stream.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals(PlaylistStatus.SAVED, Audio540003_PlaylistManager.getStatus(app));
        // The file is JSON text
        assertEquals(4, new JSONObject(Playlist.readText(app.openFileInput(FILE))).getJSONArray("items").length());

        // Clearing the current playlist makes the loaded one come from the file alone.
        Audio540003_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audio540003_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Audio540003_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        // A distinct object with equal items, and the status becomes FRESH after a load.
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSame(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio540003_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsAMissingStaleOrUnreadableFile() throws Exception
    {
        // One day in milliseconds, used as the max age.
        long day = 86400000L;
        // stale.json is two days old, past the one-day limit. future.json is dated a day ahead and
        // is also expected to be STALE.
        write("stale.json", "{\"savedTimeMillis\": " + (System.currentTimeMillis() - 2 * day) + ", \"items\": []}");
        write("future.json", "{\"savedTimeMillis\": " + (System.currentTimeMillis() + day) + ", \"items\": []}");
        write("broken.json", "not a playlist");
        String[][] cases = {{"missing.json", "NOT_FOUND"}, {"stale.json", "STALE"}, {"future.json", "STALE"},
            {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases)
        {
            // Each failure sends only PLAYLIST_NOT_LOADED, with a STATUS extra naming the reason;
            // the stored status matches it.
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(load(c[0], day)));
            assertEquals(c[1], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.valueOf(c[1]), Audio540003_PlaylistManager.getStatus(app));
        }
        // A max age of 0 takes an old file all the same
        assertEquals(List.of("PLAYLIST_LOADED"), run(load("stale.json", 0)));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError()
    {
        Audio540003_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR"), run(expand()));
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio540003_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandingTakesTheTracksOfPlaylistLinks() throws Exception
    {
        // Port 0 takes any free port; the base URL is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("links", "Links");
        // Entries alternate between path and body. The m3u has a titled relative entry and an
        // untitled absolute one; the pls has one titled entry.
        String[] pages = {"list.m3u", "#EXTM3U\n#EXTINF:10,First\none.mp3\n" + base + "two.mp3\n",
            "radio.pls", "[playlist]\nFile1=" + base + "live\nTitle1=Radio\nNumberOfEntries=1\n"};
        for (int i = 0; i < pages.length; i += 2)
        {
            byte[] body = pages[i + 1].getBytes("UTF-8");
            // Each handler captures its own body, taken from the current loop pass.
            server.createContext("/" + pages[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            });
        }
        server.start();
        try
        {
            String[] files = {base + "list.m3u", base + "radio.pls", base + "missing.m3u", "audio/an_nas.wav"};
            String[] titles = {"Link", "Radio link", "Missing", "Asset"};
            String[] types = {"file", "live", "file", "file"};
            Playlist playlist = expander.expand(files, titles, new String[4], types).build();
            List<String> uris = new ArrayList<>();
            for (AudioItem item : playlist.items)
                uris.add(item.title + " " + item.uri);
            // The m3u yields two items: the relative entry is resolved against the server and
            // keeps its EXTINF title, and the untitled one takes the link's title. The pls entry
            // keeps its own title. The missing link and the asset path stay as given.
            assertEquals(List.of("First " + base + "one.mp3", "Link " + base + "two.mp3", "Radio " + base + "live",
                "Missing " + base + "missing.m3u", "Asset audio/an_nas.wav"), uris);
            // Item 2 came from the pls link, whose type was live.
            assertTrue(playlist.getItem(2).trackType.isLiveStream());

            // A cancel while the first link is fetched stops before the next entry
            server.createContext("/slow.m3u", exchange -> {
                // The cancel happens while the fetch is still in progress; the 404 with length -1
                // sends no body.
                expander.cancel();
                exchange.sendResponseHeaders(404, -1);
            });
            expander.expand(new String[]{base + "slow.m3u", base + "list.m3u"}, titles, new String[2], types);
            assertTrue(expander.isCancelled());
            // A single item shows that list.m3u was not expanded into its two tracks, and that
            // this expand replaced the five items built earlier.
            assertEquals(1, expander.build().size());
        }
        finally
        {
            // A delay of 0 stops the server at once, including when an assertion has failed.
            server.stop(0);
        }
    }
}
