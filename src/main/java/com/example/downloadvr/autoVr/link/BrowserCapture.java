/*
 * Loads a URL in a headless browser and collects the text bodies of its metadata-like network
 * responses, plus the final page HTML. capture holds a single class-wide permit, starts the
 * browser with a throwaway profile, reads the debugging port the browser writes, finds the blank
 * page target and opens a Session over its WebSocket. Session matches replies to calls by id and
 * queues unsolicited messages as events. capture drains those events until a deadline or a quiet
 * period, fetching the bodies of responses it marked earlier. The finally block stops the process,
 * shuts down the HTTP client, deletes the profile and releases the permit.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class BrowserCapture {
    /**
     * One permit shared by every instance, so only one capture runs at a time; another caller
     * waits up to 5 seconds and then gets an IOException.
     */
    private static final Semaphore SLOT = new Semaphore(1);

    /**
     * A captured response: the URL it came from and its decoded text body; the page HTML added at
     * the end carries the requested URL instead.
     */
    public static class Document {
        public final String url;
        public final String body;

        public Document(String url, String body) {
            this.url = url;
            this.body = body;
        }
    }

    public List<Document> capture(String url) throws Exception {
        // Acquired before the try so that a failed acquire never reaches the finally block and
        // releases a permit it did not hold.
        if (!SLOT.tryAcquire(5, TimeUnit.SECONDS)) {
            throw new IOException("正在解析另一个链接，请稍后重试");
        }
        Process process = null;
        Path profile = null;
        // The 5-second call timeout bounds the target list request; this client belongs to one
        // capture and is torn down in finally.
        OkHttpClient local = new OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build();
        try {
            Path browser = findBrowser();
            // A fresh profile directory per run; its name prefix is checked again before the
            // recursive delete in finally.
            profile = Files.createTempDirectory("downloadvr-browser-");
            // Port 0 lets the browser pick a free debugging port, bound to loopback only; output
            // goes to browser.log inside the profile, so it is deleted along with it.
            process = new ProcessBuilder(browser.toString(), "--headless=new", "--no-first-run", "--no-default-browser-check", "--disable-background-networking", "--disable-extensions", "--renderer-process-limit=2", "--remote-debugging-address=127.0.0.1", "--remote-debugging-port=0", "--user-data-dir=" + profile, "about:blank")
                    .redirectErrorStream(true).redirectOutput(profile.resolve("browser.log").toFile()).start();
            // The browser writes its chosen debugging port into this file once it is ready
            Path discovery = profile.resolve("DevToolsActivePort");
            // Polls every 100 ms for up to 12 seconds and leaves early if the process exits.
            long startup = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
            while (!Files.exists(discovery) && System.nanoTime() < startup && process.isAlive()) {
                Thread.sleep(100);
            }
            // Both a timeout and an early browser exit end up here.
            if (!Files.exists(discovery)) {
                throw new IOException("后台浏览器启动失败");
            }
            // The first line of the file holds the port number; later lines are not used.
            int port = Integer.parseInt(Files.readAllLines(discovery, StandardCharsets.UTF_8).get(0));
            String target = null;
            // /json/list returns the open targets; the page still at about:blank is the tab named
            // on the command line.
            try (Response targets = local.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/json/list").build()).execute()) {
                for (Object item : JSON.parseArray(targets.body().string())) {
                    JSONObject json = (JSONObject) item;
                    if ("page".equals(json.getString("type")) && "about:blank".equals(json.getString("url"))) {
                        target = json.getString("webSocketDebuggerUrl");
                        break;
                    }
                }
            }
            if (target == null) {
                throw new IOException("后台浏览器没有创建解析页面");
            }
            // try-with-resources closes the socket even when the capture throws.
            try (Session session = new Session(local, target)) {
                // Uses the same 16 MiB total and 4 MiB per-resource figures as the size checks
                // further down.
                session.call("Network.enable", object("maxTotalBufferSize", 16_777_216, "maxResourceBufferSize", 4_194_304));
                // Blocks image, media and font URLs by pattern, since only text metadata is
                // collected.
                session.call("Network.setBlockedURLs", object("urls", Arrays.asList("*.jpg*", "*.jpeg*", "*.png*", "*.webp*", "*.mp4*", "*.mp3*", "*.woff*")));
                session.call("Page.enable", new JSONObject());
                // Navigation is sent after the enable calls so that its network events are
                // reported.
                session.call("Page.navigate", object("url", url));
                List<Document> documents = new ArrayList<>();
                int total = 0;
                // candidates holds ids whose response qualified but whose body has not finished
                // loading; urls maps each qualifying id to its URL and also serves as the cap of
                // 80 qualifying responses.
                Set<String> candidates = new HashSet<>();
                Map<String, String> urls = new HashMap<>();
                long started = System.nanoTime();
                // Hard limit of 24 seconds from navigation; finalUpdate records when a body was
                // last kept.
                long deadline = started + TimeUnit.SECONDS.toNanos(24);
                long finalUpdate = started;
                while (System.nanoTime() < deadline) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("解析已取消");
                    }
                    // The 200 ms poll keeps the interrupt check and the quiet-period check
                    // responsive.
                    JSONObject event = session.events.poll(200, TimeUnit.MILLISECONDS);
                    if (event == null) {
                        // Stop early once something was captured and the network has been quiet for a while
                        if (!documents.isEmpty() && System.nanoTime() - started > TimeUnit.SECONDS.toNanos(8)
                                && System.nanoTime() - finalUpdate > TimeUnit.SECONDS.toNanos(4)) {
                            // For example, if the first body arrives at 2 s and nothing follows,
                            // the loop ends at the first empty poll after 8 s; if the last body
                            // arrives at 7 s, it ends just after 11 s.
                            break;
                        }
                        continue;
                    }
                    String method = event.getString("method");
                    JSONObject payload = event.getJSONObject("params");
                    if ("Network.responseReceived".equals(method)) {
                        JSONObject response = payload.getJSONObject("response");
                        String resourceType = payload.getString("type");
                        String resourceUrl = response.getString("url");
                        String mime = response.getString("mimeType");
                        // A response counts as metadata when it is an XHR, fetch or document load,
                        // or when its URL names a js, json or xml file whose last path segment
                        // contains config, data, scene, tour or settings, e.g.
                        // /a/tourdata.xml?v=2.
                        boolean metadata = "XHR".equals(resourceType) || "Fetch".equals(resourceType) || "Document".equals(resourceType)
                                || resourceUrl != null && resourceUrl.matches(".*(?:config|data|scene|tour|settings)[^/]*\\.(?:js|json|xml)(?:\\?.*)?");
                        // Only status-200 responses with a known, non-image MIME type qualify;
                        // once 80 ids are recorded, later ones are ignored.
                        if (metadata && mime != null && !mime.startsWith("image/") && response.getIntValue("status") == 200 && urls.size() < 80) {
                            String requestId = payload.getString("requestId");
                            candidates.add(requestId);
                            urls.put(requestId, resourceUrl);
                        }
                    } else if ("Network.loadingFinished".equals(method) && candidates.remove(payload.getString("requestId"))) {
                        String requestId = payload.getString("requestId");
                        // Bodies over 4 MiB on the wire are skipped without asking the browser for
                        // them.
                        if (payload.getLongValue("encodedDataLength") > 4_194_304L) {
                            continue;
                        }
                        // An error reply, a lost socket or a 5-second timeout skips only this
                        // response.
                        try {
                            JSONObject body = session.call("Network.getResponseBody", object("requestId", requestId));
                            String text = body.getString("body");
                            // Bodies flagged as base64 are decoded and read as UTF-8 text.
                            if (body.getBooleanValue("base64Encoded")) {
                                text = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
                            }
                            // Lengths are counted in chars; e.g. with 16,000,000 already kept, an
                            // 800,000-char body is dropped because the sum, 16,800,000, passes
                            // 16,777,216.
                            if (text != null && text.length() < 4_194_304 && total + text.length() < 16_777_216) {
                                documents.add(new Document(urls.get(requestId), text));
                                total += text.length();
                                finalUpdate = System.nanoTime();
                            }
                        } catch (IOException | TimeoutException | ExecutionException ignored) {
                        }
                    }
                }
                // Serializes the DOM as rendered after the loop, so markup built by scripts is
                // included; returnByValue returns the string itself.
                JSONObject html = session.call("Runtime.evaluate", object("expression", "document.documentElement.outerHTML", "returnByValue", true));
                String page = html.getJSONObject("result").getString("value");
                if (page != null && page.length() < 4_194_304) {
                    // The page HTML is appended last, under the requested URL.
                    documents.add(new Document(url, page));
                }
                try {
                    // Best effort only; the process is stopped in finally either way.
                    session.call("Browser.close", new JSONObject());
                } catch (Exception ignored) {
                }
                return documents;
            }
        } finally {
            if (process != null) {
                // Graceful stop first, forced after 3 seconds; if interrupted while waiting, it
                // forces the stop and restores the interrupt flag.
                process.destroy();
                try {
                    if (!process.waitFor(3, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException e) {
                    process.destroyForcibly();
                    Thread.currentThread().interrupt();
                }
            }
            // Frees this client's threads and pooled connections, since every capture builds its
            // own client.
            local.dispatcher().executorService().shutdownNow();
            local.connectionPool().evictAll();
            // The prefix check guards the recursive delete; reverse order puts children before
            // parents, so each directory is empty when it is deleted.
            if (profile != null && profile.getFileName().toString().startsWith("downloadvr-browser-")) {
                try (Stream<Path> files = Files.walk(profile)) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException ignored) {
                }
            }
            SLOT.release();
        }
    }

    /**
     * An existing file named by the downloadvr.browser system property wins; otherwise two fixed
     * install paths are tried under each of three Windows environment roots in order, and the
     * first existing file is returned.
     */
    private static Path findBrowser() throws IOException {
        String configured = System.getProperty("downloadvr.browser");
        if (configured != null && Files.isRegularFile(Paths.get(configured))) {
            return Paths.get(configured);
        }
        String[] roots = {System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles"), System.getenv("LOCALAPPDATA")};
        for (String root : roots) {
            if (root == null) {
                continue;
            }
            for (String relative : new String[]{"Microsoft/Edge/Application/msedge.exe", "Google/Chrome/Application/chrome.exe"}) {
                Path path = Paths.get(root, relative);
                if (Files.isRegularFile(path)) {
                    return path;
                }
            }
        }
        throw new IOException("自动解析需要本机 Microsoft Edge 或 Chrome");
    }

    // Builds a JSON object from alternating key/value arguments
    static JSONObject object(Object... values) {
        JSONObject json = new JSONObject();
        // Keys must be Strings and the argument count even; e.g. object("a", 1, "b", 2) gives
        // {a:1, b:2}, while an odd count fails on the last key.
        for (int i = 0; i < values.length; i += 2) {
            json.put((String) values[i], values[i + 1]);
        }
        return json;
    }

    /**
     * Carries the DevTools request/reply protocol over one WebSocket: call sends a numbered
     * request and blocks on its future, and onMessage completes the matching future or queues
     * id-less messages as events.
     */
    private static class Session extends WebSocketListener implements AutoCloseable {
        final WebSocket socket;
        /**
         * Entries are removed in call's finally, so a reply that arrives late finds no entry and
         * is dropped.
         */
        final Map<Integer, CompletableFuture<JSONObject>> calls = new ConcurrentHashMap<>();
        /**
         * Bounded to 4096 entries; offer drops events when the queue is full instead of blocking
         * the socket thread.
         */
        final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>(4096);
        final AtomicInteger ids = new AtomicInteger();

        Session(OkHttpClient client, String url) {
            socket = client.newWebSocket(new Request.Builder().url(url).build(), this);
        }

        JSONObject call(String method, JSONObject params) throws Exception {
            int id = ids.incrementAndGet();
            CompletableFuture<JSONObject> result = new CompletableFuture<>();
            // Registered before sending so that a fast reply cannot arrive before its future
            // exists.
            calls.put(id, result);
            try {
                if (!socket.send(JSON.toJSONString(object("id", id, "method", method, "params", params)))) {
                    throw new IOException("后台浏览器已断开");
                }
                // Waits at most 5 seconds; a socket failure reported by onFailure surfaces here as
                // an ExecutionException.
                JSONObject response = result.get(5, TimeUnit.SECONDS);
                if (response.containsKey("error")) {
                    throw new IOException("浏览器无法读取该响应");
                }
                return response.getJSONObject("result");
            } finally {
                calls.remove(id);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Runs on the WebSocket reader thread, not on the thread waiting in call.
            JSONObject message = JSON.parseObject(text);
            if (message.containsKey("id")) {
                CompletableFuture<JSONObject> result = calls.get(message.getIntValue("id"));
                if (result != null) {
                    result.complete(message);
                }
            } else {
                events.offer(message);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Fails every pending call at once, so callers do not wait out their full timeout.
            for (CompletableFuture<JSONObject> result : calls.values()) {
                result.completeExceptionally(t);
            }
        }

        @Override
        public void close() {
            // Sends a normal close and then cancels straight away instead of waiting for the
            // browser's close reply.
            socket.close(1000, "done");
            socket.cancel();
        }
    }
}
