/*
 * Shows an audio playlist in a RecyclerView under a bar of transport controls, plays tracks
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays in onCreate or, when Playlist.isExpandable
 * holds, requested from Audio540003_PlaylistManager, whose broadcasts replace the playlist field,
 * hand it to the service and redraw the list. onStart binds both services and registers three
 * local receivers, and onStop undoes each of these, so they stay paired across the visible
 * lifetime. Per-track actions travel as context-menu items whose group id names the action and
 * whose item id is the track index. Track details use two managed dialogs: id 3 shows progress
 * while a background task reads tags or a status page, and id 2 shows the text that showTrackInfo
 * stores.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the control buttons through onClick, and row taps and row context menus
 * from AudioItemListAdapter through onItemClick and onItemContextMenu; the adapter gets this
 * activity as both listeners in refreshList.
 */
public class Audio540003 extends AndromoActivity
        implements View.OnClickListener, AudioItemListAdapter.ItemClickListener,
        AudioItemListAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Colour for the play, pause, previous and next icons and the title and time texts.
     * applyThemeColors replaces the starting value, first from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive look. It is derived from
     * primaryColor through ThemeUtils.getTintColor when the toolbar theme resolves, and otherwise
     * equals primaryColor.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Set to true as soon as onStart asks for the cache binding, not when the connection arrives,
     * so onStop unbinds even a pending bind; cleared by onStop and by onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * True only between onServiceConnected and a disconnect or onStop. playTrack uses it to decide
     * whether to bind again or just refresh the controls.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind to AudioService as already asked for, so onStart does not bind twice while a
     * connection is pending and onStop unbinds it even before it connects.
     */
    private boolean bindRequested = false;
    /**
     * Carries the sound request across the permission dialogs, the settings screen and the
     * permission callback: 1 ringtone, 2 notification, 3 alarm, matching the context-menu groups.
     * Both this and pendingTrackIndex go back to -1 once the request ends or is turned down.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored with the instance state and compared with the no_track string to tell whether a
     * real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which context-menu entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share item
     * is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist comes from Audio540003_PlaylistManager. It decides whether onRestart
     * reloads the list and whether onStop saves it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set as the service connects or refreshList runs with the service bound, track 0 is
     * started; it is cleared once acted on so a later reconnect does not start playback again.
     */
    private boolean pendingPlayStart;
    /**
     * Set while the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Toggled on each blink tick; true means the next tick shows the current-time text, false
     * means it hides it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * move dialog changes out of onPrepareDialog and out of track-info task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once the service
     * and playlist are both there, in onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 when the
     * class is not listed. Used to look up the activity label for share text.
     */
    int activityIndex = -1;

    /**
     * The refresh action item, only set when onCreateOptionsMenu keeps it; startRefreshing and
     * stopRefreshing expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh was asked for before the menu existed. onCreateOptionsMenu then starts
     * the refresh display, and the flag is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * At most one sync runs at a time: startCacheSync only starts a new task when this is null or
     * finished, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Replaced wholesale by the playlist manager broadcasts and by onServiceConnected when the
     * service already holds an equivalent playlist, so other code must not keep its own reference
     * across those events.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioCache cacheSession;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast so repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * True while the info dialog (id 2) is meant to be on screen; saved so a recreated activity
     * can decide how fresh a playlist load must be.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into dialog 2; they are written
     * by showTrackInfo and survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while dialog 3 is up. It is saved as a Parcelable,
     * so a recreated activity can restart the fetch when the dialog is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running tag or status-page task, kept so the progress dialog's cancel and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written on another thread is seen by the UI thread. isNewHtml
     * compares a live stream's uri with it before fetching that stream's page again.
     */
    volatile String lastBadHtml;

    /**
     * Links this activity to AudioService. Connecting reconciles the two playlists, then starts
     * any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps the service in a reference, so audioService may be null here; every
            // later use in this method checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Updates the seek bar, time texts and title first, so the controls match the service
            // before its playlist is adopted or replaced.
            refreshPlaybackUi();

            // A service left paused on this playlist shows the blinking time text at once instead
            // of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Needs both our playlist and the service. If the playlist is still loading, the
            // manager broadcast handles the hand-over later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service has an equivalent non-empty playlist, so we adopt the
                // service's own object and its current index and state; the service has none or an
                // empty one, so it receives ours; it plays a different non-empty playlist, so
                // nothing changes and that playback continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioItemListAdapter adapter = (AudioItemListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Retries and autoplay are reset with the new playlist, so the service starts
                    // from a clean state for this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic start of track
                // 0, and both requests are cleared so they run once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlayStart = false;
                } else if (pendingPlayStart) {
                    playTrack(0);
                    pendingPlayStart = false;
                }
            }

            // Shuffle and repeat icons are redrawn now that the service may hold different modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Links this activity to AudioCacheService, makes "audio_cache.dat" its current cache file,
     * folds in this activity's own cache file, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                // With a map already loaded for another named file, that file is saved before
                // switching; with a map but no file name the switch passes true; with no map at
                // all the switch passes false.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }


            // Merge this activity's own cache file into the shared cache once
            if ("Audio540003_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio540003_cache.dat")
                    && !"Audio540003_cache.dat".equals(audioCacheService.currentFile)) {
                // The loader runs in the cache service's context with MERGE_AND_DELETE set. The
                // conditions above skip it when isNotFound reports the file or when it is already
                // the service's current file.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FILENAME", "Audio540003_cache.dat");
                intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Needs both the playlist and the cache service; if the playlist arrives later,
            // refreshList starts the sync instead.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and session are cleared; audioCacheService keeps the last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible. startBlinking and
     * stopBlinking post and remove this runnable through blinkHelper's own handler, delay and
     * running flag.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkState is only flipped while the view exists, so the first tick after a
                // lookup starts from whatever state the flag held.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * text. It stops rescheduling itself when playback stops, and refreshPlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 from the service is still passed to the seek bar, while the text
            // shows 0:00.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // Posted on the seek bar view; onStop clears the seekBar field, so a tick that fires
            // after that returns at the null check.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds share text as title, then bracketed album, artist and year in that order with only
     * the present ones, then the uri for remote items. Example: title "Fatiha", album "A", no
     * artist, year "2001" gives "Fatiha (A, 2001)". Without a title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";

        if (currentItem != null) {
            String title = currentItem.title;

            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket is only opened when at least one of album, artist or year has text,
                // so a bare title stays without "()".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlaying = title;

                // Remote items also carry their uri after a space, so the shared text names where
                // the track can be found.
                if (currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            } else {
                // With no title, a non-empty uri becomes the whole text; with neither, the
                // formatted string gets an empty argument.
                String uri = currentItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }

        // The result always goes through the listening_to format, even for a null item.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request, then
     * either asks for storage permission (with a rationale dialog when Android says one is due)
     * or, when already granted, sets the sound at once; the permission outcome lands in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The permission name is passed as a plain string rather than a Manifest constant.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so the code that
                                        // arrives in onRequestPermissionsResult is the one
                                        // recorded when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio540003.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog hands this listener to both buttons, so
                                    // Cancel arrives here and drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is shown at once with the request code
                // that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Already granted: the same 1, 2, 3 codes map to the ringtone, notification and alarm
            // types; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the direct path, so a later activity result cannot repeat this
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. On return, access is checked again because the screen reports no result of its
        // own.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues to the storage step only when a request is still pending; if access
                // was not given, the request is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a copy no older than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.LOAD", null,
                this, Audio540003_PlaylistManager.class);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                "Audio540003_playlist.json");
        // 0 asks for a copy of any age to be refused by age, and onCreate and onRestart pass
        // 86400000 (24 hours in milliseconds) in the normal case.
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored before any playlist change.
        if (index < 0) {
            return;
        }

        // Makes the tapped row current and, when the service is bound, starts it there.
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Button ids decide the action. Play, pause and stop need the bound service; previous and
        // next fall back to moving the local selection when the service is on another playlist.
        switch (v.getId()) {
            // Play hands our playlist to the service, then asks it to play our current index, or 0
            // when there is no playlist. The PLAYER_TYPE extra is always 0 here.
            case R.id.play:
                if (audioService != null) {
                    // The playlist goes to the service before the play intent, so the service
                    // starts the track from this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this playlist it moves itself; otherwise only our selection
            // moves and the list redraws, and no playback starts.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Steps our own playlist forward as a MANUAL advance when the service is not
                    // on this playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Any mode other than SEQUENTIAL counts as on, so a click from such a mode turns
            // shuffle off.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Builds the row's context menu. Each entry's group id names the action and its item id is
        // the track index, which onContextItemSelected decodes. Invalid indexes get no menu
        // entries at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // A null item still gets the generic header and the sound and share entries, but no info
        // entry.
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // The download and playback entries, each offered where its handler acts
        String uri = item != null ? item.uri : null;
        // The cache status is only looked up when the cache service is bound and the item has a
        // uri; otherwise it counts as NONE.
        CacheItem.Status cacheStatus = audioCacheService != null && uri != null ?
                audioCacheService.getItem(uri).status : CacheItem.Status.NONE;
        boolean cached = audioCacheService != null && uri != null && audioCacheService.isInCache(uri);
        // A download that is still waiting or running counts as queued; only those get a cancel
        // entry.
        boolean queued = cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING;

        // Download entries are only offered for downloadable, non-live tracks that are neither
        // cached nor in progress.
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !queued) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }

        if (queued) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }

        // The early return guarantees a playlist here, and when isPlayingThisPlaylist is true
        // audioService is non-null. A stopped service, another playlist, or a different row gets a
        // plain play entry; the current row gets resume, pause and stop by state, plus rewind.
        if (!isPlayingThisPlaylist() || !playlist.isCurrent(index) || audioService.isStopped()) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else {
            if (audioService.isPaused()) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            }

            if (audioService.isPlaying()) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }

            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }

        // A cached track can have its download deleted whatever its play state.
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onItemContextMenu.
        int index = item.getItemId();

        // Items without a track index are not from the row menu and go to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Cases that break without acting still end at the final return true; only the -1 id and
        // the default case reach the superclass.
        switch (item.getGroupId()) {
            // Sound requests need write-settings access first; once that is there the storage
            // permission step follows. The same chain runs for groups 1 to 3 with their own codes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }
                break;

            // Shares text built from the chosen row, falling back to the activity label when the
            // text is empty; missing playlist or item shows a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // The fallback uses activityIndex, so a class not found in the
                            // activity list passes -1 to ActivityLabels.getLabel.
                            if (nowPlaying.length() == 0) {
                                String label =
                                        ActivityLabels.getLabel(this, activityIndex);
                                nowPlaying = getString(R.string.listening_to, label);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // The item is stored first because showDialog(3) leads to onPrepareDialog, which reads
            // gettingTrackInfoItem to choose and start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download, then play once the file is there. The play intent, a pending intent to
            // reload this playlist and the track title are packed into a PendingIntent that the
            // cache side fires when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per download keeps each PendingIntent distinct,
                        // since Android matches PendingIntents without comparing extras and two
                        // with the same code would share one set of extras.
                        int downloadRequestCode = IdGenerator.nextId();
                        String trackTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.belnorio.boukhater.coran.quran.alagate.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        // The action prefix lets the service address this activity's playlist
                        // manager when it handles the play request.
                        playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540003_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TITLE", trackTitle);
                        }

                        // The load intent names the same JSON file onStop saves, so the service
                        // can reload this playlist without the activity.
                        Intent loadPlaylistIntent =
                                Audio540003_PlaylistManager.createLoadIntent(this,
                                        "Audio540003_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        // Flags 0 means an existing matching PendingIntent is reused as it is.
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                downloadRequestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // When the cache service is bound the download starts directly;
                            // otherwise a DOWNLOAD intent carries the same uri, autoplay flag and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Download only. A bound cache service is called directly; otherwise a DOWNLOAD intent
            // is started with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    Intent cacheIntent;

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        cacheIntent = new Intent("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancel needs the bound cache service, because the request names its current cache
            // file.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;

                        // Only a non-empty uri whose record is QUEUED or DOWNLOADING is cancelled;
                        // any other state falls through with nothing sent.
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);

                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // The cancel request goes to FileDownloader with the uri, the time
                                // of the request and the cache file name, started from the cache
                                // service's context.
                                Intent cancelIntent = new Intent("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Play and resume share one path: playTrack sets the index and sends the service's
            // play action for it.
            case 14:
            case 15:
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds an equivalent playlist and this row
            // is its current track; otherwise the event is still taken by the final return true.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Rewind. For the track being played the service seeks to 0; in either case the cache
            // service's saved progress for the row's uri is set to 0 when it is bound, and the
            // list redraws to show it.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingAudioItemListItem = playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    boolean updateAdapter = false;

                    if (playingAudioItemListItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // seekTo runs before the saved progress is reset, so the redraw sees both
                        // at zero.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }

                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deleting a download calls the bound cache service or, when unbound, sends it a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    Intent deleteIntent;

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        } else {
                            deleteIntent = new Intent("com.belnorio.boukhater.coran.quran.alagate.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view and toolbar, so findViewById calls below rely on
        // super.onCreate running first.
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services reach this activity only through this manager;
        // onStart registers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540003_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout. NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            // If inflation yields no view the stub is hidden, and every later lookup of the
            // control views simply finds nothing.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Views may already be cached by earlier calls, so they are only looked up when still
        // null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.stop);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so layout passes can skip measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity list by full name. Example: with package "p" and entry
        // "Audio540003", "p." + entry equals "p.Audio540003" and the loop stops at that index; no
        // match leaves -1.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivityClassName = getClass().getName();
            String activityClassPreamble = getPackageName() + ".";
            int foundIndex = -1;

            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                if (!thisActivityClassName.equals(activityClassPreamble + activityClassNames[i])) {
                    continue;
                }

                foundIndex = i;
                break;
            }

            activityIndex = foundIndex;
        }

        // The local showingTrackInfo also turns true when a fetch was in progress, which makes the
        // playlist load below accept any age.
        boolean haveSavedInstanceState = savedInstanceState != null;
        boolean showingTrackInfo = false;

        if (haveSavedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved fetch item means dialog 3 was up, so the restored activity counts as showing
            // track info.
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll position defaults to 0 when it was not saved, which happens when dialog 2
            // was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the refresh and expandable flags; they are overwritten below unless
            // the manager is still loading.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay request survives until the service and playlist are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never inherits a start request.
        pendingPlayStart = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file, and
        // otherwise one is built from the resource arrays at once. If the manager is already busy,
        // its result will arrive as a broadcast once onStart registers the receiver.
        if (!Audio540003_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A copy up to 86400000 ms old is accepted normally; while track info is shown or
                // being fetched, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        86400000L : 0L);
            } else {
                // Tracks come from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The id matches the one expandPlaylist uses, so playlists built either way carry
                // the same id.
                playlistExpander.id = "Audio540003/playlist_981713_838317_540003";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                playlistExpander.setTracks(res.getStringArray(R.array.Audio540003_track_files),
                        res.getStringArray(R.array.Audio540003_track_titles),
                        res.getStringArray(R.array.Audio540003_track_descriptions),
                        res.getStringArray(R.array.Audio540003_track_types));
                // Shuffle and repeat come from the stored preferences, so the new playlist keeps
                // the user's last modes.
                playlistExpander.startMode = Playlist.StartMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is read again; a restored activity keeps the
            // saved values.
            if (!haveSavedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // If the manager is expanding, the refresh display is started, or marked pending until
            // the menu exists.
            if (Audio540003_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Ads are loaded into the content ad layout now and again from onDelayedAdLoad.
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True for a non-null string that differs from lastBadHtml. Callers pass a stream's uri, so a
     * stream whose status page was recorded as failing is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 shows track details and 3 shows progress while they are fetched.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog, onSaveInstanceState and
                // setTrackInfoImage can reach its fields.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing the dialog with OK and cancelling it clear the
                                // flag, so a recreated activity does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            // Cancelling the progress dialog stops the running task and removes the dialog, so the
            // next showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancel leaves the item and the dialog untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is only kept for expandable playlists. A refresh marked pending before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshing();
            }
        } else {
            // refreshItem is cleared with the removed item, so startRefreshing only marks a
            // refresh as pending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled so its listener does not show dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clearing audioService here leaves later callbacks with nothing to act on; the receivers
        // are already unregistered in onStop.
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the shuffle mode stored by setPlaylistMode, with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String modeString = prefs.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // The playlist, service and SEQUENTIAL fallbacks only apply when getPrefs returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the repeat mode stored by setRepeatMode, with OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant; the fallbacks below only apply when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Each handled item sets itemProcessed; anything left unprocessed goes to the superclass,
     * which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemProcessed = false;
        int itemId = item.getItemId();
        Intent intent;

        switch (itemId) {
            case R.id.refresh:
                // Scroll position and playback state are saved before the list is rebuilt from the
                // resource arrays.
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                itemProcessed = true;
                break;

            // Shuffle items change the mode without a toast and leave itemProcessed false, so the
            // superclass still sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemProcessed = true;
                }
                break;

            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                itemProcessed = true;
                break;

            // Share text prefers the service's own now-playing text when it has a prepared track,
            // appending the uri for remote items; otherwise it uses our current row; if both are
            // empty, the activity label.
            case R.id.share:
                String nowPlaying = "";

                // The service branch does not check that the service plays this playlist, so it
                // shares whatever the service has prepared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Remote items get their uri appended after a space, as in
                    // buildNowPlayingText.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the activity label, found through activityIndex.
                if (nowPlaying.length() == 0) {
                    String label = ActivityLabels.getLabel(this, activityIndex);
                    nowPlaying = getString(R.string.listening_to, label);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                itemProcessed = true;
                break;

            // Scrolls so the current row sits at the top; without a current row a toast says there
            // is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemProcessed = true;
                break;
        }

        // Unprocessed items return the superclass's result.
        if (!itemProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state each time the activity leaves
        // the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Each info
     * section has a heading, a divider line and a text, shown together only when its field has
     * text and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is only filled while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    String text;

                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, the trackInfoShoutcast text and description each follow
                // this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                TextView albumText =
                        trackInfoView.findViewById(R.id.album_text);

                // Album section, same visible-or-gone rule as artist.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // trackInfoShoutcast holds the status lines built by showTrackInfo; empty text
                // hides the whole section.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText =
                        trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText =
                        trackInfoView.findViewById(R.id.description_text);

                // The description section also restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // scrolling at once would work against the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                // Nothing else applies to dialog 2 once it is filled.
                return;
            }
        } else if (id == 3) {
            // The fetch is chosen by the item: live streams read a status page, assets read tags
            // from a file descriptor, anything else reads tags from its stream.
            final AudioItem currentItem = gettingTrackInfoItem;

            if (currentItem != null) {
                // Live streams do not fall through to the tag readers.
                if (currentItem.trackType.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the page fetch and shows only
                    // the item's own details.
                    if (isNewHtml(currentItem.uri)) {
                        gettingTrackInfoItem = currentItem;
                        // A good page is shown by Audio540003_TrackInfoDownloadListener through
                        // loadTrackInfo; a bad one is remembered there, and the item's own info
                        // is shown here.
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoReady(ServerInfo tags) {
                                        if (tags == ServerInfo.empty()) {
                                            showTrackInfo(currentItem, tags);
                                        }
                                    }
                                };

                        // The task gets both listeners and is stored in trackInfoTask, so
                        // cancelling dialog 3 or destroying the activity can stop it.
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener,
                                new Audio540003_TrackInfoDownloadListener(this, currentItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, ServerInfo.empty());
                    }

                    return;
                }

                // For tag reads, every result, empty or not, goes to showTrackInfo.
                gettingTrackInfoItem = currentItem;
                final TrackInfoListener listener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReady(ServerInfo tags) {
                                showTrackInfo(currentItem, tags);
                            }
                        };

                // Assets are opened locally and read through a file descriptor; other uris are
                // read as streams.
                if (currentItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        // The asset path is the item's uri, prefixed with the playlist folder when
                        // there is one.
                        String trackAssetPath = currentItem.uri;
                        // A dialog restored while the playlist still loads has no folder yet.
                        String folder = playlist != null ? playlist.folder : null;

                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        if (folder != null &&
                                !"".equals(folder)) {
                            trackAssetPath = folder + "/" + trackAssetPath;
                        }

                        // openFd throws an IOException when the path cannot be opened as an
                        // uncompressed asset.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackAssetPath)});
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and the item's own details are
                        // shown, posted so the dialog change happens after this prepare call
                        // returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(currentItem, ServerInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset, non-live tracks read their tags from the uri.
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{currentItem.uri});
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on the next loop pass
                // rather than while it is being prepared.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    /**
     * Turns fetch results into the dialog 2 fields and swaps the progress dialog for the info
     * dialog. The fetch state is cleared at once; the dialog work is posted to the handler because
     * callers include background task listeners and onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final ServerInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            // All dialog changes run on the handler's thread, as dialog calls need.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 makes the next request build a new
                    // progress dialog.
                    removeDialog(3);

                    // ServerInfo.empty() is compared by reference, so only that exact value means
                    // no server data.
                    if (tags != null && tags != ServerInfo.empty()) {
                        String lineSeparator =
                                System.getProperty("line.separator");
                        String title = tags.getSongTitle();

                        // A song title from the server goes under the track title after a blank
                        // line; e.g. "Live" and "Song" give "Live", two line separators, then
                        // "Song".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator +
                                    tags.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusResId;

                        // Any non-zero streamStatus counts as online.
                        if (tags.streamStatus != 0) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }

                        String status = getString(statusResId);
                        // Five lines: status, current and unique listeners, peak, maximum, and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        tags.currentListeners, tags.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, tags.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, tags.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, tags.bitrate);
                    } else {
                        // Without server data only the item's title is shown, and the status
                        // section is hidden because its text is empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every call, so those sections stay
                    // hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item in every case.
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, not at the position saved from an earlier
                    // one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once and calls onPrepareDialog each time, which
                    // copies these fields into it.
                    showDialog(2);
                    // Only reads lastBadHtml: a stream whose page failed is recorded by
                    // Audio540003_TrackInfoDownloadListener, so reopening that stream skips the
                    // fetch.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the status page that a track-info download brought, like showTrackInfo.
     */
    void loadTrackInfo(AudioItem item, HtmlTrackInfoTask.DownloadListener.DownloadResult result) {
        // A null result is treated as no server data, so only the item's title and description are
        // shown.
        showTrackInfo(item, result != null ? result.serverInfo : ServerInfo.empty());
    }

    void dismissGetTrackInfoDialog() {
        // Dialog 3 is removed, not dismissed, so a later request builds a new one.
        removeDialog(3);
    }

    void dismissTrackInfoDialog() {
        // Only dismissed when the info view exists and is on screen.
        if (trackInfoView != null && trackInfoView.isShown()) {
            dismissDialog(2);
        }
    }

    /**
     * Puts the playlist's artwork (an asset path), or the placeholder, into the info dialog.
     */
    void setTrackInfoImage() {
        // Nothing happens until dialog 2 has been created.
        ImageView image = trackInfoView != null ?
                trackInfoView.findViewById(R.id.track_info_image) : null;

        if (image != null) {
            Drawable artwork = null;

            // The artwork name is read as an asset path; an empty or missing name leaves the
            // placeholder.
            if (playlist != null && playlist.artwork != null && playlist.artwork.length() > 0) {
                try {
                    // An IOException while opening the asset leaves artwork null, so the
                    // placeholder is shown.
                    artwork = Drawable.createFromStream(getAssets().open(playlist.artwork), playlist.artwork);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (artwork != null) {
                image.setImageDrawable(artwork);
            } else {
                image.setImageResource(R.drawable.audio_artwork_placeholder);
            }
        }
    }

    /**
     * Ticks the shuffle and repeat sub-menu items that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int itemId;
        Playlist.ShuffleMode currentShuffleMode;
        Playlist.RepeatMode currentRepeatMode;

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                // The stored shuffle mode chooses between the on and off items; any mode other
                // than SEQUENTIAL ticks "on".
                currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                currentRepeatMode = getRepeatMode();

                // default is placed with OFF, so an unexpected mode ticks the off item.
                switch (currentRepeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The superclass still prepares its own items after the ticks are set.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the same sound types used in requestStoragePermission; the
        // track comes from pendingTrackIndex stored there.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a granted first result sets the sound; a denial just ends the request.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-reads it according to the manager's last reported
        // status: EXPANDED starts a new expansion, SAVED loads the saved file.
        if (playlistExpandable) {
            PlaylistStatus status;

            // Ads are refreshed only on this path.
            AdHelper.refresh();
            status = Audio540003_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accepts a saved copy up to 86400000 ms old.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so dialog 3 can restart it after recreation.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves whether a refresh display is still waiting for the menu, under
        // "StartProgressWhenActionReady".
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with a START action intent, at most once until onStop clears
        // bindRequested. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belnorio.boukhater.coran.quran.alagate.audio.action.START", null,
                    this, AudioService.class);
            // This screen always asks for player type 0, in line with the play intents it sends.
            intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service; its connection callback sets the cache file and starts a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Counted as bound from the request, so onStop unbinds it even before it connects.
            cacheBound = true;
        }

        // Each receiver is created and registered only when none is live, and onStop unregisters
        // and clears it, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorio.boukhater.coran.quran.alagate.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Service broadcasts about state, position, now-playing text, track changes and errors
            // go to AudioServiceReceiver.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the stopped look until the service connects, since audioService is null or stale
        // at this point.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels the sync, unbinds both services
        // and unregisters the receivers.
        super.onStop();

        // The playlist is only saved when the manager is not already saving one.
        if (playlistExpandable) {
            if (!Audio540003_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A cancelled sync skips its list redraw in onPostExecute.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds once a bind was requested, even if it has not connected yet. Clearing
        // bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbinds even a cache bind that has not connected yet, since cacheBound was set when it
        // was asked for.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and dropped, so onStart registers new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes a pending progress tick return early, and makes the next lookups
        // fetch the views again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimary,
                                        int toolbarSecondary) {
        // -1 means no primary swatch, which leaves the controls background unchanged.
        if (toolbarPrimary != -1) {
            toolbarColor = toolbarPrimary;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The secondary swatch, or -1, decides the icon and text colours.
        applyThemeColors(toolbarSecondary);
    }

    private void applyThemeColors(int color) {
        // -1 takes the primary text colour of the toolbar theme; if that theme attribute does not
        // resolve, the previous primaryColor is kept.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context contextWrapper =
                        ThemeUtils.wrapTheme(this, themeResId);
                primaryColor =
                        ThemeUtils.getPrimaryTextColor(contextWrapper);
            }
        } else {
            primaryColor = color;
        }

        // tintColor starts equal to primaryColor and only changes when the toolbar theme resolves.
        tintColor = primaryColor;

        // The theme is resolved again for the tint colour, from the primary colour just chosen.
        int themeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (themeResId != 0) {
            Context contextWrapper = ThemeUtils.wrapTheme(this, themeResId);
            tintColor = ThemeUtils.getTintColor(contextWrapper, primaryColor);
        }

        // Play, pause, previous and next icons and the three texts take primaryColor; the shuffle
        // and repeat indicators take tintColor until their update methods recolour them by mode.
        ImageView iv = findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Android versions before M (API 23) have no separate write-settings grant, so they always
        // pass.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // First step of setting a sound when write-settings access is missing: the request is
        // stored, and OK opens the system screen for this package, whose return reaches
        // onActivityResult with code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri "package:" plus the package name opens the screen
                                // for this app only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        // Cancel, back and the negative button all drop the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, so a new message replaces
            // the old one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist counts as the same as ours by Playlist.isSame; false
        // while either is missing.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean hasCachedFile(String fileName) {
        // Checks on disk, through the cache service's path for the name, that a saved file exists.
        // CacheSyncTask calls it off the UI thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            // SHUFFLE keeps the current drawable and uses primaryColor as the active look;
            // SEQUENTIAL restores the plain icon in tintColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            int color;

            // OFF shows the plain icon in tintColor; ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, both in primaryColor as the active look.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                // The last setColorFilter below sets the filter ALL_TRACKS ends with.
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                // Any mode not listed resets to the plain icon in tintColor.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored preferences, not the service's modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // The file name is not tied to this class, so any code opening the same name reads and
        // writes the same modes.
        return getSharedPreferences("com.belnorio.boukhater.coran.quran.alagate.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Applies the mode to our playlist and to the service's playlist, reshuffling each for
        // SHUFFLE, then stores it in preferences.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only SHUFFLE reshuffles; switching to SEQUENTIAL keeps the stored order untouched.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist may be a different object from ours, so it is updated separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matched = false;

                // Reuse this playlist's shuffle order when it fits the service's playlist
                if (playlist != null
                        && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copying the order keeps both lists in step. Example: an order of 5 entries
                    // and a service list of 5 items is copied; 7 items instead makes the service
                    // shuffle on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    matched = true;
                }

                if (!matched) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon and stored preference change even when there is no playlist.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        // Toasts are shown only for the button path; menu choices pass null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service gets the mode first, then our playlist, then the icon and preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored with commit, so getRepeatMode reads the new value straight away.
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, okListener);
        // Cancel also goes to okListener, which clears the pending request for the negative
        // button.
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void setAsSound(int index, int ringtoneType) {
        // Needs external storage in the "mounted" state; otherwise a toast names the sound type
        // that could not be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                // Out-of-range indexes give a null item and the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // outcome arrives as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String time) {
        // The time views are looked up lazily and cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes idx current in our playlist and asks the service to play it. Nothing is sent unless
     * the adapter has an item at idx and audioService is set.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            // Our playlist's index is set even when nothing can be played, so the row still shows
            // as current.
            playlist.setCurrentIndex(idx);
        }

        // The item is read from the adapter's playlist, which refreshList and onServiceConnected
        // keep as the same object as playlist.
        AudioItemListAdapter audioAdapter = (AudioItemListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (audioAdapter != null && audioAdapter.playlist != null) {
            item = audioAdapter.playlist.getItem(idx);
        }

        // The service receives our playlist before the play intent, so the index refers to this
        // list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TRACK_INDEX", idx);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            // A service reference that remains after a disconnect is bound again with the play
            // intent; otherwise the controls are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static final String getEventPrefix() {
        // "Audio" lower-cased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;

        // Maps RingtoneManager types to label strings for toasts.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws; setAsSound only passes the three types above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelResId);
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having a phone; PHONE_TYPE_NONE counts as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives in saved state and is
        // restored in onCreate.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the playlist manager, which saves
        // it afterwards, and shows the refresh display until PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent = new Intent("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio540003_PlaylistManager.class);
        // Only the playlist's settings are set here; the tracks come from the resource ids passed
        // in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio540003/playlist_981713_838317_540003";
        playlistExpander.startMode = Playlist.StartMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The settings travel through the manager's static slot, and the intent carries only
        // resource ids and the file name.
        Audio540003_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540003_track_files);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540003_track_titles);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540003_track_descriptions);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540003_track_types);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                "Audio540003_playlist.json");
        // After expanding, the manager also writes the result to the JSON file loadPlaylist reads.
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refreshing starts at once, or waits for the menu when the refresh item is not there yet.
        startRefreshing();
    }

    /**
     * Shows the current playlist, starts a cache sync, restores the saved scroll row and, with the
     * service bound, runs a pending autoplay request.
     */
    private void refreshList() {
        AudioItemListAdapter audioAdapter;

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioItemListAdapter(this, this, this, playlist));
        } else {
            audioAdapter = (AudioItemListAdapter) recyclerView.getAdapter();

            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // The sync starts only if the cache service is bound and no sync is running.
        startCacheSync();

        // getPreferences is private to this activity, a different file from getPrefs, and
        // "listIndex" is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay only starts if the service is stopped, or paused on a different playlist; a
            // pause on this playlist is left alone. The index is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistSame =
                        playlist.isSame(audioService.getPlaylist());

                // Same rule for the pending start of track 0.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (pendingPlayStart) {
                boolean playlistSame =
                        playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, nothing is cleared.
                return;
            }

            // Runs after either request has been handled.
            pendingPlayStart = false;
        }
    }

    private void startCacheSync() {
        // Runs once the playlist and the cache service are both there, and again for a new
        // playlist once the last run has finished.
        if (playlist != null && audioCacheService != null
                && (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // host must be set before execute, because doInBackground reads every field through
            // it.
            syncTask = new CacheSyncTask();
            syncTask.host = this;
            syncTask.execute();
        }
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playlist state name and current
     * index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, which is stored as 0.
        index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }

        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // State and track are only stored when a playlist exists; the scroll row is
                    // stored regardless.
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // Asks the manager to write the playlist to the JSON file that loadPlaylist and
        // expandPlaylist use.
        Intent intent = new Intent("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.SAVE",
                null, this, Audio540003_PlaylistManager.class);
        intent.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                "Audio540003_playlist.json");
        // The playlist goes into the manager's static slot before the service is started.
        Audio540003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both the service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.checkState runs before the comparison.
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;

                // Our playlist counts as the same when it is the service's own object, or when
                // name, id, source, folder, modes, version, items and shuffle order all match; a
                // null playlist counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.startMode, current.startMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.version, current.version)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // When ours differs from the service's, the new playlist is only handed over if
                // the service's isSame it; otherwise the service keeps its own.
                if (!same) {
                    // Returning here leaves the service's playlist and state untouched.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item there equals the item it is
                    // playing.
                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the new playlist, first with
                    // equals and then by uri ignoring case. Example: playing uri "Track1.MP3" and
                    // a new item "track1.mp3" at position 3 give index 3.
                    if (playlistIndex == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        playlistIndex = -1;

                        if (currentAudioItem != null) {
                            if (newPlaylist.items != null && currentAudioItem != null) {
                                int size = newPlaylist.items.size();

                                // First pass: exact item equality, stopping at the first match.
                                for (int i = 0; i < size; i++) {
                                    if (currentAudioItem.equals(newPlaylist.items.get(i))) {
                                        playlistIndex = i;
                                        break;
                                    }
                                }
                            }

                            // Second pass only runs when equality found nothing.
                            if (playlistIndex == -1) {
                                String uri = currentAudioItem.uri;

                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            playlistIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The playlist takes the service's playback state, so rows draw the right play
                // state after the swap.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service has no playlist, in which case the index and state
            // steps are skipped.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the refresh display on the menu item, or marks it pending until onCreateOptionsMenu
     * creates the item.
     */
    private void startRefreshing() {
        boolean pending;

        // With the item present the display starts and nothing stays pending, so refreshInProgress
        // ends false.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }

        // true only when the display could not yet be shown.
        refreshInProgress = pending;
    }

    /**
     * Collapses the refresh display if the item exists and clears any pending refresh.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        refreshInProgress = false;
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Redraws all playback controls from the service. When the service plays this playlist, the
     * seek bar, times and title follow it; otherwise the controls show the stopped look.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, restoring the reference that onStop cleared.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only this playlist's playback is shown; a service busy with another list leaves the
            // controls disabled.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are only read once the track is prepared; before that the
                // seek bar just resets to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces ours when no title view is cached yet, no text
                    // was set, or the no_track text shows; playTrack clears the view to force
                    // this.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist plays; the
                                // time text follows the drag either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Play and pause buttons follow the service's playing state.
                updateControlsVisibility(audioService.isPlaying());
            } else {
                // Stopped look: disabled bar, zero times, no_track title, no blinking, and a list
                // redraw so rows drop their play marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlsVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posts the blink runnable once; the running flag stops a second post while one is active.
     */
    private void startBlinking() {
        if (blinkHelper != null) {

            // blinkHelper's delay applies to the first tick.
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.delayMillis);
                blinkHelper.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The callback is only removed once currentTimeView has been looked up; the view is then
        // made visible so blinking never ends on a hidden time.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
            blinkHelper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateControlsVisibility(boolean playing) {
        // A playing service on another playlist still shows the play button here.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" argument, passing this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and the
     * service's play state, off the UI thread. It returns whether anything changed, and
     * onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity that owns the playlist, cache service and views the task reads; set before
         * execute.
         */
        Audio540003 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read on the background thread and may be replaced on the UI thread
            // meanwhile; the loops below read host.playlist again.
            Playlist hostPlaylist = host.playlist;
            boolean changed = false;
            AudioItem currentItem;
            CacheItem cacheItem;

            if (hostPlaylist != null && host.audioCacheService != null) {
                // Mounted read-only storage still counts, since the task only checks that files
                // exist.
                String extStorageState = Environment.getExternalStorageState();
                boolean extStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // Queued downloads are only restarted when NetworkChecker allows downloading.
                boolean cacheNetworkAllowed = NetworkChecker.canDownload();

                // With the service bound, play states are reconciled too; without it only file
                // checks run.
                if (host.audioService != null) {
                    boolean playlistSame = host.playlist.isSame(
                            host.audioService.getPlaylist());
                    // When the service plays another list, currentServiceItem is
                    // AudioItem.empty(), and currentTrack only matters together with playlistSame,
                    // which is then false.
                    AudioItem currentServiceItem = playlistSame ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = host.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        currentItem = host.playlist.getItem(i);

                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean currentTrack = false;

                            // A row is the service's current track when both uris match after
                            // AudioItem.stripFragment, ignoring case.
                            if (currentServiceItem != null && currentItem.uri != null &&
                                    currentServiceItem.uri != null) {
                                String itemUriNoFragment =
                                        AudioItem.stripFragment(currentItem.uri);
                                String serviceUriNoFragment =
                                        AudioItem.stripFragment(currentServiceItem.uri);
                                currentTrack = itemUriNoFragment.equalsIgnoreCase(serviceUriNoFragment);
                            }

                            // Only tracks the cache service already tracks are checked.
                            if (host.audioCacheService.isTracked(uri)) {
                                cacheItem =
                                        host.audioCacheService.getItem(uri);

                                // A saved record whose file is gone, or whose storage is
                                // unavailable, is marked uncached.
                                if (cacheItem.saved) {
                                    boolean havePermanentFile = extStorageAvailable &&
                                            host.hasCachedFile(cacheItem.fileName);

                                    if (!havePermanentFile) {
                                        host.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download becomes cached when its file exists;
                                    // otherwise its status drops back to NONE. Either way the list
                                    // changes.
                                    boolean havePermanentFile = extStorageAvailable &&
                                            host.hasCachedFile(cacheItem.fileName);

                                    if (havePermanentFile) {
                                        host.audioCacheService.setCached(uri, true);
                                    } else {
                                        host.audioCacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // The status is read from the record fetched before the changes
                                // above.
                                CacheItem.Status cacheItemStatus = cacheItem.status;

                                // A queued, downloadable, non-live track is downloaded again when
                                // the network allows it.
                                if (cacheNetworkAllowed &&
                                        cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (currentItem.isDownloadable() &&
                                            !currentItem.trackType.isLiveStream()) {
                                        host.audioCacheService.download(currentItem.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
                                        cacheItemStatus == CacheItem.Status.STREAMING) &&
                                        (!playlistSame || !currentTrack)) {
                                    // Rows marked PLAYING or STREAMING that the service is not
                                    // currently on are reset to STOPPED.
                                    host.audioCacheService.updateStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // state skips the update.
                            if (playlistSame && currentTrack) {
                                CacheItem.Status status;

                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // Stopped or preparing service: the row's status is left as it
                                    // is.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }

                                    status = CacheItem.Status.PAUSED;
                                }

                                host.audioCacheService.updateStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and only changed records
                    // count.
                    int numItems = host.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        currentItem = host.playlist.getItem(i);

                        if (currentItem != null) {
                            String uri = currentItem.uri;

                            if (host.audioCacheService.isTracked(uri)) {
                                cacheItem =
                                        host.audioCacheService.getItem(uri);

                                // A saved record with its file present is left alone.
                                if (cacheItem.saved) {
                                    boolean havePermanentFile = extStorageAvailable &&
                                            host.hasCachedFile(cacheItem.fileName);

                                    if (havePermanentFile) {
                                        continue;
                                    }

                                    host.audioCacheService.setCached(uri, false);
                                } else {
                                    // Only finished downloads are checked further; other statuses
                                    // are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean havePermanentFile = extStorageAvailable &&
                                            host.hasCachedFile(cacheItem.fileName);

                                    if (havePermanentFile) {
                                        host.audioCacheService.setCached(uri, true);
                                    } else {
                                        host.audioCacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The changed flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            // The redraw is skipped when the task was cancelled or the activity's list is gone.
            if (!isCancelled() && refresh && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts. Every broadcast is ignored unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also ignores broadcasts while audioService is null.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorio.boukhater.coran.quran.alagate.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.STATE");
                intent.getIntExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", 0);
                // The STATE extra holds the name of a PlaybackState constant, converted with
                // valueOf.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlsVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything through refreshPlaybackUi, which restarts the
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlsVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updateControlsVisibility(false);
                        startBlinking();
                        break;

                    // Stopped resets the seek bar and clears a real title to empty, leaving the
                    // no_track text as it is.
                    case Stopped:
                        resetSeekBar();
                        updateControlsVisibility(false);
                        stopBlinking();

                        if (statusText != null && !statusText.
                                equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change also redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorio.boukhater.coran.quran.alagate.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position =
                            intent.getIntExtra("com.belnorio.boukhater.coran.quran.alagate.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belnorio.boukhater.coran.quran.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text shows no_track. Non-empty text is blanked while the service
                // is stopped and a real title shows, matching the Stopped case above.
                String text = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.
                            equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.belnorio.boukhater.coran.quran.alagate.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorio.boukhater.coran.quran.alagate.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows the outcome of SetRingtoneService as a toast: a fixed success text or the service's
     * error message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Success shows the sound_set text.
            if ("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra(
                        "com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the playlist manager. Loaded and expanded playlists replace ours; a failed load
     * starts an expansion; errors only end the refresh display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Says whether the service should also receive the new playlist directly; false when
            // the service is missing or holds a different non-empty playlist.
            boolean changeService = true;

            if ("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Reads as null service, or a service playlist that is set and not the same as
                // ours. This check uses our old playlist, before it is replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    changeService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not the
                // broadcast.
                Playlist loadedPlaylist = Audio540003_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override those saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the playlist with its current track kept, before the list
                    // is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saved back so the stored copy carries the current modes.
                    savePlaylist();

                    // changeService true also guarantees a non-null audioService here.
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes if the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service check as for a loaded playlist, taken before our playlist is
                // replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    changeService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio540003_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // The expanded playlist is adopted like a loaded one, but not saved here,
                    // since expandPlaylist asks the manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the refresh display even when no playlist arrived.
                stopRefreshing();
                return;
            }

            // Only the ERROR action passes this test, so PLAYLIST_SAVED and unknown actions end
            // with nothing done.
            if (!"com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra names a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error changes anything here, ending the refresh display;
                    // saving and loading errors leave the screen as it is.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }
}
