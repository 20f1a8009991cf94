/*
 * Checks that SetRingtoneService copies a track into the public folder for a ringtone type,
 * records it through the media provider and makes it the default for that type, or broadcasts an
 * error. Each case goes through set, which runs the service on the test thread and drains the main
 * looper so the local broadcast reaches the receiver registered in setUp. assertSet then checks
 * the copied bytes, the media row's columns and the default ringtone URI, which must end in that
 * row's 1-based position.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix for the service's action and extra names, so each full name here is P followed by the
     * short name.
     */
    private static final String P = "com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The tests read its rows list and updates counter; each test instance builds its own, so
     * every test starts with no rows.
     */
    private final AppHost.MediaProvider media = new AppHost().media;

    @Before
    public void setUp()
    {
        // One receiver takes both outcome actions. The default category is added because an intent
        // matches only if the filter holds every category the intent carries.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /** Starts the service as Audio540003.setAsSound does and returns its one broadcast. */
    private Intent set(String uri, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("Tone", "", uri, AudioItem.TrackType.FILE))
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type);
        // Cleared first so the size check below counts only the broadcast from this call.
        broadcasts.clear();
        // onHandleIntent is called directly, so the service's work finishes on the test thread
        // before the next line.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the broadcast reaches the
        // receiver only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** Checks the file in the type's folder, its MediaStore row and the default for the type. */
    private void assertSet(Intent result, int type, String folder, String name, byte[] audio, int row) throws Exception
    {
        assertEquals(P + "RINGTONE_SET", result.getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // row is 1-based: the first row recorded is row 1 and sits at index 0.
        ContentValues values = media.rows.get(row - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(type == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == 4, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The default must point at the content URI for the file's path with the row number as its
        // id; for the alarm pass, row 3 gives a URI ending in /3.
        Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), row);
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, type));
    }

    @Test
    public void setsEachTypeFromAnAsset() throws Exception
    {
        byte[] audio;
        try (InputStream in = context.getAssets().open("audio/al_fatiha.wav")) { audio = in.readAllBytes(); }
        // 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types. The folders are
        // matched to them by index, and pass i must produce row i + 1.
        int[] types = {1, 2, 4};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++)
            assertSet(set("audio/al_fatiha.wav", types[i]), types[i], folders[i], "al_fatiha.wav", audio, i + 1);
        // The MIME type comes out of the .wav file name.
        assertEquals("audio/x-wav", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // Setting the same file again updates its row instead of adding one.
        assertSet(set("audio/al_fatiha.wav", 1), 1, Environment.DIRECTORY_RINGTONES, "al_fatiha.wav", audio, 1);
        // Still three rows: the second ringtone pass touched row 1 through a single update.
        assertEquals(3, media.rows.size());
        assertEquals(1, media.updates);
    }

    @Test
    public void setsARemoteTrackFetchedOverHttp() throws Exception
    {
        byte[] audio = "remote audio bytes".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/", exchange ->
        {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try
        {
            // The query and fragment must not reach the file name: assertSet expects bell.mp3.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.mp3?v=2#t=1";
            assertSet(set(uri, 2), 2, Environment.DIRECTORY_NOTIFICATIONS, "bell.mp3", audio, 1);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void anUnreadableTrackEndsInError()
    {
        // No asset exists at this path, so the read fails before anything is written.
        Intent result = set("audio/missing.wav", 4);
        assertEquals(P + "ERROR", result.getAction());
        assertEquals("Unable to read Tone.", result.getStringExtra(P + "ERROR_MESSAGE"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        // No alarm default was set, and none is left behind by the failed attempt.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, 4));
        assertEquals(0, media.rows.size());
    }
}
