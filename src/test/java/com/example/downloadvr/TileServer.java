/*
 * Serves canned HTTP answers on a loopback port for tests. Each request is logged as method plus
 * raw path and query, and its headers are recorded. Its body is looked up first in files by path
 * with query, then by path alone, then from generator, and a null from all three gives 404.
 * Content-Type comes from the path's extension or, failing that, from a JPEG start marker in the
 * body. The static jpeg helper builds small solid images for files or generator answers.
 */
package com.example.downloadvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.imageio.ImageIO;

/** What a platform would serve, on 127.0.0.1: fixed files by path, else a generator; null answers 404. HEAD as GET. A JPEG body at a path without an image extension is still served as image/jpeg. */
public final class TileServer implements AutoCloseable {
    /**
     * Keyed by raw path, with or without the raw query; a key that includes the query wins over
     * the bare path. Concurrent because the handler reads it from pool threads while a test may
     * still be filling it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Entries look like "GET /a/b.jpg?v=1", in arrival order; tests assert on exact entries with
     * contains.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Names are lower-cased and only the first value is kept; each request overwrites the names it
     * sends, so a value reflects the latest request carrying that header.
     */
    public final Map<String, String> lastHeaders = new ConcurrentHashMap<>();
    /**
     * Receives the path with its query. Volatile so a generator swapped in by the test thread is
     * seen by the handler threads.
     */
    public volatile Function<String, byte[]> generator = path -> null;
    private final HttpServer server;

    public TileServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** The same answers from a server made by the caller: an HttpsServer, or one on a fixed port. */
    public TileServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::answer);
        // Up to eight requests are handled at once, so a client downloading in parallel is not
        // served one request at a time.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Raw, undecoded forms, so keys match the text the client sent: %20 stays %20 and is not
        // turned into a space.
        String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + uri);
        exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
        byte[] body = files.get(uri);
        // Fallback for a query the test did not key: "/x.jpg?v=1" finds a body stored under
        // "/x.jpg".
        if (body == null) body = files.get(exchange.getRequestURI().getRawPath());
        if (body == null) body = generator.apply(uri);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (body == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        // "/a/x.jpg?v=1" is image/jpeg through the optional query group; "/a/x" whose body starts
        // FF D8 is also image/jpeg; anything else is UTF-8 HTML.
        String type = uri.matches(".*\\.(jpg|jpeg)(\\?.*)?") ? "image/jpeg" : uri.matches(".*\\.png(\\?.*)?") ? "image/png" : uri.matches(".*\\.(xml)(\\?.*)?") ? "application/xml" : uri.matches(".*\\.json(\\?.*)?") ? "application/json" : body.length > 1 && body[0] == (byte) 0xFF && body[1] == (byte) 0xD8 ? "image/jpeg" : "text/html; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HEAD, length -1 tells the JDK server that no body follows, and the write below is
        // skipped.
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The scheme follows the server type, so an HttpsServer yields https urls; path must begin
     * with '/'.
     */
    public String url(String path) { return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path; }

    public void text(String path, String body) { files.put(path, body.getBytes(StandardCharsets.UTF_8)); }

    /** A JPEG filled with one colour, with a darker square in its top-left corner to show orientation. */
    public static byte[] jpeg(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color); g.fillRect(0, 0, width, height);
        // Math.max keeps the corner marker at least one pixel when a side is under four pixels.
        g.setColor(color.darker()); g.fillRect(0, 0, Math.max(1, width / 4), Math.max(1, height / 4));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    @Override public void close() { server.stop(0); }
}
