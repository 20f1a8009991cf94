package com.belnorio.boukhater.coran.quran.alagate;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks in the background: assets from the playlist's folder, remote files and
 * live streams from their URLs. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and
 * bound by the audio screen, which follows it through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * How many times a failed stream is tried again before the error is reported.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * With MAX_RETRIES at 3, a remote track gets at most 4 attempts, 1 s apart.
     */
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /**
     * The running instance, for the playlist manager's callbacks; set and cleared on the main
     * thread.
     */
    private static AudioService runningService;

    /**
     * Retries made for the current track; a new track starts again from 0.
     */
    public int retryCount;

    /**
     * Posts to the main looper, where the MediaPlayer callbacks and the service's own calls also
     * run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retry = new Runnable()
    {
        @Override
        public void run()
        {
            prepareCurrentItem();
        }
    };
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track given to the player, null while stopped.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean autoPlay;
    private int playerType;
    /**
     * A play that waits for the playlist manager to load its playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The last created instance wins; onDestroy clears it only if it is still this one.
        runningService = this;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent or one without an action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if( action == null )
            return START_NOT_STICKY;
        // A missing extra keeps the previous player type, so it lasts across commands that leave
        // it out.
        playerType = intent.getIntExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", playerType);
        if( getPlayAction().equals(action) )
            onPlay(intent);
        else if( getPauseAction().equals(action) )
            pause();
        else if( getStopAction().equals(action) )
            stop();
        else if( getPreviousAction().equals(action) )
        {
            if( playlist == null )
                sendError(getString(R.string.error_no_playlist));
            else
                startTrack(playlist.previous());
        }
        else if( getNextAction().equals(action) )
        {
            if( playlist == null )
                sendError(getString(R.string.error_no_playlist));
            else
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Drops a pending retry so it cannot prepare a player after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if( state != PlaybackState.Stopped )
            halt();
        if( runningService == this )
            runningService = null;
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.belnorio.boukhater.coran.quran.alagate.audio.action.NEXT";
    }

    /**
     * The playlist manager loaded a playlist (called on its worker thread).
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        takeOnMainThread(playlist);
    }

    /**
     * The playlist manager expanded a playlist (called on its worker thread).
     */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist playlist)
    {
        // Posted so runningService is read and the playlist taken on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if( runningService != null && playlist != null )
                    runningService.takePlaylist(playlist);
            }
        });
    }

    /**
     * Starts the play that waited for this playlist, or takes a new copy of the playlist that
     * plays, keeping its track.
     */
    private void takePlaylist(final Playlist loaded)
    {
        // Only a play that waits for this exact playlist id starts it. Any other loaded playlist
        // just replaces a copy of the one held.
        if( pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) )
        {
            int index = pendingTrackIndex;
            final AudioItem item = loaded.getItem(index);
            // The title finds the track again if the list changed since the play was asked for.
            if( pendingTitle != null && (item == null || !pendingTitle.equals(item.title)) )
                for( int i = 0; i < loaded.size(); i++ )
                    if( pendingTitle.equals(loaded.getItem(i).title) )
                        index = i;
            // The pending play is cleared before setPlaylist and play run, so a second load of the
            // same id does not start it again.
            pendingPlaylistId = null;
            pendingTitle = null;
            setPlaylist(loaded);
            play(index);
        }
        else if( loaded.isSame(playlist) )
            setPlaylist(loaded);
    }

    /**
     * PLAY: the track at TRACK_INDEX (the playlist's current one by default). A play for a
     * playlist this service does not hold asks the playlist manager to load it and waits.
     */
    private void onPlay(final Intent intent)
    {
        final int index = intent.getIntExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : -1);
        final String playlistId = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYLIST_ID");
        if( playlistId == null || (playlist != null && playlistId.equals(playlist.id)) )
        {
            play(index);
            return;
        }
        final PendingIntent loadIntent = intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYLIST_LOAD_INTENT");
        if( loadIntent == null )
        {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TITLE");
        try
        {
            loadIntent.send();
        }
        catch( final PendingIntent.CanceledException e )
        {
            // Clearing the id keeps a later load of that playlist from starting this failed play.
            pendingPlaylistId = null;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Resumes the track at index when it is the paused one, leaves it when it already plays, and
     * otherwise starts it.
     */
    private void play(final int index)
    {
        if( playlist == null || !playlist.isValidIndex(index) )
        {
            sendError(getString(playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item));
            return;
        }
        // The index becomes current even when the same track already plays.
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // equals compares every field, so a copy of the playing track counts as the same. While
        // Preparing, the same track is left to finish preparing.
        if( state != PlaybackState.Stopped && item.equals(currentItem) )
        {
            if( state == PlaybackState.Paused )
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Starts the playlist's track at index from its beginning; -1 stops.
     */
    private void startTrack(final int index)
    {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Covers the -1 that previous and next give at the end of the list: playback stops.
        if( item == null )
        {
            stop();
            return;
        }
        // Each new track starts with a full set of retries.
        retryCount = 0;
        currentItem = item;
        broadcast(new Intent("com.belnorio.boukhater.coran.quran.alagate.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.belnorio.boukhater.coran.quran.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        prepareCurrentItem();
    }

    private void prepareCurrentItem()
    {
        // Also runs for retries. Releasing first means no two players exist at once, and it resets
        // streaming.
        releasePlayer();
        setState(PlaybackState.Preparing);
        final AudioItem item = currentItem;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if( item.isRemote() )
            {
                final String cachedPath = getCachedPath(item);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            else
            {
                final String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
                // Folder "a" or "a/" with uri "x.mp3" gives "a/x.mp3". An empty folder gives
                // "x.mp3".
                final String path = folder.length() == 0 ? item.uri
                    : folder.endsWith("/") ? folder + item.uri : folder + "/" + item.uri;
                // openFd throws for an asset stored compressed, and the track then fails like any
                // other error.
                final AssetFileDescriptor fd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    closeDescriptor(fd);
                }
            }
            player.prepareAsync();
        }
        catch( final IOException | IllegalArgumentException | IllegalStateException e )
        {
            // A failure to set up counts like a playback error: a retry for a remote track, an
            // error for an asset.
            onFailure();
        }
    }

    /**
     * The player keeps its own copy of the descriptor, so a close that fails loses nothing. Under
     * Robolectric on Java 9+ a close fails unless the JVM opens java.base/java.io to it.
     */
    private static void closeDescriptor(final AssetFileDescriptor fd)
    {
        try
        {
            fd.close();
        }
        catch( final IOException | RuntimeException e )
        {
            // Nothing to do: the descriptor is closed when it is collected.
        }
    }

    /**
     * The local file of a remote track that the download cache holds downloaded, or null when the
     * track is streamed.
     */
    private String getCachedPath(final AudioItem item)
    {
        return AudioCacheMap.getDownloadedPath(item.uri);
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        // Callbacks from a player that has since been replaced are ignored.
        if( mp != player )
            return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track's end moves on as the playlist's repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        if( mp != player )
            return;
        startTrack(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        if( mp == player )
            onFailure();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A remote track is tried again a few times; then, or for an asset, the error is reported.
     */
    private void onFailure()
    {
        releasePlayer();
        if( currentItem.isRemote() && retryCount < MAX_RETRIES )
        {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        // The title is read before stop, which clears currentItem.
        final String title = currentItem.title;
        stop();
        sendError(getString(R.string.error_unable_to_play_track, title));
    }

    private void pause()
    {
        // Pausing only works while Playing. A pause during Preparing is ignored.
        if( state != PlaybackState.Playing )
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    /**
     * Stops playing and lets the service end once nothing is bound to it.
     */
    private void stop()
    {
        halt();
        stopSelf();
    }

    private void halt()
    {
        // A pending retry would otherwise prepare the track again after a stop.
        handler.removeCallbacks(retry);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if( player != null )
        {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(final PlaybackState newState)
    {
        state = newState;
        // The playlist's state mirrors the service's, so readers of the playlist see the same
        // state.
        if( playlist != null )
            playlist.state = newState;
        broadcast(new Intent("com.belnorio.boukhater.coran.quran.alagate.broadcast.STATE_CHANGED")
            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.STATE", newState.name())
            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PLAYER_TYPE", playerType));
    }

    private void sendError(final String message)
    {
        broadcast(new Intent("com.belnorio.boukhater.coran.quran.alagate.broadcast.ERROR")
            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(final Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether a track is loaded and ready: playing or paused.
     */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Whether the current track comes from the network rather than an asset or a downloaded file.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * @return the position in milliseconds, -1 when no track is prepared
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in milliseconds, -1 when unknown (no track prepared, or a live stream)
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(final int position)
    {
        if( !isPrepared() )
            return;
        player.seekTo(position);
        broadcast(new Intent("com.belnorio.boukhater.coran.quran.alagate.broadcast.POSITION_CHANGED")
            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.SEEK_POSITION", position));
    }

    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes a playlist. A copy of the playing playlist keeps the playing track current; another
     * playlist stops what plays and, with auto play, starts its current (or first) track.
     */
    public void setPlaylist(final Playlist newPlaylist)
    {
        final boolean same = newPlaylist != null && newPlaylist.isSame(playlist);
        if( same && newPlaylist != playlist && currentItem != null )
        {
            // The playing track is matched by equals first, then by uri ignoring case. In both
            // searches the last match wins.
            int index = newPlaylist.items.indexOf(currentItem);
            if( index == -1 )
                for( int i = 0; i < newPlaylist.size(); i++ )
                    if( currentItem.uri.equalsIgnoreCase(newPlaylist.getUri(i)) )
                        index = i;
            if( index != -1 )
                newPlaylist.setCurrentIndex(index);
        }
        // Only a different playlist stops what plays. A copy of the same playlist keeps it going.
        if( !same && state != PlaybackState.Stopped )
            halt();
        playlist = newPlaylist;
        if( playlist == null )
            return;
        // A newly taken playlist gets the service's current state.
        playlist.state = state;
        if( autoPlay && state == PlaybackState.Stopped && playlist.size() > 0 )
            startTrack(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        if( playlist != null )
            playlist.repeatMode = mode;
    }

    /**
     * Whether setPlaylist starts the playlist it is given.
     */
    public void setAutoPlay(final boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }
}
