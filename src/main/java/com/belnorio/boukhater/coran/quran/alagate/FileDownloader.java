package com.belnorio.boukhater.coran.quran.alagate;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The file is written to
 * TO_PATH + ".part" and moved to TO_PATH when complete. The CANCEL action is handled at once, for a
 * queued or a running download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    /**
     * Requests started and not yet taken up by the worker thread, in order.
     */
    private final ConcurrentLinkedQueue<Intent> queued = new ConcurrentLinkedQueue<>();
    /**
     * The request the worker thread is downloading, if any.
     */
    private volatile Intent running;
    /**
     * The running request once a CANCEL matched it.
     */
    private volatile Intent cancelled;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the calling thread, because queued intents run one at a time and
     * it would wait behind the running download. It is still passed on (and does nothing when its
     * turn comes), so the service stops itself only after the last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if("com.belnorio.boukhater.coran.quran.alagate.FileDownloader.action.CANCEL".equals(intent.getAction()))
                cancel(intent.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI"),
                        intent.getLongExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TIMESTAMP", Long.MAX_VALUE));
            else
                queued.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels the requests for the link made no later than the cancel's timestamp: a queued one is
     * dropped and reported CANCELLED now, the running one stops at its next read.
     */
    private void cancel(String uri, long timestamp)
    {
        if(uri == null)
            return;
        // The concurrent queue can be changed while it is iterated, without a
        // ConcurrentModificationException.
        for(Intent request : queued)
        {
            // remove succeeds for only one caller. If the worker thread took the request first,
            // this does nothing and the running check below catches it, so CANCELLED is sent once.
            if(matches(request, uri, timestamp) && queued.remove(request))
                broadcastManager.sendBroadcast(result(
                        "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.CANCELLED", request));
        }
        Intent request = running;
        if(request != null && matches(request, uri, timestamp))
            cancelled = request;
    }

    private static boolean matches(Intent request, String uri, long timestamp)
    {
        return uri.equals(request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI"))
                && request.getLongExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TIMESTAMP", 0) <= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if(request == null || "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.action.CANCEL".equals(request.getAction()))
            return;
        // running is set before the request leaves the queue, so a cancel always finds it in one
        // of the two. A request no longer queued was cancelled and reported already.
        running = request;
        if(!queued.remove(request))
        {
            running = null;
            return;
        }
        try
        {
            download(request);
        }
        finally
        {
            running = null;
            // Both are cleared after each request, so a cancel of this one does not affect the
            // next.
            cancelled = null;
        }
    }

    private void download(Intent request)
    {
        String from = request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI");
        String to = request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH");
        // A missing or empty link or path is reported as an ERROR without any network access.
        if(from == null || from.length() <= 0 || to == null || to.length() <= 0)
        {
            broadcastError(request, getString(R.string.download_error_request));
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, a file already at TO_PATH (only complete downloads get there) is the
        // download.
        if(target.exists() && !request.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.OVERWRITE", false))
        {
            broadcastManager.sendBroadcast(result(
                    "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADED", request));
            return;
        }
        broadcastManager.sendBroadcast(result(
                "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADING", request));
        File part = new File(to + ".part");
        String error = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(from).openConnection();
            // Connecting and each read wait at most 30 s; a timeout is an IOException and is
            // reported as an error.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ACCEPT_HEADER");
            if(accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only 2xx responses are accepted. A redirect the connection did not follow is
            // reported as an error.
            if(code < 200 || code > 299)
                error = getString(R.string.download_error_http, code);
            else if(isUnacceptable(type, request.getStringArrayListExtra("com.belnorio.boukhater.coran.quran.alagate.extra.UNACCEPTABLE_MIME_TYPES")))
                error = getString(R.string.download_error_type, type);
            else if(cancelled != request)
                copy(request, connection, part);
        }
        catch(IOException e)
        {
            // A null exception message appears as "null".
            error = getString(R.string.download_error, from, String.valueOf(e.getMessage()));
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
        // A cancel wins over everything else, even a copy that read to the end. The partial file
        // is removed in every outcome except success.
        if(cancelled == request)
        {
            part.delete();
            broadcastManager.sendBroadcast(result(
                    "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.CANCELLED", request));
        }
        else if(error != null)
        {
            part.delete();
            broadcastError(request, error);
        }
        else if(!part.renameTo(target))
        {
            part.delete();
            broadcastError(request, getString(R.string.unable_to_save_file, to));
        }
        else
            broadcastManager.sendBroadcast(result(
                    "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.DOWNLOADED", request));
    }

    /**
     * Copies the response body to the file, broadcasting PROGRESS about every percent (every 64 KiB
     * when the length is unknown). Stops early when the request is cancelled.
     */
    private void copy(Intent request, HttpURLConnection connection, File part) throws IOException
    {
        long total = connection.getContentLength();
        // For 5,000,000 bytes a report is due about every 50,000 bytes. For 400,000 bytes the step
        // is the 8192-byte minimum. An unknown length (-1) gives 65,536.
        long step = (total > 0) ? Math.max(total / 100, 8192) : 65536;
        long done = 0;
        // Starting at 0 makes the first read report at once.
        long nextReport = 0;
        File directory = part.getParentFile();
        if(directory != null)
            directory.mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // Cancellation is checked before each read, so a cancelled copy stops within one 8 KiB
            // buffer.
            while(cancelled != request && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                done += count;
                if(done >= nextReport)
                {
                    nextReport = done + step;
                    broadcastManager.sendBroadcast(result(
                            "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.PROGRESS", request)
                            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.PROGRESS_BYTES", done)
                            .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TOTAL_BYTES", total));
                }
            }
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    /**
     * True when the media type of the Content-Type (without parameters) is one of the list's.
     */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable)
    {
        // A missing Content-Type or list accepts the response.
        if(contentType == null || unacceptable == null)
            return false;
        // "audio/mpeg; charset=x" gives "audio/mpeg", compared ignoring case.
        String mediaType = contentType.split(";")[0].trim();
        for(String type : unacceptable)
        {
            if(mediaType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    private void broadcastError(Intent request, String message)
    {
        broadcastManager.sendBroadcast(result(
                "com.belnorio.boukhater.coran.quran.alagate.FileDownloader.broadcast.ERROR", request)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.ERROR_MESSAGE", message));
    }

    /**
     * A broadcast of the action carrying back the request's link, path, cache file and autoplay
     * extras.
     */
    private static Intent result(String action, Intent request)
    {
        // Every result carries the request's extras back, so receivers can tell which request it
        // belongs to.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI",
                        request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.FROM_URI"))
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH",
                        request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.TO_PATH"))
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME",
                        request.getStringExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUDIO_CACHE_FILENAME"))
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY",
                        request.getBooleanExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY", false))
                .putExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT",
                        (Parcelable)request.getParcelableExtra("com.belnorio.boukhater.coran.quran.alagate.extra.AUTOPLAY_INTENT"));
    }
}
