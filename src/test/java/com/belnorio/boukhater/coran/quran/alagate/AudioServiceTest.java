/*
 * Exercises the audio playback service under Robolectric. Tests drive it with start-command
 * intents and the simulated main looper, then check what it reports over local broadcasts. Each
 * test gets a freshly created service, and a receiver that records every broadcast plus, in order,
 * the state names from state-change broadcasts; tearDown destroys the service and unregisters the
 * receiver. The simulated player knows three loopback URIs lasting 1000 ms each, so advancing the
 * looper by 1000 ms plays a track to its end. Tests cover transport commands, track end under
 * repeat and shuffle modes, retries of a failing stream, playing a playlist that must be loaded
 * first, and the Playlist rules on their own.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Shared prefix from which every action, extra and broadcast name in these tests is built.
     */
    private static final String P = "com.belnorio.boukhater.coran.quran.alagate.";
    /**
     * These URIs are never fetched; ShadowMediaPlayer answers for them from the media info
     * registered in setUp.
     */
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled only from STATE_CHANGED broadcasts, in arrival order, so tests can compare exact
     * transition sequences; tests clear it to look only at later transitions.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
            // The suffix match catches the prefixed action without spelling out the prefix.
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; any other action the service sends is
        // ignored.
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        // An intent is delivered only if the filter holds all of its categories, so adding the
        // default category keeps intents that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, so prepare
        // completes inside the next idle.
        for (String uri : new String[]{A, B, C})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // create() runs onCreate only; commands reach the service through direct onStartCommand
        // calls in send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist playlist(String id, String... uris)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Recitations");
        expander.setTracks(uris, uris, uris, new String[0]);
        return expander.build();
    }

    /**
     * A negative index leaves out the track-index extra, as PAUSE, NEXT, PREVIOUS and STOP use.
     * The idle(0) afterwards runs the callbacks the command posted, so assertions see their
     * effects.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(P + "audio.action." + action);
        if (index >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis)
    {
        // idleFor moves the simulated clock and runs every task due by then; idle(1000) therefore
        // reaches the end of a track started at the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the latest broadcast with that action, or null if none arrived.
     */
    private Intent last(String name)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + name))
                found = intent;
        return found;
    }

    @Test
    public void playsPausesResumesMovesAndStops() throws IOException
    {
        // Keys a descriptor's data source by offset alone, so a descriptor opened later for the
        // same asset resolves to the media info registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("audio/al_fatiha.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first item is a bare file name that resolves inside the "audio" folder set next;
        // isStreaming() is false for it, and true for the URIs.
        Playlist list = playlist("p", "al_fatiha.wav", A, B);
        list.folder = "audio";
        service.setPlaylist(list);

        send("PLAY", 0);
        // With no preparation delay, both states arrive within the single idle(0) in send.
        assertEquals(asList("Preparing", "Playing"), states);
        assertSame(AudioService.PlaybackState.Playing, list.state);
        assertEquals("al_fatiha.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());

        // 300 ms of play, which is why the position after resuming is 300.
        idle(300);
        states.clear();
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY on the paused track resumes in place: the position stays 300 instead of going back
        // to 0.
        send("PLAY", 0);
        assertEquals(asList("Paused", "Playing"), states);
        assertEquals(300, service.getCurrentPosition());
        service.seekTo(500);
        idle(0);
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(500, service.getCurrentPosition());

        // NEXT from index 0 lands on A, a URI, so the service now reports streaming.
        send("NEXT", -1);
        assertEquals(A, service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        send("PREVIOUS", -1);
        assertEquals("al_fatiha.wav", service.getNowPlayingText());
        // PLAY with an index jumps straight to that track and moves the playlist's current index
        // with it.
        send("PLAY", 2);
        assertEquals(B, service.getCurrentItem().uri);
        assertEquals(2, list.getCurrentIndex());

        states.clear();
        send("STOP", -1);
        assertEquals(asList("Stopped"), states);
        assertSame(AudioService.PlaybackState.Stopped, list.state);
        // Once stopped, the position reads -1 and the text falls back to the no_track string.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes()
    {
        Playlist list = playlist("p", A, B, C);
        service.setPlaylist(list);
        // Index 2 is the last track; with the default repeat mode, its end after 1000 ms stops
        // playback.
        send("PLAY", 2);
        idle(1000);
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps from the last track to the first, A.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        idle(1000);
        assertEquals(A, service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays A at its end instead of moving on to B.
        idle(1000);
        assertEquals(A, service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Shuffled, each track plays once in the drawn order, then playback stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<String> expected = new ArrayList<>();
        for (int index : list.shuffleOrder)
            expected.add(list.getUri(index));
        List<String> played = new ArrayList<>();
        // The bound of 4 exceeds the three tracks, so an extra track or a missing stop fails the
        // comparison. Each round records the playing track, then runs it to its end.
        for (int i = 0; i < 4 && service.isPlaying(); i++, idle(1000))
            played.add(service.getNowPlayingText());
        assertEquals(expected, played);
        assertTrue(service.isStopped());
    }

    @Test
    public void failedStreamIsRetriedThenReported()
    {
        // Every prepare of A throws, so no attempt ever succeeds.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("unreachable"));
        service.setPlaylist(playlist("p", A));
        send("PLAY", 0);
        // Ten seconds covers every retry the service schedules.
        idle(10000);
        // One first attempt plus three retries gives four Preparing states, matching retryCount 3.
        // It ends in Stopped, with an error message naming the URI.
        assertEquals(asList("Preparing", "Preparing", "Preparing", "Preparing", "Stopped"), states);
        assertEquals(3, service.retryCount);
        assertEquals(app.getString(R.string.error_unable_to_play_track, A),
            last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistStartsWhenLoaded() throws InterruptedException
    {
        // The service holds "held", while the PLAY below names the playlist "other".
        service.setPlaylist(playlist("held", C));
        PendingIntent load = PendingIntent.getService(app, 0,
            new Intent(P + "Audio540003.PlaylistManager.action.LOAD").setClassName(app, P + "Audio540003_PlaylistManager"),
            PendingIntent.FLAG_IMMUTABLE);
        // The PLAY carries the load intent. The service sends it and stays stopped instead of
        // playing the held playlist.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0)
            .putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(P + "extra.PLAYLIST_ID", "other")
            .putExtra(P + "extra.TITLE", B).putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        idle(0);
        assertEquals(P + "Audio540003.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The manager loads it on its worker thread; the track is found again by its title
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist("other", A, B)));
        worker.start();
        worker.join(5000);
        idle(0);
        assertEquals("other", service.getPlaylist().id);
        // The requested index 0 would be A; matching title B gives index 1 instead.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(B, service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A new copy of the playing playlist keeps the playing track
        states.clear();
        // Same id with the tracks reordered, so the playing track B is now at index 2.
        Playlist expanded = playlist("other", C, A, B);
        AudioService.onPlaylistExpanded(expanded);
        idle(0);
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertSame(AudioService.PlaybackState.Playing, expanded.state);
        // No state broadcasts: swapping in the new copy does not restart playback.
        assertTrue(states.isEmpty());
    }

    @Test
    public void playlistRules()
    {
        Playlist list = playlist("p", A, B, C);
        list.setCurrentIndex(0);
        // previous() from index 0 wraps to 2, and a MANUAL next from 2 wraps to 0.
        assertEquals(2, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));

        // After the last track's end: OFF stops there, ALL_TRACKS wraps, ONE_TRACK repeats
        list.setCurrentIndex(2);
        // -1 means there is no next track, and the current index stays at 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        // ONE_TRACK repeats only on TRACK_ENDED; a MANUAL next still moves on, here from 0 to 1.
        assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));

        // The shuffle order holds every track once, the current one first
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(3, list.shuffleOrder.size());
        assertEquals(new HashSet<>(asList(0, 1, 2)), new HashSet<>(list.shuffleOrder));
        // The current index is 1 after the MANUAL next above, so the order starts with 1.
        assertEquals(1, (int) list.shuffleOrder.get(0));
        assertEquals((int) list.shuffleOrder.get(1), list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals((int) list.shuffleOrder.get(2), list.next(Playlist.AdvanceReason.TRACK_ENDED));
        // Once the last entry of the shuffle order has played, repeat OFF yields -1.
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));

        // Playlists match by id, whatever their tracks; two null ids do not match.
        assertTrue(list.isSame(playlist("p", C)));
        assertFalse(list.isSame(playlist("q", A, B, C)));
        assertFalse(playlist(null, A).isSame(playlist(null, A)));
    }
}
