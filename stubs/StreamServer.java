/*
 * A stand-in for the live recitation stream server (a SHOUTcast-style server), which cannot be
 * had here. It serves an audio file's bytes, repeated endlessly, at /stream, and the server's
 * status page /7.html:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * with figures it counts itself from the /stream clients.
 *
 * Run: java stubs/StreamServer.java PORT AUDIO_FILE [--max=N] [--title=TITLE] [--bitrate=KBPS]
 * e.g. java stubs/StreamServer.java 8000 src/main/assets/audio/al_fatiha.wav
 * The bitrate defaults to a WAV file's byte rate, the title to the file's name, the maximum to 100.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StreamServer
{
    private final HttpServer server;
    private final byte[] audio;
    private final String contentType;
    private final int maxListeners;
    private final int bitrate;
    private final String title;
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(InetSocketAddress address, Path file, int maxListeners, String title, int bitrate)
            throws IOException
    {
        this.audio = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        String guessed = URLConnection.guessContentTypeFromName(name);
        this.contentType = guessed != null && guessed.startsWith("audio/") ? guessed : "audio/mpeg";
        this.maxListeners = maxListeners;
        this.title = title != null ? title : name.replaceFirst("\\.[^.]*$", "");
        this.bitrate = bitrate >= 0 ? bitrate : wavBitrate(audio);
        server = HttpServer.create(address, 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        // One thread per client: each stream client keeps its thread for as long as it listens
        server.setExecutor(Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Starts a server on address (port 0 picks a free one).
     *
     * @param title   the song title, or null for the file's name
     * @param bitrate in kbps, or -1 for a WAV file's own (0 for other files)
     */
    public static StreamServer start(InetSocketAddress address, Path file, int maxListeners, String title,
            int bitrate) throws IOException
    {
        return new StreamServer(address, file, maxListeners, title, bitrate);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** kbps from a WAV header's byte rate; 0 for other files. */
    private static int wavBitrate(byte[] audio)
    {
        if (audio.length < 32 || !new String(audio, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
        {
            return 0;
        }

        int byteRate = ByteBuffer.wrap(audio, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return byteRate * 8 / 1000;
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            // No listener is turned away once maxListeners is reached, unlike a SHOUTcast server,
            // which refuses listeners when full.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }

        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());

        try (OutputStream out = exchange.getResponseBody())
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The reply is a plain HTTP 200 with no icy- headers, unlike a SHOUTcast server, which
            // answers ICY 200 OK.
            exchange.sendResponseHeaders(200, 0);
            // Paced at the bitrate, a tenth of a second at a time, as a live server sends
            int chunk = bitrate > 0 ? Math.max(1, bitrate * 125 / 10) : audio.length;
            int position = 0;

            while (true)
            {
                int count = Math.min(chunk, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                position = (position + count) % audio.length;
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went away, or the server stopped
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }

            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException
    {
        String figures;

        synchronized (this)
        {
            // The source is the file, so the stream is always up (status 1)
            figures = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueAddresses.size() + "," + bitrate + "," + title;
        }

        byte[] page = ("<html><body>" + figures + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);

        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(page);
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("Usage: java stubs/StreamServer.java PORT AUDIO_FILE"
                    + " [--max=N] [--title=TITLE] [--bitrate=KBPS]");
            System.exit(2);
        }

        int max = 100;
        String title = null;
        int bitrate = -1;

        for (int i = 2; i < args.length; i++)
        {
            if (args[i].startsWith("--max="))
            {
                max = Integer.parseInt(args[i].substring(6));
            }
            else if (args[i].startsWith("--title="))
            {
                title = args[i].substring(8);
            }
            else if (args[i].startsWith("--bitrate="))
            {
                bitrate = Integer.parseInt(args[i].substring(10));
            }
        }

        StreamServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), Path.of(args[1]), max,
                title, bitrate);
        System.out.println("Stand-in stream server: http://localhost:" + server.port() + "/stream and /7.html");
    }
}
