/*
 * Exercises the three track-info tasks, which read a track's tags or a stream server's status page
 * and report a ServerInfo to a TrackInfoListener. The HTML task also reports to a
 * DownloadListener, with the parsed result on success or the URL and an error code on failure.
 * Each test starts a task and then calls await, which idles the main looper until either listener
 * has answered. Tags are faked through ShadowMediaMetadataRetriever, and the status page comes
 * from StreamServer or a local HttpServer.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /**
     * Holds the last ServerInfo given to the listener. await takes it and resets it to null.
     */
    private final AtomicReference<ServerInfo> tags = new AtomicReference<>();
    private final TrackInfoListener listener = tags::set;
    /**
     * Holds either the DownloadResult from onComplete or onFailure's two arguments joined by a
     * space. Tests clear it with getAndSet(null) so the next await does not stop at once on an old
     * value.
     */
    private final AtomicReference<Object> download = new AtomicReference<>();
    private final HtmlTrackInfoTask.DownloadListener downloads = new HtmlTrackInfoTask.DownloadListener()
    {
        @Override
        public void onComplete(DownloadResult result)
        {
            download.set(result);
        }

        @Override
        public void onFailure(String html, int errorcode)
        {
            download.set(html + " " + errorcode);
        }
    };

    /**
     * Polls at most 1000 times, 10 ms apart (about ten seconds). Each pass idles the main looper
     * so results posted there reach the listeners. It stops when either reference is set, so it
     * returns null when only the download listener was called.
     */
    private ServerInfo await() throws InterruptedException
    {
        for (int i = 0; i < 1000 && tags.get() == null && download.get() == null; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tags.getAndSet(null);
    }

    private AssetFileDescriptor asset(String path) throws Exception
    {
        return RuntimeEnvironment.getApplication().getAssets().openFd(path);
    }

    @Test
    public void assetTaskReadsTheAssetsTags() throws Exception
    {
        AssetFileDescriptor fd = asset("audio/al_fatiha.wav");
        // Built from the same descriptor, offset and length the task gets, so the shadow returns
        // these tags for that stretch of the asset.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "64000");

        new AssetTrackInfoTask(listener).execute(fd);
        ServerInfo info = await();
        assertEquals("Al-Fatiha", info.getSongTitle());
        // The bitrate tag "64000" becomes 64, a division by 1000.
        assertEquals(64, info.bitrate);

        // An untagged asset has nothing to read
        new AssetTrackInfoTask(listener).execute(asset("audio/an_nas.wav"));
        // Untagged sources answer with the shared ServerInfo.empty() instance, hence assertSame.
        assertSame(ServerInfo.empty(), await());
    }

    @Test
    public void streamTaskReadsTheFilesTags() throws Exception
    {
        // The shadow answers by this URL string, so no server is started for this test.
        String url = "http://127.0.0.1:8000/al_ikhlas.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Al-Ikhlas");

        new StreamTrackInfoTask(listener).execute(url);
        ServerInfo info = await();
        assertEquals("Al-Ikhlas", info.getSongTitle());

        new StreamTrackInfoTask(listener).execute("http://127.0.0.1:8000/untagged.mp3");
        assertSame(ServerInfo.empty(), await());
    }

    @Test
    public void htmlTaskReadsTheStreamServersStatusPage() throws Exception
    {
        // Free port, at most 50 listeners, and bitrate -1, so the server takes it from the WAV
        // header. The expected 64 kbps means a byte rate of 8000 (8000 * 8 / 1000 = 64).
        StreamServer server = StreamServer.start(new InetSocketAddress("127.0.0.1", 0),
                Path.of("src/main/assets/audio/al_fatiha.wav"), 50, "Al-Fatiha, verse 1", -1);
        String url = "http://127.0.0.1:" + server.port() + "/stream";

        // This open stream is the one listener the status page counts, so current, peak and unique
        // are all 1. It is read before the task starts so the count is already in place.
        try (InputStream stream = new URL(url).openStream())
        {
            // The first byte of the WAV file's RIFF header shows the stream is flowing.
            assertEquals('R', stream.read());
            new HtmlTrackInfoTask(listener, downloads).execute(url);
            ServerInfo info = await();

            assertEquals("Al-Fatiha, verse 1", info.getSongTitle());
            assertEquals(1, info.streamStatus);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(50, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            HtmlTrackInfoTask.DownloadListener.DownloadResult result =
                    (HtmlTrackInfoTask.DownloadListener.DownloadResult) download.get();
            assertSame(info, result.serverInfo);
            // The status page URL is the stream URL with "stream" replaced by "7.html".
            assertEquals(url.replace("stream", "7.html"), result.pageUrl);
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void htmlTaskFailures() throws Exception
    {
        // The socket is bound to a free port and then closed, so nothing listens on that port. The
        // connection then fails, giving error code -1.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        new HtmlTrackInfoTask(listener, downloads).execute(url);
        assertSame(ServerInfo.empty(), await());
        // Cleared so the later awaits wait for the next task's answer.
        assertEquals(url + " -1", download.getAndSet(null));

        // A page that comes late, then one that is not a status page
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The task asks for /7.html beside /stream. The handler signals that the request arrived,
        // then blocks on hold for up to 5 seconds.
        page.createContext("/7.html", exchange ->
        {
            arrived.countDown();
            try
            {
                hold.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>Not found</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try
        {
            url = "http://127.0.0.1:" + page.getAddress().getPort() + "/stream";
            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener, downloads);
            task.execute(url);
            assertTrue(arrived.await(5, TimeUnit.SECONDS));
            // The task is cancelled while its request is held open. Only then is the handler
            // released.
            task.cancel(true);
            hold.countDown();
            // A cancelled task never calls the track listener, so await returns once the download
            // listener reports -2.
            assertNull(await());
            assertEquals(url + " -2", download.getAndSet(null));

            // hold has already counted down, so this page comes at once. Its body is not a status
            // page, which gives an empty result and -3.
            new HtmlTrackInfoTask(listener, downloads).execute(url);
            assertSame(ServerInfo.empty(), await());
            assertEquals(url + " -3", download.get());
        }
        finally
        {
            page.stop(0);
        }
    }
}
