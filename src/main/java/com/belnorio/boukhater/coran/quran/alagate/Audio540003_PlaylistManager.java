/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread. The LOAD, EXPAND and SAVE actions are handled in onHandleIntent. CANCEL is caught
 * in onStartCommand on the main thread, so it can set flags and cancel the running store or
 * expander before its turn in the queue. Each step writes a PlaylistStatus into private
 * SharedPreferences, which the static helpers read from any context. The active playlist lives in
 * a static field shared with callers. Results go out as local broadcasts carrying the file name,
 * playlist id or status name.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540003_PlaylistManager extends IntentService
{
    public Audio540003_PlaylistManager()
    {
        // This name labels the IntentService worker thread that runs onHandleIntent.
        super("Audio540003_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading, so callers treat an expansion in progress as a playlist not yet
     * ready.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is included here too, so an expansion is reported as saving whether or not it ends
     * with a save.
     */
    @SuppressWarnings("unused")
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is read from preferences, not from a service instance, so it works whether or not
     * the service is running and keeps the last value across restarts. A stored name that matches
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences
        (
            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager",
            MODE_PRIVATE
        );

        if( sp != null )
        {
            // The contains check means a fresh install reports UNKNOWN; once the key exists, the
            // stored name is used.
            if( sp.contains("STATUS") )
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(final Context context, final String filePath)
    {
        Intent i = new Intent
        (
            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.LOAD",
            null,
            context,
            Audio540003_PlaylistManager.class
        );
        i.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME", filePath);
        // A max age of 0 switches off the staleness check in loadPlaylist, because it only tests
        // age when maxAgeMillis > 0. Intents built here therefore accept a saved playlist of any
        // age, while a LOAD intent without this extra falls back to one day.
        i.putExtra("com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    static Playlist getCurrentPlaylist()
    {
        // Set by LOAD and EXPAND on the worker thread and read by SAVE and EXPAND. Callers may
        // also set it here before sending EXPAND or SAVE.
        return Audio540003_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio540003_PlaylistManager.currentPlaylist = playlist;
    }


    // Service lifecycle
    // -----------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled; onCreate runs before both onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread while onHandleIntent may still be working, which is why the
        // fields it touches are volatile.
        if( intent != null )
        {
            final String action = intent.getAction();
            if
            (
                "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.CANCEL".equals(action)
            )
            {
                cancelled = true;
                if(playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // CANCEL intents are still queued by the superclass, but no branch of onHandleIntent
        // matches them, so they do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            if
            (
                "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.LOAD".equals(action)
            )
            {
                // LOADING is persisted at once, so isLoading reports true even before the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME"
                );
                // Default to 1 day
                final long maxAgeMillis = intent.getLongExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000
                );

                // A null or empty path is an error and skips the file access; the ERROR broadcast
                // then carries no file name, or an empty one.
                if( filePath != null && !"".equals(filePath) )
                {
                    final Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded during a
                    // cancel is dropped. A store that is still empty after loading is also
                    // reported as CANCELLED_LOADING.
                    if( cancelled || (playlistStore != null && playlistStore.isEmpty()) || (playlistExpander != null && playlistExpander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction
                            (
                                "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra
                            (
                                "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                                filePath
                            );
                            loadIntent.putExtra
                            (
                                "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else
                    {
                        // No playlist means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING,
                        // or LOADING if the store ended FAILED without throwing. That status name
                        // is sent so receivers can decide whether to rebuild.
                        Intent loadNotIntent = new Intent();
                        loadNotIntent.setAction
                        (
                            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadNotIntent.putExtra
                        (
                            "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.STATUS",
                            status.name()
                        );
                        loadNotIntent.putExtra
                        (
                            "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                            filePath
                        );
                        broadcastManager.sendBroadcast(loadNotIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            }
            else if
            (
                "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.EXPAND".equals(action)
            )
            {
                // EXPAND works on whatever playlist a LOAD or setCurrentPlaylist left; with none,
                // it fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist cPlaylist = getCurrentPlaylist();
                if( cPlaylist == null )
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                if( cPlaylist != null )
                {
                    playlistId = cPlaylist.id;
                }
                // The four resource ids default to 0. With id 0, getStringArray throws
                // Resources.NotFoundException, so senders must supply every one of them.
                final int filesResId = intent.getIntExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILES_RES_ID",
                    0
                );
                final int titlesResId = intent.getIntExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.TITLES_RES_ID",
                    0
                );
                final int descsResId = intent.getIntExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0
                );
                final int trackTypesResId = intent.getIntExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0
                );
                final String filePath = intent.getStringExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME"
                );
                // Saving needs the flag and a non-empty path. A missing path passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filePath) &&
                intent.getBooleanExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false
                );

                Playlist newPlaylist = null;
                // A CANCEL that came before this point stops expansion before any resources are
                // read. The same branch still runs the checks below, which end in ERROR_EXPANDING
                // because no playlist was built.
                if( cancelled )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cPlaylist.id);
                }
                else if( cPlaylist != null )
                {
                    final Resources resources = getResources();
                    if( resources != null )
                    {
                        // The expander is kept in a field so that CANCEL and onDestroy can cancel
                        // it while expand is running.
                        playlistExpander = new Playlist.PlaylistExpander
                        (
                            cPlaylist.id,
                            cPlaylist.name
                        );

                        if( playlistExpander != null )
                        {
                            final String[] itemFilePaths = resources.getStringArray(filesResId);
                            final String[] itemTitles = resources.getStringArray(titlesResId);
                            final String[] itemDescriptions = resources.getStringArray(descsResId);
                            final String[] itemTrackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps its id, name, author, category, description and
                            // artwork; only the items come from the resource arrays.
                            playlistExpander.author = cPlaylist.author;
                            playlistExpander.category = cPlaylist.category;
                            playlistExpander.description = cPlaylist.description;
                            playlistExpander.artwork = cPlaylist.artwork;

                            Playlist.PlaylistExpander expanded = playlistExpander.expand
                            (
                                itemFilePaths,
                                itemTitles,
                                itemDescriptions,
                                itemTrackTypes
                            );
                            newPlaylist = expanded.build();
                        }
                    }
                }
                // Cancellation is checked after expand returns and overrides a built playlist, so
                // a cancelled expansion is never published.
                if( playlistExpander != null && playlistExpander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if( newPlaylist != null )
                {
                    // EXPANDED is persisted before AudioService is told and before the broadcast.
                    // A save that follows then moves the status on to SAVING and SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if( cPlaylist != null )
                        AudioService.onPlaylistExpanded(newPlaylist);

                    if( newPlaylist != null )
                    {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction
                        (
                            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        );
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a later SAVE or EXPAND uses it.
                        currentPlaylist = newPlaylist;
                        expandIntent.putExtra
                        (
                            "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id
                        );
                        broadcastManager.sendBroadcast(expandIntent);
                    }

                    if( save )
                        savePlaylist(newPlaylist, filePath);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if
            (
                "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.action.SAVE".equals(action)
            )
            {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
                // there is none.
                final Playlist playlist = Audio540003_PlaylistManager.currentPlaylist;
                final String filePath = intent.getStringExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME"
                );
                savePlaylist(playlist, filePath);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // While the service status is SAVING, the store state is left as it is, so an unfinished
        // write is not marked CANCELLED. Otherwise a store still LOADING or SAVING is cancelled.
        if( status != PlaylistStatus.SAVING )
            if( playlistStore != null && ( playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.LOADING ||
                ( playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.SAVING) ) )
                playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        if
        (
            playlistExpander != null &&
            (
                playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
            )
        )
            playlistExpander.cancel();
        super.onDestroy();
    }


    // Private methods
    // -----------------------------------------------------------------------------------------

    private Playlist loadPlaylist(final String filePath, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // The new store goes into the field before load, so CANCEL and onDestroy can reach this
        // load while it runs.
        playlistStore = new Playlist.PlaylistStore();
        if( playlistStore != null )
        {
            try
            {
                // now is taken before reading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filePath);
                if( !playlistStore.isEmpty() && !(playlistStore.state ==
                    Playlist.PlaylistStore.PlaylistStoreState.FAILED) )
                {
                    // Example with the default 86400000: a file saved two days ago is 172800000
                    // old, which is over the limit, so it is STALE. A saved time in the future
                    // gives a negative age and is STALE too. No playlist is returned in either
                    // case.
                    long ageMillis = now - playlistStore.savedTimeMillis;
                    if
                    (
                        maxAgeMillis > 0 &&
                        ( ageMillis < 0 || ageMillis > maxAgeMillis )
                    )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch( final FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( final IOException e )
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filePath)
    {
        // Invalid input is reported through status and broadcast rather than thrown, and no store
        // or file is created.
        if
        (
            playlist == null ||
            filePath  == null ||
            "".equals(filePath)
        )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The store replaces the field so that onDestroy can see it in the SAVING state.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if( playlistStore == null )
            return;
        try
        {
            // The local copy keeps this write tied to its own store even if the field is replaced
            // by another call.
            final Playlist.PlaylistStore store = this.playlistStore;
            store.state = Playlist.PlaylistStore.PlaylistStoreState.SAVING;
            boolean success = false;
            DataOutputStream out = null;
            try
            {
                // openFileOutput writes to the app's private files directory, so filePath must be
                // a plain file name. MODE_PRIVATE overwrites any older file with that name.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filePath, MODE_PRIVATE)));
                store.write(out);
                store.state = Playlist.PlaylistStore.PlaylistStoreState.SAVED;
                success = true;
            }
            catch( final IOException e )
            {
                // FAILED is recorded before the rethrow; the outer catch then sets ERROR_SAVING
                // and broadcasts the error.
                store.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
                throw e;
            }
            finally
            {
                // Flush and close run even after a write error, and close even after a failed
                // flush. An exception they throw also reaches the outer catch.
                if( out != null )
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }

            // success is reached only when write, flush and close all finished; an exception from
            // any of them jumps to the outer catch instead.
            if( success )
            {
                setStatus(PlaylistStatus.SAVED);

                final Intent saveIntent = new Intent();
                saveIntent.setAction
                (
                    "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra
                (
                    "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                    filePath
                );
                broadcastManager.sendBroadcast(saveIntent);
            }
        }
        catch( final IOException e )
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    private void setStatus(final PlaylistStatus status)
    {
        // The field is updated before preferences, so broadcastError and the NOT_LOADED broadcast
        // read the new value. commit is synchronous, so getStatus sees it as soon as this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences
        (
            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager",
            MODE_PRIVATE
        );
        if( sp != null )
        {
            SharedPreferences.Editor spe = sp.edit();
            if( spe != null )
            {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(final String filePath, final String playlistId)
    {
        // Every error carries the current status name; the file name and playlist id are added
        // only when not null.
        Intent errorIntent = new Intent();
        errorIntent.setAction
        (
            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.ERROR"
        );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra
        (
            "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.STATUS",
            status.name()
        );
        if( filePath != null )
            errorIntent.putExtra
            (
                "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.FILENAME",
                filePath
            );
        if( playlistId != null )
            errorIntent.putExtra
            (
                "com.belnorio.boukhater.coran.quran.alagate.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        broadcastManager.sendBroadcast(errorIntent);
    }


    // Private properties
    // -----------------------------------------------------------------------------------------

    private LocalBroadcastManager broadcastManager;

    /**
     * cancelled is written by onStartCommand on the main thread and read on the worker thread, so
     * it is volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and can be reached through the static
     * getter and setter without a running service.
     */
    private static Playlist currentPlaylist;
}
