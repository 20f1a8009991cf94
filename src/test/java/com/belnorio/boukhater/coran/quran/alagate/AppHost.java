package com.belnorio.boukhater.coran.quran.alagate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app's services, which Robolectric only records: each started
 * intent of the app's own services is run by one instance per class, as Android does, and for the
 * screen the services it binds are created and handed to bindService. The device's media store is
 * there too, which Robolectric does not have.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under the "media" authority that MediaStore uris use, so the service's resolver
     * calls reach this provider.
     */
    final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    /** Started intents that the host does not run (other apps, or classes the test runs itself). */
    final List<Intent> others = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> notRun;
    private int startId;

    /** The device's media store, a plain stand-in: rows by id (1-based), answering a DATA=? query. */
    public static class MediaProvider extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<>();
        int updates;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Only the first argument is matched against DATA; the uri, projection, selection and
            // order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < rows.size(); i++)
                if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA)))
                    cursor.addRow(new Object[]{i + 1});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // rows.size() just after the add is the new row's 1-based id.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            // The id maps back to the list index, and the row is replaced whole.
            rows.set((int)ContentUris.parseId(uri) - 1, values);
            // Lets a test tell an update of an existing row from an insert.
            updates++;
            return 1;
        }

        @Override
        public String getType(Uri uri)
        {
            // Answers with the MIME_TYPE stored with the row.
            return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    AppHost(Class<?>... notRun)
    {
        this.notRun = Arrays.asList(notRun);
    }

    /** Hands the screen's bound player and cache to bindService; every data source plays a minute. */
    AppHost bindScreen()
    {
        // MediaInfo(60000, 0): every source lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The player is bound with its START or PLAY intents, the cache with a plain one
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            get(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(new Intent()));
        return this;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> type)
    {
        // A service that stopped itself is gone; the next start makes a new one
        destroyStopped();
        ServiceController<? extends Service> controller = running.get(type.getName());
        // One instance per class name, kept until destroyStopped removes it, as Android keeps a
        // started service.
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (S)controller.get();
    }

    /** Destroys each service that stopped itself with its last start id, as Android does; bound ones stay. */
    private void destroyStopped()
    {
        running.entrySet().removeIf(entry ->
        {
            ShadowService service = shadowOf(entry.getValue().get());
            // As with stopSelf(int) on Android, a stop counts only with the last start id given to
            // that class. The player and cache stay because the screen binds them.
            boolean stopped = service.isStoppedBySelf()
                && Integer.valueOf(service.getStopSelfId()).equals(lastStartIds.get(entry.getKey()))
                && !entry.getKey().equals(AudioService.class.getName())
                && !entry.getKey().equals(AudioCacheService.class.getName());
            if (stopped)
                entry.getValue().destroy();
            return stopped;
        });
    }

    /** Whether a service of the type is there: created, and not destroyed since. */
    boolean isRunning(Class<? extends Service> type)
    {
        return running.containsKey(type.getName());
    }

    /** Hands the screen a playlist of these tracks, as its playlist manager does once it has one. */
    Playlist loadPlaylist(String name, String[] files, String[] titles, String[] descriptions, String[] types)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio540003/playlist_981713_838317_540003", name);
        expander.setTracks(files, titles, descriptions, types);
        Playlist playlist = expander.build();
        // Set before the broadcast, so receivers find the playlist when they handle it.
        Audio540003_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
            "com.belnorio.boukhater.coran.quran.alagate.Audio540003.PlaylistManager.broadcast.PLAYLIST_LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT));
        return playlist;
    }

    /** Runs the started services and the main looper until done holds; fails after 10 s. */
    @SuppressWarnings("unchecked")
    void runUntil(BooleanSupplier done) throws Exception
    {
        // 500 rounds with a 20 ms sleep is about 10 s, plus the time the work takes.
        for (int i = 0; i < 500; i++)
        {
            Intent intent;
            // Drains every started intent, including those started by services run in this same
            // round.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bind as a start too: the cache's bind is the intent without an action
                if (intent.getAction() == null && type == AudioCacheService.class)
                    continue;
                if (!intent.getComponent().getPackageName().equals(app.getPackageName()) || notRun.contains(type))
                    others.add(intent);
                else
                {
                    get((Class<Service>)type).onStartCommand(intent, 0, ++startId);
                    lastStartIds.put(type.getName(), startId);
                }
            }
            // Runs posted main-thread work, including the handling of local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // After idle, so a stopSelf made while handling posted work is counted in this round.
            destroyStopped();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("The app did not get there in time");
    }

    /** Ends the services, and the app's static state with them, as the end of its process would. */
    void stop()
    {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Clearing the registered caches and the current playlist resets static state, so the next
        // test does not see this one's.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio540003_cache.dat", null);
        Audio540003_PlaylistManager.setCurrentPlaylist(null);
    }
}
