/*
 * Fetches a JSON document from a fixed URL, reads its "cameras" array and handles each camera on a
 * 12-thread pool. For each camera, six named face images are downloaded concurrently on the common
 * pool into a date-named folder, and MyUtils.cubeToSphere runs once all six tasks have finished.
 * main only creates an instance and starts this flow.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
public class AAjkNKService {

    /**
     * Used both as the BufferedInputStream size and as the copy chunk size.
     */
    private static final int BUFFER_SIZE = 8192; // 8KB buffer size

    //全局综合下载
    public static void main(String[] args) {
        AAjkNKService downloader = new AAjkNKService();
        downloader.startDownloadProcess();
    }

    /**
     * For any status other than 200, only the code is logged and nothing is downloaded.
     */
    public void startDownloadProcess() {
        String urlStr = "https://wos.anjukestatic.com/quoNmLkJqys/aerial/20240906172339801_57721";
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = establishConnection(url);
            int responseCode = connection.getResponseCode();
            log.info("Response Code : " + responseCode);
            if (responseCode == 200) {
                String response = readResponse(connection);
                processJsonResponse(response);
            }
        } catch (Exception e) {
            log.error("Error during download", e);
        }
    }

    private HttpURLConnection establishConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Sent on every request made through this method, including the image downloads.
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.connect();
        return connection;
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        // Line breaks are dropped and bytes are decoded as UTF-8.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        }
    }

    private void processJsonResponse(String jsonResponse) throws InterruptedException {
        // Each camera task blocks in mergeFuture.get, so at most 12 cameras are downloading or
        // merging at any one time.
        ExecutorService executor = Executors.newFixedThreadPool(12);
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            JSONArray viewsList = jsonObject.getJSONArray("cameras");
            for (int i = 0; i < viewsList.length(); i++) {
                JSONObject view = viewsList.getJSONObject(i);
                executor.submit(() -> {
                    try {
                        // Exceptions are logged inside the task because the Future from submit is
                        // never read.
                        processView(view);
                    } catch (Exception e) {
                        log.info("下载图片时发生错误: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            log.error("Error processing JSON response", e);
        }
        // Called after all cameras are submitted; it waits up to one hour, and an interrupt
        // propagates to startDownloadProcess's catch.
        executor.shutdown();
        if (!executor.awaitTermination(1, TimeUnit.HOURS)) { // Wait for all tasks to finish
            executor.shutdownNow();
        }
    }

    private void processView(JSONObject view) throws JSONException, ExecutionException, InterruptedException {
        String viewName = view.getString("name");
        // "images" is an object keyed by face name, so the logged length counts every key, not
        // just the six that are downloaded.
        JSONObject faceList = view.getJSONObject("images");
        log.info("面的数量：" + faceList.length());
        downloadFaces(viewName, faceList);
    }

    private void downloadFaces(String viewName, JSONObject faceList) throws ExecutionException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // The first letter of each key becomes the file suffix: b, l, f, r, u, d.
        List<String> faceKeys = Arrays.asList("behind", "left", "front", "right", "up", "down");
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Normalizing and then checking the prefix rejects camera names such as "../x" that would
        // resolve outside the base folder.
        Path basePath = Paths.get("全景六面图下载", currentDate + "XXX项目（安居客鸟瞰图）").normalize();
        Path viewPath = basePath.resolve(viewName).normalize();
        if (!viewPath.startsWith(basePath)) {
            log.error("视角名称无效，跳过: {}", viewName);
            return;
        }

        for (String faceKey : faceKeys) {
            // optString returns "" for a missing key, so downloadImage logs that face and writes
            // no file for it.
            String imageUrl = faceList.optString(faceKey);
            futures.add(downloadImageAsync(viewPath, faceKey, viewName, imageUrl));
        }

        // downloadImage catches its IOExceptions, so the merge still runs when some faces failed.
        // thenRunAsync runs the merge on the common pool.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> MyUtils.cubeToSphere(viewPath,viewName));
        // Blocks this camera's pool thread until the merge finishes; any failure arrives wrapped
        // in ExecutionException.
        mergeFuture.get();
    }

    private CompletableFuture<Void> downloadImageAsync(Path viewPath, String face, String viewName, String imageUrl) {
        // With no executor given, the download runs on ForkJoinPool.commonPool, and the value
        // downloadImage returns is discarded.
        return CompletableFuture.runAsync(() -> downloadImage(viewPath, face, viewName, imageUrl));
    }

    private CompletableFuture<Void> downloadImage(Path viewPath, String face, String viewName, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            log.error("Image URL is null or empty for face: {}", face);
            return null;
        }
        try {
            HttpURLConnection connection = establishConnection(new URL(imageUrl));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                saveImageToFile(viewPath, connection, face, viewName);
            } else {
                log.error("访问无效 {} for URL: {}", connection.getResponseCode(), imageUrl);
                // The connection is disconnected here only on a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            log.error("Error during download for face: {}, URL: {}", face, imageUrl, e);
        }
        return null;
    }

    private void saveImageToFile(Path viewPath, HttpURLConnection connection, String face, String viewName) throws IOException {
        // The camera folder is created only once a face gets a 200 response.
        Files.createDirectories(viewPath);
        // E.g. camera "A1" and face "behind" give "A1_b.jpg"; the prefix check rejects names that
        // normalize outside the camera folder.
        Path minFilePath = viewPath.resolve(viewName + "_" + face.charAt(0) + ".jpg").normalize();
        if (!minFilePath.startsWith(viewPath.normalize())) {
            throw new IOException("Invalid file name for view: " + viewName);
        }
        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
             FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
            byte[] dataBuffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = input.read(dataBuffer, 0, BUFFER_SIZE)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
            log.info("Image downloaded successfully to " + minFilePath);
        }
    }
}
