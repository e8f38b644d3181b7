/*
 * Serves the sample asset's bytes and a stream statistics page from a local HttpServer, so the
 * remote row and the live row can be fetched during tests. Tests adjust the content type, the
 * status code, the page body and the delays through the volatile fields while the server's threads
 * read them. Being AutoCloseable, it frees its port when it is closed.
 */
package com.almedor.be_npero;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The server that the sample playlist's remote file and live stream point at, on this machine. */
final class SampleServer implements AutoCloseable {
    static final String FILE = "http://localhost:8089/sample.ogg";
    /**
     * Read once when the class loads, relative to the working directory; a missing file makes that
     * loading fail.
     */
    static final byte[] SAMPLE = read();

    /**
     * Volatile because the test thread writes these values while handler threads read them.
     */
    volatile String fileType = "audio/ogg";
    volatile int fileDelayMillis;
    volatile int statisticsCode = 200;
    volatile String statistics = "<html><body>5,1,10,100,3,128,Song Title</body></html>";
    /**
     * Counts statistics requests so a test can confirm a page was fetched only once.
     */
    volatile int statisticsRequests;
    volatile int statisticsDelayMillis;
    private final HttpServer server;

    SampleServer() throws IOException {
        // Binding fails with an IOException if the port is already taken, for example by a server
        // that was not closed; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/sample.ogg", exchange -> {
            sleep(fileDelayMillis);
            exchange.getResponseHeaders().set("Content-Type", fileType);
            // Content-Length is set to the exact sample size, so the client can read to the end.
            exchange.sendResponseHeaders(200, SAMPLE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SAMPLE);
            }
        });
        server.createContext("/7.html", exchange -> {
            statisticsRequests++;
            sleep(statisticsDelayMillis);
            byte[] body = statistics.getBytes("UTF-8");
            // The body is sent whatever statisticsCode is, so a 404 still carries the page text.
            exchange.sendResponseHeaders(statisticsCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static byte[] read() {
        try {
            return Files.readAllBytes(Paths.get("src/main/assets/Audio504307/playlist_944441_702461_504307/tone_a.ogg"));
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }
}
