/*
 * Downloads the six cube-face images of every scene in one panorama listing, then merges each
 * scene's faces into a sphere image. main turns the page URL's query string into a pano_info
 * request and reads the listing name and per-scene face URLs from the JSON reply. It passes them
 * to downloadSceneImages, which runs one task per scene on a 12-thread pool. Each scene task
 * fetches its faces concurrently into a folder named by date, listing and scene, and calls
 * MyUtils.cubeToSphere only after every face task ends. ensureInside checks that each scene folder
 * and face file resolves under the download root.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class A58Service {
    /**
     * Sent as the referer header on the pano_info request in fetchUrlContent; face image requests
     * don't send it.
     */
    static String referer = "https://msale.58.com/panorama?p=qjip1bfekakgo55a&type=102&entry_source=esf_fangyuan_tw";
    /**
     * Only the query string, from the '?' onward, is used, so the URL must contain a '?';
     * otherwise indexOf gives -1 and substring(-1) throws.
     */
    static String urlString = "https://msale.58.com/panorama?p=qjip1bfekakgo55a&type=102&entry_source=esf_fangyuan_tw";

    public static void main(String[] args) {
        try {
            int i = urlString.indexOf("?");
            String substring = urlString.substring(i);
            // The page's query is reused unchanged, e.g. "...panorama?p=X&type=102" becomes
            // ".../pano_info?p=X&type=102".
            String panoInfo = "https://msale.58.com/esf-ajax/pano/v/pano_info" + substring;
            // The same response string is parsed twice, once for the name and once for the scenes.
            String response = fetchUrlContent(panoInfo);
            String projectName = extractProjectName(response);
            List<SceneItem58> sceneItem58s = parseProjectData(response);
            downloadSceneImages(projectName, sceneItem58s);
        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            log.info("下载图片时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body as UTF-8. HttpURLConnection's getInputStream throws IOException on
     * error status codes, so a failed request ends in main's first catch.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("referer", referer);
        connection.connect();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, which is harmless for JSON because they are only
                // whitespace there.
                response.append(line);
            }
            return response.toString();
        }
    }

    private static String extractProjectName(String responseContent) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseContent);
        // 提取 Name 字段
        return jsonObject.getJSONObject("result").getJSONObject("vrdata").getJSONObject("HouseData").getJSONObject("Info").getString("Name");
    }

    private static List<SceneItem58> parseProjectData(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray shootSpots = jsonObject.getJSONObject("result").getJSONObject("vrdata").getJSONObject("HouseData").getJSONArray("ShootSpots");
        List<SceneItem58> sceneItem58s = new ArrayList<>();
        // Each shoot spot needs at least six PanoImagesUrl entries; fewer make get throw
        // JSONException.
        for (int i = 0; i < shootSpots.length(); i++) {
            String viewName = shootSpots.getJSONObject(i).getString("Name");
            JSONArray roomsArray = shootSpots.getJSONObject(i).getJSONArray("PanoImagesUrl");
            SceneItem58 sceneItem58 = new SceneItem58();
            sceneItem58.setName(viewName);
            // Entries are mapped by position: 0 right, 1 left, 2 up, 3 down, 4 front, 5 back.
            sceneItem58.setRight((String) roomsArray.get(0));
            sceneItem58.setLeft((String) roomsArray.get(1));
            sceneItem58.setUp((String) roomsArray.get(2));
            sceneItem58.setDown((String) roomsArray.get(3));
            sceneItem58.setFront((String) roomsArray.get(4));
            sceneItem58.setBack((String) roomsArray.get(5));
            sceneItem58s.add(sceneItem58);
        }
        return sceneItem58s;
    }

    //多个场景并发一起下载
    private static void downloadSceneImages(String projectName, List<SceneItem58> sceneItem58s) throws InterruptedException, IOException {
        // Up to 12 scenes run at once; each task blocks in downloadImage until its merge is done.
        ExecutorService executor = Executors.newFixedThreadPool(12);
        for (SceneItem58 sceneItem58 : sceneItem58s) {
            executor.submit(() -> {
                try {
                    downloadImage(projectName, sceneItem58);
                } catch (Exception e) {
                    log.info("下载图片时发生错误: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        }
        executor.shutdown();
        // shutdown lets submitted scenes finish; after an hour the rest are interrupted.
        if (!executor.awaitTermination(1, TimeUnit.HOURS)) {
            executor.shutdownNow();
        }
        // The count is scenes submitted, not scenes that succeeded.
        log.info("下载完毕,总数：{}", sceneItem58s.size());
    }

    private static void downloadImage(String projectName, SceneItem58 sceneItem58)
            throws IOException, ExecutionException, InterruptedException {
        Map<String, String> imageUrls = new HashMap<>();
        imageUrls.put("right", sceneItem58.getRight());
        imageUrls.put("left", sceneItem58.getLeft());
        imageUrls.put("back", sceneItem58.getBack());
        imageUrls.put("front", sceneItem58.getFront());
        imageUrls.put("up", sceneItem58.getUp());
        imageUrls.put("down", sceneItem58.getDown());
        // The folder name begins with today's date as yyyyMMdd, so runs on different days write to
        // separate folders.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);
        String viewName = sceneItem58.getName();
        Path downloadRoot = Paths.get("全景六面图下载");
        Path projectFolderPath = Paths.get("全景六面图下载", currentDate + projectName + "（58）", viewName);
        // Normalization makes a scene name like "../.." resolve outside the root, and ensureInside
        // then throws before any folder is created.
        ensureInside(downloadRoot, projectFolderPath);
        MyUtils.createDirectories(projectFolderPath);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // The map's iteration order is unspecified, but each face writes its own file, so order
        // doesn't matter.
        imageUrls.forEach((faceName, imageUrl) -> {
            try {
                // runAsync without an executor uses the common pool, not the 12-thread scene pool.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> downloadAndSaveImage(viewName, projectFolderPath, faceName, imageUrl));
                futures.add(future);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        });
        // 使用thenRunAsync在所有下载完成后再异步执行cubeToSphere
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> MyUtils.cubeToSphere(projectFolderPath, viewName));
        // 等待所有任务完成
        mergeFuture.get();
    }

    /**
     * faceName and imageUrl arrive as Objects from the map; imageUrl is cast back to String.
     */
    private static void downloadAndSaveImage(String viewName, Path projectFolderPath, Object faceName, Object imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL((String) imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The status check and the download below share one request to the URL.
            int responseCode = connection.getResponseCode();
            // A non-200 reply leaves no file for that face, with only a log entry.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, imageUrl);
                return;
            }
            // 使用 StringBuilder 构建文件名
            StringBuilder filenameBuilder = new StringBuilder().append(viewName).append("_").append(faceName).append(".png");
            // Files are named "<scene>_<face>.png", e.g. "Kitchen_up.png", whatever the image's
            // real format.
            Path minFilePath = projectFolderPath.resolve(filenameBuilder.toString());
            ensureInside(projectFolderPath, minFilePath);
            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // Copies in 8192-byte chunks, writing only bytesRead bytes so the last partial
                // chunk isn't padded.
                while ((bytesRead = inputStream.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", imageUrl, e);
            }
        } catch (Exception e) {
            log.error("Error downloading image from URL: {}", imageUrl, e);
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early return for a bad status.
                connection.disconnect();
            }
        }
    }

    /**
     * Both paths are made absolute and normalized so ".." segments are resolved before comparing.
     * Equal to base is rejected too, so the target must lie strictly below it.
     */
    private static void ensureInside(Path base, Path target) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (normalizedTarget.equals(normalizedBase) || !normalizedTarget.startsWith(normalizedBase)) {
            throw new IOException("Path outside download folder: " + target);
        }
    }
}
