/*
 * Wraps the HTTP work of a panorama downloader. Lightweight checks (accessible, tile, imageSize)
 * go through probeClient, which uses HTTP/1.1 and shorter timeouts, while full downloads (text,
 * bytes, post) go through execute, which caps the size and makes up to three attempts. When the
 * OkHttp path fails for certain host groups, bytes falls back to an external curl process or to
 * HttpURLConnection. clientFor sends a fixed set of hosts to a lazily built client that skips
 * certificate and hostname checks, and sends every other host to the default client.
 * cancelRequests bumps a shared epoch and cancels calls already in flight, and close shuts the
 * default client's dispatcher and pool down.
 */
package com.example.downloadvr.autoVr.link;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class BoundedHttp implements AutoCloseable {
    /**
     * Static, so the limit is shared by every instance: at most two curl processes run at once.
     * curlBytes acquires a slot before starting curl and releases it in its finally block.
     */
    private static final Semaphore CURL_SLOTS = new Semaphore(2);
    /**
     * execute reads this once when it starts and compares it before each attempt. Any increment by
     * cancelRequests therefore stops a retry loop that began earlier.
     */
    private final AtomicLong cancellationEpoch = new AtomicLong();

    /**
     * Sends HEAD first and switches to a one-byte Range GET only when the server answers 405 or
     * 501. The result is false only for 404 or 424. Other failures and HTML responses throw
     * instead.
     */
    public boolean accessible(String url, String referer) throws IOException {
        Request request = new Request.Builder().url(url).header("Referer", referer).header("User-Agent", "Mozilla/5.0").head().build();
        try (Response r = probeClient.newCall(request).execute()) {
            // Every status other than 405 or 501, 404 included, is judged from the HEAD response
            // alone.
            if (r.code() != 405 && r.code() != 501) return accessibleResponse(r);
        }
        // newBuilder keeps the Referer and User-Agent headers, and the range bytes=0-0 asks for
        // the first byte only.
        try (Response r = probeClient.newCall(request.newBuilder().get().header("Range", "bytes=0-0").build()).execute()) {
            return accessibleResponse(r);
        }
    }

    private boolean accessibleResponse(Response r) throws IOException {
        // A missing resource is reported as false, not as an exception, so the caller can simply
        // skip it.
        if (r.code() == 404 || r.code() == 424) return false;
        // The message holds the host and the encoded path only, never the query string.
        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code() + " at " + r.request().url().host() + r.request().url().encodedPath());
        // A missing Content-Type defaults to "", so a successful response without that header
        // counts as accessible.
        if (!r.header("Content-Type", "").toLowerCase(java.util.Locale.ROOT).contains("text/html")) return true;
        // A 2xx response that carries HTML is treated as a failure, for example an error page
        // served with status 200.
        throw new IOException("资源返回了网页而不是图片");
    }

    /** 单块瓦片访问结果：状态码 + Content-Type + 长度（取自 Content-Range 或 Content-Length）。 */
    public static final class Tile {
        /**
         * length is -1 when neither Content-Range nor Content-Length can be parsed (see length).
         */
        public final int code; public final String contentType; public final long length;
        Tile(int code, String contentType, long length) {
            // A null Content-Type becomes "" so that ok() can lowercase it without a null check.
            this.code = code; this.contentType = contentType == null ? "" : contentType; this.length = length;
        }
        /**
         * Any 2xx passes, including 206 from a Range request, unless the body is declared as HTML.
         */
        public boolean ok() { return code >= 200 && code < 300 && !contentType.toLowerCase(java.util.Locale.ROOT).contains("text/html"); }
        public String error() {
            if (code == 429) return "HTTP 429（访问频繁，请稍后重试）";
            // Status 200 with text/html gives the "page instead of image" message, and 403 gives
            // "HTTP 403".
            return code >= 200 && code < 300 ? "瓦片返回网页而不是图片" : "HTTP " + code;
        }
    }

    /**
     * 探测单块瓦片：先用 Range GET，结果不可用且不是 404/410/429 时再退回 HEAD。
     */
    public Tile tile(String url, String referer) throws IOException {
        // A null or empty referer leaves the map empty, so no Referer header is sent at all.
        Map<String, String> headers = new LinkedHashMap<>();
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        return tile(url, headers);
    }

    public Tile tile(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36");
        // Null or empty values are skipped. header() replaces an existing value, so a User-Agent
        // entry in the map overrides the default one.
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet())
            if (e.getValue() != null && !e.getValue().isEmpty()) builder.header(e.getKey(), e.getValue());
        Request base = builder.build();
        // Saved so that, if the HEAD call also throws, the Range failure is attached to it as a
        // suppressed exception.
        IOException rangeFailure = null;
        try (Response r = probeClient.newCall(base.newBuilder().get()
                .header("Range", "bytes=0-0").build()).execute()) {
            Tile tile = new Tile(r.code(), r.header("Content-Type", ""), length(r));
            // 404, 410 and 429 are final and are returned without a second request. Other results,
            // such as 403, 416 or a 200 carrying HTML, fall through to HEAD.
            if (tile.ok() || tile.code == 404 || tile.code == 410 || tile.code == 429) return tile;
        } catch (IOException e) {
            rangeFailure = e;
        }
        // Whatever status HEAD returns becomes the result; only an exception goes to the catch
        // block.
        try (Response r = probeClient.newCall(base.newBuilder().head().build()).execute()) {
            return new Tile(r.code(), r.header("Content-Type", ""), length(r));
        } catch (IOException e) {
            if (rangeFailure != null) e.addSuppressed(rangeFailure);
            throw e;
        }
    }

    private static long length(Response r) {
        try {
            String range = r.header("Content-Range");
            if (range != null && range.contains("/")) return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        } catch (Exception ignored) {}
        try { return Long.parseLong(r.header("Content-Length", "-1")); } catch (Exception ignored) { return -1; }
    }

    /** 获取图片尺寸；最多只读取响应的前 64KB。 */
    public int[] imageSize(String url, String referer) throws IOException {
        // Makes at most two attempts, and only InterruptedIOException, which includes OkHttp read
        // and call timeouts, triggers the second one. Any other IOException propagates at once.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("探测已取消");
            try { return imageSizeOnce(url, referer); }
            catch (InterruptedIOException e) {
                // If the thread itself was interrupted, the request was cancelled rather than
                // timed out, so it is rethrown without a retry.
                if (Thread.currentThread().isInterrupted()) throw e;
                if (attempt == 1) {
                    HttpUrl u = HttpUrl.parse(url);
                    throw new IOException("图片头探测超时（已重试一次）："
                            + u.host() + u.encodedPath(), e);
                }
            }
        }
        throw new IOException("图片头探测失败");
    }

    private int[] imageSizeOnce(String url, String referer) throws IOException {
        // The range 0-65535 asks for 64 KiB, which is normally enough to hold an image header with
        // its dimensions.
        Request r = new Request.Builder().url(url).header("Referer", referer).header("User-Agent", "Mozilla/5.0").header("Range", "bytes=0-65535").build();
        try (Response response = probeClient.newCall(r).execute()) {
            if (!response.isSuccessful()) throw new HttpFailure("HTTP " + response.code() + " at " + r.url().host() + r.url().encodedPath());
            if (response.body() == null) throw new IOException("图片响应为空");
            // Stops reading after 65536 bytes even if the server ignores Range and sends the whole
            // file; from then on it reports end of stream.
            InputStream limited = new FilterInputStream(response.body().byteStream()) {
                private int remaining = 65536;
                @Override public int read() throws IOException { if (remaining == 0) return -1; int b = super.read(); if (b >= 0) remaining--; return b; }
                // The requested length is clamped to remaining so one bulk read can never go past
                // the cap.
                @Override public int read(byte[] b, int off, int len) throws IOException { if (remaining == 0) return -1; int n = in.read(b, off, Math.min(len, remaining)); if (n > 0) remaining -= n; return n; }
            };
            // MemoryCacheImageInputStream buffers what has been read, so ImageIO can seek back
            // while it detects the format.
            try (ImageInputStream in = new MemoryCacheImageInputStream(limited)) {
                // The reader is chosen by the format signature in the leading bytes. getWidth(0)
                // and getHeight(0) then read the first image's header.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (!readers.hasNext()) throw new IOException("响应不是图片: " + r.url().host());
                ImageReader reader = readers.next();
                try { reader.setInput(in); return new int[]{reader.getWidth(0), reader.getHeight(0)}; }
                finally { reader.dispose(); }
            }
        }
    }

    /**
     * Default client for full downloads: a pool of 16 idle connections kept for 5 minutes, a 10 s
     * connect timeout, a 20 s read timeout and a 30 s limit for the whole call.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(16, 5, java.util.concurrent.TimeUnit.MINUTES))
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build();
    /** HEAD/Range/图片头探测使用 HTTP/1.1 和更短的超时。 */
    private final OkHttpClient probeClient = client.newBuilder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
            .build();

    /**
     * 仅对这些主机启用不校验证书的兼容客户端，其余主机保留默认证书校验。
     */
    private static final Set<String> LENIENT_HOSTS = new HashSet<>(Arrays.asList(
            "www.tgpmuseum.cn", "www.720yuntu.com", "pic.720yuntu.com",
            "www.jt720.cn", "ivr02.jt720.cn", "tpi.jt720.cn", "cdn.360vryun.com"));
    /**
     * Volatile for the double-checked lazy initialisation in lenientClient(). It stays null until
     * a listed host is first used, and cancelRequests and close skip it while it is null.
     */
    private volatile OkHttpClient lenientClient;

    /**
     * The host must match the set exactly. An unparsable URL makes HttpUrl.parse return null; the
     * resulting exception is swallowed and the default client is used.
     */
    private OkHttpClient clientFor(String url) {
        try {
            String host = HttpUrl.parse(url).host();
            if (LENIENT_HOSTS.contains(host)) return lenientClient();
        } catch (Exception ignored) {}
        return client;
    }

    /**
     * The fast path reads the volatile field without locking. The second check under the lock
     * keeps two threads from both building the client.
     */
    private OkHttpClient lenientClient() {
        OkHttpClient c = lenientClient;
        if (c != null) return c;
        synchronized (this) {
            if (lenientClient != null) return lenientClient;
            try {
                // Accepts any server certificate chain without checking it, and getAcceptedIssuers
                // reports no issuers.
                TrustManager[] trustAll = {new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustAll, new SecureRandom());
                // Built from client, so it keeps the same timeouts and shares its pool and
                // dispatcher. OkHttp needs the X509TrustManager alongside the socket factory.
                lenientClient = client.newBuilder()
                        .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAll[0])
                        .hostnameVerifier((host, session) -> true)
                        .build();
                return lenientClient;
            } catch (Exception e) {
                // Wrapped as an unchecked exception, so bytes and post callers get
                // IllegalStateException here, not IOException.
                throw new IllegalStateException("TLS 兼容客户端初始化失败", e);
            }
        }
    }

    /**
     * The body is capped at 8 MiB and always decoded as UTF-8, whatever charset the response
     * declares.
     */
    public String text(String url, String referer) throws IOException {
        return new String(bytes(url, referer, 8 * 1024 * 1024), StandardCharsets.UTF_8);
    }

    public byte[] bytes(String url, String referer, int limit) throws IOException {
        // Validates the URL up front, so the HttpUrl.parse(url).host() call in the catch block
        // cannot hit null.
        if (HttpUrl.parse(url) == null) throw new IOException("Invalid HTTP URL");
        Request r = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/130.0.0.0 Safari/537.36")
                .header("Referer", referer).build();
        try { return execute(clientFor(url), r, limit); }
        catch (IOException first) {
            String host = HttpUrl.parse(url).host();
            // Hosts are matched by suffix, so subdomains of these domains also take the curl path.
            if (host.endsWith("720yuntu.com") || host.endsWith("360vryun.com")
                    || host.endsWith("11dom.com")
                    || host.equals("www.linked-reality.com")) {
                // 改用 curl 兜底，每次失败后短暂等待再重试
                IOException last = null;
                // Tries curl up to three times, sleeping 300, 600 and then 900 ms after each
                // failure, including the last one. An interrupt during a sleep ends the loop as a
                // cancellation.
                for (int attempt = 0; attempt < 3; attempt++) {
                    try { return curlBytes(url, referer, limit); }
                    catch (IOException e) {
                        last = e;
                        try { Thread.sleep(300L * (attempt + 1)); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt(); throw new InterruptedIOException("Cancelled");
                        }
                    }
                }
                // Every iteration either returns or sets last, so the last curl error is thrown
                // and the first OkHttp error is dropped.
                throw last != null ? last : first;
            }
            // This host group gets one more attempt over HttpURLConnection, with no retry loop.
            if (host.endsWith(".jt720.cn") || host.equals("www.jt720.cn")) return javaBytes(url, referer, limit);
            throw first;
        }
    }
    /**
     * The temp file is created before a slot is taken. If waiting for a slot is interrupted, the
     * file is deleted right there, because the finally block below is never reached on that path.
     */
    private byte[] curlBytes(String url, String referer, int limit) throws IOException {
        Path temp = Files.createTempFile("vr-curl-", ".bin");
        try {
            // Blocks until one of the two shared slots is free.
            CURL_SLOTS.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); Files.deleteIfExists(temp); throw new IOException("curl 被中断", e);
        }
        try {
            // Uses the Windows system curl when it exists, and otherwise whatever "curl" resolves
            // to on the PATH.
            String curl = Files.exists(Paths.get("C:\\Windows\\System32\\curl.exe")) ? "C:\\Windows\\System32\\curl.exe" : "curl";
            // -L follows redirects, --max-time caps the transfer at 30 s, and -o writes the body
            // into the temp file rather than to stdout.
            java.util.List<String> c = new java.util.ArrayList<>(java.util.Arrays.asList(curl,
                    "-L", "--http1.1", "--max-time", "30", "-A",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/130.0.0.0 Safari/537.36",
                    "-o", temp.toString()));
            // -k is inserted right after the executable, so curl also skips certificate checks for
            // the hosts that use the lenient client.
            if (LENIENT_HOSTS.contains(HttpUrl.parse(url).host())) c.add(1, "-k");
            // Matches on the whole URL string, not just the host. Each of these three groups sends
            // a fixed Origin and Referer, and the condition below repeats the same three tests so
            // the caller's referer is never sent as well.
            if (url.contains("720yuntu.com")) {
                // 720yuntu 请求补齐浏览器式的 Origin/Referer/Accept 头
                c.add("-H"); c.add("Origin: https://www.720yuntu.com");
                c.add("-H"); c.add("Referer: https://www.720yuntu.com/");
                c.add("-H"); c.add("Accept: image/avif,image/webp,image/apng,image/*,*/*;q=0.8");
            } else if (url.contains("360vryun.com")) {
                c.add("-H"); c.add("Origin: https://360vryun.com");
                c.add("-H"); c.add("Referer: https://360vryun.com/");
            } else if (url.contains("linked-reality.com")) {
                c.add("-H"); c.add("Origin: https://www.linked-reality.com");
                c.add("-H"); c.add("Referer: https://www.linked-reality.com/");
            }
            if (referer != null && !referer.isEmpty()
                    && !url.contains("720yuntu.com") && !url.contains("360vryun.com")
                    && !url.contains("linked-reality.com")) {
                c.add("-e"); c.add(referer);
            }
            c.add(url);
            Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
            // stderr is merged into stdout and drained in full, so curl cannot block on a full
            // pipe. The output itself is thrown away.
            try (InputStream out = p.getInputStream()) { while (out.read(new byte[4096]) != -1) {} }
            // A non-zero exit, such as 28 when --max-time runs out, becomes an IOException.
            int code = p.waitFor();
            if (code != 0) throw new IOException("curl exit=" + code + " at " + url);
            long size = Files.size(temp);
            // The size is checked before the file is read, so a file larger than limit is never
            // loaded into memory.
            if (size < 1 || size > limit) throw new IOException("curl 响应为空或超过限制");
            return Files.readAllBytes(temp);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new IOException("curl 被中断", e);
        } finally {
            // Runs on every path once a slot has been acquired: the slot is returned and the temp
            // file removed.
            CURL_SLOTS.release(); Files.deleteIfExists(temp);
        }
    }

    /**
     * Uses the same 10 s connect and 20 s read timeouts as the default client, but has no overall
     * call limit.
     */
    private byte[] javaBytes(String url, String referer, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/130.0.0.0 Safari/537.36");
        // URLs of one host family always get that site's root as Referer instead of the caller's
        // value.
        connection.setRequestProperty("Referer", url.contains("jt720.cn") ? "https://www.jt720.cn/" : referer);
        // Here the host is compared exactly, and a new trust-all context is built for each call.
        if (connection instanceof HttpsURLConnection && LENIENT_HOSTS.contains(connection.getURL().getHost())) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(trustAllContext().getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        // getResponseCode sends the request and waits for the status line.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new HttpFailure("HTTP " + code + " at " + connection.getURL().getHost());
        }
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) {
                // Checks before writing, so the buffer never grows past limit. With limit 10000,
                // the first 8192-byte read is kept and a second one would make 16384, which
                // throws.
                if (out.size() + n > limit) throw new HttpFailure("Response exceeds limit");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Creates a new context each time; unlike lenientClient, nothing is cached.
     */
    private SSLContext trustAllContext() throws IOException {
        try {
            TrustManager[] trustAll = {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            throw new IOException("TLS 兼容客户端初始化失败", e);
        }
    }

    public String post(String url, String referer, String body, String contentType) throws IOException {
        Request r = new Request.Builder().url(url).header("Referer", referer)
                .header("Origin", URI.create(referer).getScheme() + "://" + URI.create(referer).getAuthority())
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/130.0.0.0 Safari/537.36")
                .post(RequestBody.create(MediaType.parse(contentType), body)).build();
        return new String(execute(clientFor(url), r, 8 * 1024 * 1024), StandardCharsets.UTF_8);
    }

    private byte[] execute(OkHttpClient http, Request request, int limit) throws IOException {
        IOException last = null;
        // Read once, so a cancelRequests call made at any later point stops the loop before its
        // next attempt.
        long epoch = cancellationEpoch.get();
        for (int attempt = 0; attempt < 3; attempt++) {
            if (Thread.currentThread().isInterrupted() || epoch != cancellationEpoch.get())
                throw new InterruptedIOException("Cancelled");
            try (Response r = http.newCall(request).execute()) {
                if (!r.isSuccessful()) {
                    // 5xx and 429 are retried after 250 ms and then 500 ms, and a third such
                    // status throws. Every other non-2xx status fails at once.
                    if (r.code() >= 500 || r.code() == 429) {
                        if (attempt == 2) throw new HttpFailure("HTTP " + r.code() + " at " + request.url().host());
                        try { Thread.sleep(250L * (attempt + 1)); } catch (InterruptedException e) {
                            Thread.currentThread().interrupt(); throw new InterruptedIOException("Cancelled");
                        }
                        continue;
                    }
                    throw new HttpFailure("HTTP " + r.code() + " at " + request.url().host());
                }
                ResponseBody body = r.body();
                // contentLength is -1 when the length is unknown, so only a declared size above
                // limit is rejected here. The streaming check below covers the rest.
                if (body == null || body.contentLength() > limit) throw new HttpFailure("Response exceeds limit");
                try (InputStream in = body.byteStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int n;
                    while ((n = in.read(buffer)) != -1) {
                        // The same check as in javaBytes: the byte count is tested before each
                        // write, so limit is never exceeded.
                        if (out.size() + n > limit) throw new HttpFailure("Response exceeds limit");
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            } catch (HttpFailure e) { throw e; } catch (IOException e) {
                last = e;
            }
        }
        throw last == null ? new IOException("Request failed") : last;
    }

    /** HTTP 状态失败与超限失败，不再重试；其他 IOException 会被重试。 */
    private static class HttpFailure extends IOException {
        HttpFailure(String message) { super(message); }
    }

    /** 取消进行中的请求；已开始的重试循环会因取消计数变化而停止。 */
    public void cancelRequests() {
        // The epoch is bumped before the calls are cancelled, so a loop woken by the cancelled
        // call already sees the new value. curl processes and HttpURLConnection downloads are not
        // affected.
        cancellationEpoch.incrementAndGet();
        client.dispatcher().cancelAll(); probeClient.dispatcher().cancelAll();
        if (lenientClient != null) lenientClient.dispatcher().cancelAll();
    }

    /**
     * probeClient was built with client.newBuilder() and shares its dispatcher and connection
     * pool, so shutting client down here covers probeClient too.
     */
    @Override public void close() {
        client.dispatcher().cancelAll();
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        if (lenientClient != null) {
            lenientClient.dispatcher().cancelAll();
            lenientClient.dispatcher().executorService().shutdown();
            lenientClient.connectionPool().evictAll();
        }
    }

}
