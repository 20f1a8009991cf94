/*
 * Sets a track's audio as the ringtone, notification or alarm sound. onHandleIntent reads the
 * track, folder and type extras, checks them, opens the track's audio from assets, the download
 * cache or HTTP, and copies it into the public folder for the type under the track's own file
 * name. addToMediaStore then updates or inserts the copy's row, and the row's uri becomes the
 * system default for the type. Every failure ends in one ERROR broadcast with a localized message;
 * success sends RINGTONE_SET.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio into the public
 * Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore and makes it the
 * default for the type. Broadcasts RINGTONE_SET when done, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        // IntentService runs onHandleIntent on one worker thread, one intent at a time, so the
        // blocking file and network work below is allowed there.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent carries nothing to set, so it is dropped without any broadcast.
        if( intent == null )
            return;
        final AudioItem item = intent.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.AUDIO_FOLDER");
        // The default 0 is none of the three types, so a missing type makes getDirectoryType
        // return null and ends in the invalid-request error.
        final int type = intent.getIntExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.RINGTONE_TYPE", 0);
        final String directoryType = getDirectoryType(type);
        final String fileName = item != null ? getFileName(item.uri) : "";
        // A null item gives an empty file name, so past this check item is never null and
        // item.title below is safe to read.
        if( directoryType == null || fileName.length() <= 0 )
        {
            broadcastError(getString(R.string.error_invalid_sound_request));
            return;
        }
        // A track titled "" whose uri is "audio/a.mp3" is stored and reported as "a.mp3".
        final String title = item.title != null && item.title.length() > 0 ? item.title : fileName;

        final File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The copy keeps the track's file name, so setting the same track again overwrites the
        // same file and finds its existing MediaStore row.
        final File file = new File(directory, fileName);
        final InputStream in;
        try
        {
            in = openTrack(item, folder);
        }
        catch( final IOException e )
        {
            // Reached for a missing asset, a non-200 HTTP answer, or an item that is neither an
            // asset, cached nor remote.
            broadcastError(getString(R.string.unable_to_read_track, title));
            return;
        }
        try
        {
            // copy closes the input stream itself, even when it fails.
            copy(in, directory, file);
            final Uri uri = addToMediaStore(file, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The manager silently ignores a uri it cannot read, so the setting is read back.
            if( !uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)) )
                throw new IOException("The default was not set to " + uri);
        }
        catch( final IOException | RuntimeException e )
        {
            // The type here has already passed getDirectoryType, so getTypeLabel sees only the
            // three valid types.
            broadcastError(getString(R.string.unable_to_set_sound, title, getString(getTypeLabel(type))));
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.RINGTONE_SET")
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The public folder for RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4); null for any other type.
     */
    private static String getDirectoryType(final int type)
    {
        // For example, TYPE_ALARM (4) selects the Alarms folder, while 7, a combined mask, returns
        // null.
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Any type other than ringtone or notification gets the alarm label.
     */
    private static int getTypeLabel(final int type)
    {
        if( type == RingtoneManager.TYPE_RINGTONE )
            return R.string.ringtone;
        return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound;
    }

    /**
     * The last segment of the uri's path: "audio/a.mp3" and "http://host/a.mp3?x=1#t=5" give "a.mp3".
     */
    private static String getFileName(final String uri)
    {
        if( uri == null )
            return "";
        String path = AudioItem.stripFragment(uri);
        // The query is cut before searching for the last slash, so "a.mp3?next=b/c" gives "a.mp3"
        // rather than "c".
        final int query = path.indexOf('?');
        if( query >= 0 )
            path = path.substring(0, query);
        // With no slash, lastIndexOf gives -1 and the whole path is kept; a path ending in "/"
        // gives "", which onHandleIntent rejects.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The track's audio: the asset (folder plus uri), else the downloaded copy in the cache, else
     * the remote file over HTTP.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException
    {
        if( item.isAsset() )
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // A downloaded copy is read before the network is tried, so a cached remote track needs no
        // connection.
        final String cachedPath = getCachedPath(item);
        if( cachedPath != null )
            return new FileInputStream(cachedPath);
        if( !item.isRemote() )
            throw new IOException("Not an asset nor a remote file: " + item.uri);
        final HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // Both waits are limited to 15 s, so a dead server fails the request instead of blocking
        // the worker.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        final int code = connection.getResponseCode();
        if( code != HttpURLConnection.HTTP_OK )
        {
            // On an error status the connection is released here, since no stream is handed to the
            // caller.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * The path of the track's downloaded copy in the app's download cache, or null.
     */
    private String getCachedPath(final AudioItem item)
    {
        return AudioCacheMap.getDownloadedPath(item.uri);
    }

    /**
     * Copies the stream into the file and closes it. A partly written file is deleted.
     */
    private static void copy(final InputStream in, final File directory, final File file) throws IOException
    {
        try
        {
            // isDirectory is checked first because mkdirs returns false when the folder already
            // exists.
            if( !directory.isDirectory() && !directory.mkdirs() )
                throw new IOException("Unable to create " + directory);
            try( OutputStream out = new FileOutputStream(file) )
            {
                final byte[] buffer = new byte[8192];
                int count;
                while( (count = in.read(buffer)) > 0 )
                    out.write(buffer, 0, count);
            }
            catch( final IOException e )
            {
                // The partial file is removed so a broken copy is never left in the public folder.
                file.delete();
                throw e;
            }
        }
        finally
        {
            // The input is closed even when the folder cannot be made and nothing was written.
            in.close();
        }
    }

    /**
     * Updates the file's MediaStore row, or inserts one, flagged for the type; returns its uri.
     */
    private Uri addToMediaStore(final File file, final String title, final int type) throws IOException
    {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        final String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag of the requested type is true; the other two are written false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        final ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // The row is looked up by its file path, which is how a repeated request for the same file
        // finds its earlier row.
        final Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if( cursor != null )
        {
            try
            {
                if( cursor.moveToFirst() )
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            finally
            {
                cursor.close();
            }
        }
        // Updating the found row keeps one MediaStore entry per file instead of adding a duplicate
        // on each request.
        if( uri != null )
            resolver.update(uri, values, null, null);
        else
            uri = resolver.insert(contentUri, values);
        // Both insert and getContentUriForPath-based queries can fail without throwing, so a null
        // uri is turned into an IOException here.
        if( uri == null )
            throw new IOException("Unable to add " + path + " to the MediaStore");
        return uri;
    }

    private void broadcastError(final String message)
    {
        // Receivers read the localized message from the ERROR_MESSAGE extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.SetRingtoneService.ERROR_MESSAGE", message));
    }
}
