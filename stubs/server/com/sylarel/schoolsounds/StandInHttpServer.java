package com.sylarel.schoolsounds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside HTTP servers the app talks to: hosts of remote tracks and downloads,
 * and a Shoutcast v1 stream server with its /7.html status page. It listens on 127.0.0.1 at a port
 * the system picks. GET /name serves the file name of the folder, GET /live/name streams that file
 * over and over at BITRATE_KBPS until the client leaves, GET /7.html reports the live streams.
 */
public class StandInHttpServer implements Closeable {

    private static final int BITRATE_KBPS = 64;
    /** Listener capacity reported in 7.html. */
    private static final int MAX_LISTENERS = 32;
    private static final int TICKS_PER_SECOND = 10;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private int current;
    private int peak;
    private int unique;
    private String song = "";

    public StandInHttpServer(final File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(final String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** Stops at once, ending open live streams. */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/live/")) {
                live(exchange, path.substring("/live/".length()));
            } else {
                final File file = fileOf(path.substring(1));
                if (file == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String status() {
        // Every connection adds to the unique count here, and the stream status field is always 1,
        // whereas a real Shoutcast v1 server reports 0 while no source is connected and counts
        // unique listeners by address.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + song + "</body></html>";
    }

    /**
     * Writes the file in a loop, BITRATE_KBPS / 8 kilobytes a second, until a write fails.
     */
    private void live(final HttpExchange exchange, final String name) throws IOException {
        final File file = fileOf(name);
        if (file == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            unique++;
            song = name;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
            // A real Shoutcast v1 server answers with an ICY status line and icy- headers such as
            // bitrate and station name, and can interleave title metadata when asked; this stub
            // sends a plain HTTP 200 with only a Content-Type and raw audio bytes.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            final int chunk = BITRATE_KBPS * 1000 / 8 / TICKS_PER_SECOND;
            int offset = 0;
            while (data.length > 0) {
                final int count = Math.min(chunk, data.length - offset);
                out.write(data, offset, count);
                out.flush();
                offset = (offset + count) % data.length;
                Thread.sleep(1000 / TICKS_PER_SECOND);
            }
        } catch (final IOException | InterruptedException e) {
            // the client left, or the server is closing
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /**
     * Returns the plain file name of the folder, or null when there is none.
     */
    private File fileOf(final String name) {
        final File file = new File(folder, name);
        return name.length() > 0 && !name.contains("/") && file.isFile() ? file : null;
    }

    private static String contentType(final String name) {
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(final HttpExchange exchange, final int code, final String type,
                             final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
