/*
 * Runs the recitation screen end to end under Robolectric, with an AppHost that binds the screen's
 * services and the AudioService in use. Each test opens the screen through open, which sets
 * controller for the @After teardown. It then drives the screen by clicks, toolbar menu items or
 * context picks, and polls host.runUntil for the service's asynchronous state. The checks cover
 * the rows and controls, autoplay, prev and next when nothing plays, repeat and shuffle kept
 * across screens, sharing, the ringtone permission flow, the track info dialog across recreation,
 * scrolling to the playing row, and refresh.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540003Test
{
    /**
     * JUnit makes a new instance per test, so each test gets its own host and player.
     */
    private final AppHost host = new AppHost().bindScreen();
    private final AudioService audio = host.get(AudioService.class);
    private ActivityController<Audio540003> controller;
    private Audio540003 activity;

    @After
    public void stop()
    {
        // Every test opens the screen first, so controller is set here. Tests that rebuild the
        // screen leave their latest controller in the field.
        controller.pause().stop().destroy();
        host.stop();
    }

    /** Opens the screen as the launcher does, with the rows the playlist manager brings. */
    private Audio540003 open(Intent launch) throws Exception
    {
        // setup runs the whole create-to-visible lifecycle. The rows come in asynchronously, so
        // the wait holds until at least one is laid out.
        controller = Robolectric.buildActivity(Audio540003.class, launch).setup();
        activity = controller.get();
        host.runUntil(() -> list().getChildCount() > 0);
        return activity;
    }

    private RecyclerView list()
    {
        return activity.findViewById(R.id.recycler);
    }

    private Playlist playlist()
    {
        // The screen's own playlist, as its adapter holds it, which need not be the one the player
        // holds.
        return ((AudioItemListAdapter)list().getAdapter()).playlist;
    }

    private String text(Activity screen, int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void select(int group, int index)
    {
        // The group picks the entry and the item id carries the row index. The returned flag is
        // ignored here.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, index, 0, "entry"));
    }

    private void writeSettings(int mode)
    {
        AppOpsManager ops = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this app's uid and package, which the ringtone flow
        // checks before it asks for anything else.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The colour an indicator is drawn in */
    private int tint(int id)
    {
        // Reads the colour filter on the indicator. The cast fails if the filter is not a
        // PorterDuffColorFilter.
        return ((PorterDuffColorFilter)((ImageView)activity.findViewById(id)).getColorFilter()).getColor();
    }

    private TextView dialogText(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    @Test
    public void opensWithItsTitleAndRows() throws Exception
    {
        // A plain launch shows four rows with Al-Fatiha first. With nothing playing, the title
        // reads "No track", and play and the seek bar show while pause does not.
        open(new Intent());
        assertEquals("Recitations", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(4, playlist().size());
        assertEquals("Al-Fatiha", ((TextView)list().getChildAt(0).findViewById(R.id.item_title)).getText());
        assertEquals("No track", text(activity, R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.seekbar));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception
    {
        open(new Intent());
        // Tapping row 1 plays it. The controls follow the service: the title, a total time of
        // "1:00", and pause shown in place of play.
        list().getChildAt(1).performClick();
        host.runUntil(audio::isPlaying);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Al-Ikhlas", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        activity.findViewById(R.id.pause).performClick();
        host.runUntil(audio::isPaused);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // Stopping clears the title and resets the current time to "0:00".
        activity.findViewById(R.id.stop).performClick();
        host.runUntil(audio::isStopped);
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void autoPlayTrackInTheLaunchIntentStartsThatTrack() throws Exception
    {
        // The extra picks row 2, which is An-Nas, and playback starts without a tap.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        host.runUntil(audio::isPlaying);
        assertEquals("An-Nas", audio.getCurrentItem().title);
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenNothingPlays() throws Exception
    {
        // The player holds another screen's playlist, and plays nothing
        audio.setPlaylist(new Playlist.PlaylistExpander("Other/playlist", "Other").build());
        open(new Intent());
        // With nothing playing, next and prev only move the selection, and prev from row 0 wraps
        // to row 3, the last of four. The player stays stopped throughout.
        activity.findViewById(R.id.next).performClick();
        assertEquals(0, playlist().getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        assertEquals(3, playlist().getCurrentIndex());
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveANewScreen() throws Exception
    {
        open(new Intent());
        // Five clicks go current track, all tracks, off, then current and all again. The last
        // mode, all tracks, is what the reopened screen must read back.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off",
            "Repeating the current track", "Repeating all tracks"};
        int repeatOff = tint(R.id.indicator_repeat);
        for (String toast : toasts)
        {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            // Off is drawn apart from each active mode
            assertEquals(toast.equals("Repeat is off"), tint(R.id.indicator_repeat) == repeatOff);
        }
        int shuffleOff = tint(R.id.indicator_shuffle);
        // Turning shuffle on makes an order of 4 entries, one for each row.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(shuffleOff, tint(R.id.indicator_shuffle));
        assertEquals(4, playlist().shuffleOrder.size());
        // The first screen is destroyed before open builds a new controller. stop() later tears
        // down only the second one.
        controller.pause().stop().destroy();

        open(new Intent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTellsWhatPlays() throws Exception
    {
        open(new Intent());
        list().getChildAt(2).performClick();
        host.runUntil(audio::isPlaying);
        // Share sends an ACTION_SEND whose text names the playing row 2, An-Nas.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to An-Nas", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRingtoneEntryAsksForBothPermissionsThenSetsTheSound() throws Exception
    {
        open(new Intent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is refused up front, so the flow has to start with its dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        // Write-settings access first: the dialog, then the system's settings screen
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling the main looper lets the click's work post the settings activity before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the screen then moves on to the
        // storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A predicate that is already true runs the host's pending work once. No media row may be
        // written before storage is granted.
        host.runUntil(() -> true);
        assertTrue(host.media.rows.isEmpty());
        // The grant is passed with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The service sets the sound in the device's media store
        host.runUntil(() -> "The sound is set.".equals(ShadowToast.getTextOfLatestToast()));
        // Group 1 was picked on row 0, so the media row carries its title Al-Fatiha and is flagged
        // as a ringtone.
        ContentValues row = host.media.rows.get(0);
        assertEquals("Al-Fatiha", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void trackInfoShowsTheDialogAndSurvivesRecreation() throws Exception
    {
        open(new Intent());
        list().getChildAt(0).performClick();
        host.runUntil(audio::isPlaying);
        // Group 6 opens track info. For row 0 the dialog shows its title and the description
        // "Surah 1, The Opening".
        select(6, 0);
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        assertEquals("Al-Fatiha", dialogText(R.id.title_text).getText().toString());
        assertEquals("Surah 1, The Opening", dialogText(R.id.description_text).getText().toString());
        // Another row's info is its own, and no progress dialog stays
        select(6, 1);
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        assertEquals("Al-Ikhlas", dialogText(R.id.title_text).getText().toString());
        // Asking for row 1's info while row 0 plays shows row 1's own info. Exactly one dialog may
        // still be showing, so the progress dialog is gone.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).count());

        Bundle state = new Bundle();
        // The saved state is restored in create alone, before start, which is what lets the title
        // be checked before the service comes back.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio540003.class).create(state);
        // The status text is back before the service is
        assertEquals("Al-Fatiha", text(controller.get(), R.id.track_title));
        // The rest of the lifecycle runs on the new screen. The dialog reappears with Al-Ikhlas,
        // the last info asked for, and not with the playing row.
        controller.start().restoreInstanceState(state).postCreate(state).resume().visible();
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        assertNotSame(activity, controller.get());
        assertEquals("Al-Ikhlas", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void trackInfoStillComingWhenRecreatedIsShownWhileThePlaylistLoads() throws Exception
    {
        // The host is not run after the pick, so the info lookup is still pending when the screen
        // is saved and destroyed. Its answer must show on the rebuilt screen while that screen's
        // playlist loads.
        open(new Intent());
        // The progress dialog is up and its lookup has not reported yet
        select(6, 0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio540003.class).create(state)
            .start().restoreInstanceState(state).postCreate(state).resume().visible();
        host.runUntil(() -> dialogText(R.id.title_text) != null);
        assertEquals("Al-Fatiha", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRow() throws Exception
    {
        open(new Intent());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the entry only toasts.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // 30 rows
        String[] files = new String[30], titles = new String[30], descriptions = new String[30], types = new String[30];
        // Thirty rows of the same file are enough that row 22 starts off screen.
        for (int i = 0; i < 30; i++)
        {
            files[i] = "audio/an_nas.wav";
            titles[i] = "Row " + i;
            descriptions[i] = "";
            types[i] = "file";
        }
        Playlist rows = host.loadPlaylist("Long", files, titles, descriptions, types);
        host.runUntil(() -> playlist() == rows && list().getChildCount() > 0);
        // Group 14 plays row 22.
        select(14, 22);
        host.runUntil(audio::isPlaying);
        LinearLayoutManager layout = (LinearLayoutManager)list().getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 22);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // After the menu item, row 22 must fall inside the visible range; the scroll can finish
        // later, so the test polls.
        host.runUntil(() -> layout.findFirstVisibleItemPosition() <= 22 && 22 <= layout.findLastVisibleItemPosition());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        open(new Intent());
        Playlist before = playlist();
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the playlist is expanded again, the refresh item's action view stays expanded. It
        // collapses once the new Playlist object with its four rows replaces the old one and is
        // saved.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> playlist() != before);
        assertEquals(4, playlist().size());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio540003_PlaylistManager.getStatus(activity));
    }
}
