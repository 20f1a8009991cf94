package com.belnorio.boukhater.coran.quran.alagate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, {@code 7.html} at the stream URL's
 * host and port, whose text is
 * {@code currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
 * Executed with the stream's URL. The {@link TrackInfoListener} always gets the parsed figures, or
 * {@link ServerInfo#empty()} when the page cannot be had; an optional {@link DownloadListener} is
 * told, on the main thread and before it, how the page download went.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String>
{
    /** The status page could not be fetched (bad URL, connection or HTTP error). */
    public static final int ERROR_FETCH = -1;
    /** The task was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** The page came but does not hold the seven status fields. */
    public static final int ERROR_PARSE = -3;

    /**
     * Used for both the connect and the read timeout, so a page can take up to 15 seconds for
     * each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Told how a status page download went. */
    public interface DownloadListener
    {
        void onComplete(DownloadResult result);

        /**
         * @param html      the stream URL the task was executed with
         * @param errorcode {@link #ERROR_FETCH}, {@link #ERROR_CANCELLED} or {@link #ERROR_PARSE}
         */
        void onFailure(String html, int errorcode);

        /** A downloaded and parsed status page. */
        final class DownloadResult
        {
            /** The stream URL the task was executed with. */
            public final String url;
            /** The status page's address. */
            public final String pageUrl;
            /** The page as received. */
            public final String body;
            public final ServerInfo serverInfo;

            DownloadResult(String url, String pageUrl, String body, ServerInfo serverInfo)
            {
                this.url = url;
                this.pageUrl = pageUrl;
                this.body = body;
                this.serverInfo = serverInfo;
            }
        }
    }

    private final DownloadListener downloadListener;
    // Written in the background, read on the main thread after it
    private String url;
    private DownloadListener.DownloadResult result;
    private int errorcode;

    public HtmlTrackInfoTask(TrackInfoListener listener)
    {
        this(listener, null);
    }

    public HtmlTrackInfoTask(TrackInfoListener listener, DownloadListener downloadListener)
    {
        super(listener);
        this.downloadListener = downloadListener;
    }

    @Override
    protected ServerInfo doInBackground(String... urls)
    {
        // Null when the task runs without an argument; that null is also what onFailure reports.
        url = urls != null && urls.length > 0 ? urls[0] : null;
        String pageUrl;
        String body;

        try
        {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            pageUrl = page.toString();
            body = download(page);
        }
        catch (IOException e)
        {
            errorcode = ERROR_FETCH;
            return ServerInfo.empty();
        }

        // Null means the body does not hold the seven fields.
        ServerInfo info = ServerInfo.parse(body);

        if (info == null)
        {
            errorcode = ERROR_PARSE;
            return ServerInfo.empty();
        }

        // Set only on success. onPostExecute takes a null result as a failure and reports
        // errorcode.
        result = new DownloadListener.DownloadResult(url, pageUrl, body, info);
        return info;
    }

    private static String download(URL page) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();

        try
        {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream instead of the page to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // A non-200 answer is thrown as an IOException, so it ends up as ERROR_FETCH like a
            // connection error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }

            try (InputStream in = connection.getInputStream())
            {
                return Playlist.readText(in);
            }
        }
        finally
        {
            // In finally, so the connection is also released after a bad status or a read error.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ServerInfo tags)
    {
        // The download listener hears first, before super passes the figures on to the
        // TrackInfoListener.
        if (downloadListener != null)
        {
            if (result != null)
            {
                downloadListener.onComplete(result);
            }
            else
            {
                downloadListener.onFailure(url, errorcode);
            }
        }

        super.onPostExecute(tags);
    }

    @Override
    protected void onCancelled()
    {
        if (downloadListener != null)
        {
            // A cancel is reported as ERROR_CANCELLED whatever errorcode the background step set.
            downloadListener.onFailure(url, ERROR_CANCELLED);
        }
    }
}
