/*
 * Either hands command-line arguments to LinkDownloadCli, or rebuilds a scene list from a saved
 * response file and downloads six cube-face images per scene. Without arguments, a
 * bracket-counting extractor lifts a script-style list: [...] literal from the text and quotes its
 * keys to make JSON. A regex then finds the base URL. Each scene runs on scenePool, downloads its
 * six faces concurrently on facePool with retries into a dated folder, and then calls
 * MyUtils.cubeToSphere. The two static pools are shared by all scenes and are shut down in main's
 * finally block.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.autoVr.link.LinkDownloadCli;
import com.example.downloadvr.utils.MyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class AZiRoomService {
    // 配置参数
    private static final int SCENE_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
    private static final int FACE_POOL_SIZE = 12; // 6面*2场景并行
    /**
     * Total tries per face, counting the first; retries follow at once with no pause.
     */
    private static final int DOWNLOAD_RETRY_ATTEMPTS = 3;
    /**
     * Relative to the working directory. Files land in BASE_DIR/<date + fixed suffix>/<scene
     * index>/<index>_<face>.jpg.
     */
    private static final String BASE_DIR = "全景六面图下载";
    private static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * Each letter replaces the character before the extension in a scene's left-face path, and it
     * also names the saved file, e.g. 0_r.jpg for scene 0.
     */
    private static final char[] CUBE_FACES = {'r', 'l', 'u', 'd', 'b', 'f'};

    // 预编译正则表达式
    private static final Pattern LIST_PATTERN = Pattern.compile("\\blist\\s*:\\s*\\[");
    private static final Pattern URL_PATTERN = Pattern.compile("\\$fhttps://vr\\.[^\\s]*work\\.json[^\\s]*");

    // 线程池
    private final static ExecutorService scenePool =
            Executors.newFixedThreadPool(SCENE_POOL_SIZE);
    /**
     * Faces need a pool separate from scenePool. Each scene task blocks in join on its six face
     * futures, and if those were queued on scenePool while all its threads were waiting, nothing
     * would run them.
     */
    private final static ExecutorService facePool =
            Executors.newFixedThreadPool(FACE_POOL_SIZE);

    /**
     * With arguments, the run goes to LinkDownloadCli and returns before the try below, so
     * gracefulShutdown is not called on that path.
     */
    public static void main(String[] args) {
        if (args.length > 0){
            try {
                LinkDownloadCli.main(args);
            } catch (Exception e) {
                // Wraps any failure of the command-line run in an unchecked exception, so main
                // needs no throws clause.
                throw new CompletionException(e);
            }
            return;
        }
        try {
            // Reads a saved response from the resources folder, resolved against the working
            // directory.
            String mockResponse = readFileContent("src/main/resources/static/mockResponse.txt");
            JSONArray scenes = parseSceneList(mockResponse);
            String baseUrl = parseBaseUrl(mockResponse);
            processAllScenes(scenes, baseUrl);
        } catch (Exception e) {
            log.error("Main process failed", e);
        } finally {
            // On normal completion every scene has already been joined, so the pools are idle.
            // After an earlier failure, each pool gets up to five seconds to finish pending tasks.
            gracefulShutdown();
        }
    }

    // ------------------- 核心方法 -------------------
    private static JSONArray parseSceneList(String content) throws JSONException {
        Matcher matcher = LIST_PATTERN.matcher(content);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Invalid response format: list section not found");
        }

        // end() points just past the opening '['. The extractor adds that bracket back itself and
        // starts at depth 1.
        int start = matcher.end();
        JsonArrayExtractor extractor = new JsonArrayExtractor(content, start);
        return new JSONArray(extractor.extractJsonArray());
    }

    private static String parseBaseUrl(String content) {
        Matcher matcher = URL_PATTERN.matcher(content);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Base URL pattern not found");
        }
        // Drops the $f marker and cuts out the literal text work.json140": so the rest can serve
        // as the prefix that buildImageBaseUrl extends with each face path.
        return matcher.group().replace("$fhttps", "https")
                .replace("work.json140\":", "");
    }

    private static void processAllScenes(JSONArray scenes, String baseUrl) throws JSONException {
        List<CompletableFuture<Void>> futures = new ArrayList<>(scenes.length());

        for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = scenes.getJSONObject(i);
            // The scene's position in the list becomes its id, which names its folder and files.
            String sceneId = String.valueOf(i);
            futures.add(processScene(scene, sceneId, baseUrl));
        }
        // exceptionally turns a failed aggregate into null so join does not throw; processScene
        // already catches and logs its own errors.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .exceptionally(e -> {
                    log.error("Scene processing error", e);
                    return null;
                }).join();
    }

    private static CompletableFuture<Void> processScene(JSONObject scene, String sceneId, String baseUrl) {
        // Runs on scenePool and blocks in join below until this scene's six downloads and its
        // post-processing finish.
        return CompletableFuture.runAsync(() -> {
            try {
                Path scenePath = createSceneDirectory(sceneId);
                List<CompletableFuture<Path>> downloads = new ArrayList<>(CUBE_FACES.length);
                // Only the left field is read; the six face URLs are all derived from it.
                String facePath = scene.getString("left");
                String imageBaseUrl = buildImageBaseUrl(baseUrl, facePath);
                for (char face : CUBE_FACES) {
                    String imageUrl = buildImageUrl(imageBaseUrl, face, facePath);
                    downloads.add(downloadImageWithRetry(imageUrl, scenePath, sceneId, face));
                }

                // thenRun fires only if all six downloads succeed. If any fails, cubeToSphere is
                // skipped and the failure is logged by exceptionally.
                CompletableFuture.allOf(downloads.toArray(new CompletableFuture[0]))
                        .thenRun(() -> MyUtils.cubeToSphere(scenePath, sceneId))
                        .exceptionally(e1 -> {
                            log.error("Post-processing failed for scene {}", sceneId, e1);
                            return null;
                        }).join();
            } catch (Exception e) {
                log.error("Scene {} processing failed", sceneId, e);
            }
        }, scenePool);
    }

    // ------------------- 工具方法 -------------------
    private static String buildImageBaseUrl(String baseUrl, String facePath) {
        int extensionIndex = facePath.lastIndexOf('.');
        // Cuts off the extension and the one character before it. Example: s1/abc_l.jpg gives
        // s1/abc_. A path without '.' makes substring throw, which the catch in processScene logs.
        return baseUrl + facePath.substring(0, extensionIndex - 1);
    }
    private static String buildImageUrl(String baseUrl, char face, String facePath) {
        int extensionIndex = facePath.lastIndexOf('.');
        // Adds the face letter and the original extension back: s1/abc_ with 'r' gives
        // s1/abc_r.jpg.
        return baseUrl + face + facePath.substring(extensionIndex);
    }
    private static CompletableFuture<Path> downloadImageWithRetry(
            String url, Path scenePath, String sceneId, char face) {
        return CompletableFuture.supplyAsync(() -> {
            Path targetPath = scenePath.resolve(String.format("%s_%s.jpg", sceneId, face));
            // An IOException on the last try becomes a CompletionException, which fails this
            // face's future and with it the scene's allOf.
            for (int attempt = 1; attempt <= DOWNLOAD_RETRY_ATTEMPTS; attempt++) {
                try {
                    downloadImage(url, targetPath);
                    return targetPath;
                } catch (IOException e) {
                    if (attempt == DOWNLOAD_RETRY_ATTEMPTS) {
                        throw new CompletionException(
                                "Download failed after " + attempt + " attempts", e);
                    }
                    log.warn("Download attempt {} failed for {}: {}",
                            attempt, url, e.getMessage());
                }
            }
            // Reached only if DOWNLOAD_RETRY_ATTEMPTS is below 1; otherwise the loop always
            // returns or throws.
            return null;
        }, facePool);
    }

    private static void downloadImage(String url, Path target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException for error status codes, which counts as a failed try.
        // REPLACE_EXISTING lets a retry or a later run overwrite an earlier file.
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
    }

    private static Path createSceneDirectory(String sceneId) throws IOException {
        // BASIC_ISO_DATE yields eight digits (year, month, day), so scenes processed on the same
        // day share one parent folder. createDirectories also succeeds when the folders already
        // exist.
        String datePrefix = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        return Files.createDirectories(Paths.get(
                BASE_DIR,
                datePrefix + "自如",
                sceneId
        ));
    }

    private static String readFileContent(String path) throws IOException {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    // ------------------- 线程池管理 -------------------
    private static void gracefulShutdown() {
        shutdownExecutor(scenePool, "Scene pool");
        shutdownExecutor(facePool, "Face pool");
    }

    private static void shutdownExecutor(ExecutorService executor, String poolName) {
        executor.shutdown();
        try {
            // Waits up to five seconds, then interrupts whatever is still running.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                log.warn("{} did not terminate gracefully", poolName);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, then forces the pool down.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    // ------------------- 辅助类 -------------------
    private static class JsonArrayExtractor {
        private final String content;
        private final StringBuilder result = new StringBuilder();
        /**
         * Starts at 1 because LIST_PATTERN already consumed the opening '['.
         */
        private int bracketDepth = 1;
        private final int startIndex;

        JsonArrayExtractor(String content, int startIndex) {
            this.content = content;
            this.startIndex = startIndex;
            result.append('[');
        }

        String extractJsonArray() {
            // Copies characters until the matching ']' brings the depth to 0 or the text ends. If
            // the text ends first, the array stays unclosed and new JSONArray throws
            // JSONException.
            for (int i = startIndex; i < content.length() && bracketDepth > 0; i++) {
                char c = content.charAt(i);
                result.append(c);
                updateBracketDepth(c);
            }
            // Quotes each bare key so the script-style literal parses as JSON: {left:"a_l.jpg"}
            // becomes {"left": "a_l.jpg"}.
            return result.toString().replaceAll("(\\w+)\\s*:\\s*", "\"$1\": ");
        }

        private void updateBracketDepth(char c) {
            if (c == '[') bracketDepth++;
            if (c == ']') bracketDepth--;
        }
    }
}
