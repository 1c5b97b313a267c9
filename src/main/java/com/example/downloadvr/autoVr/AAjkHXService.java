/*
 * Builds equirectangular panoramas from a local JSON file of shoot spots. Each spot runs on the
 * view pool, which creates the spot's folder, downloads its cube face URLs in parallel on the
 * separate face pool, retries any face still missing, checks that every face file exists on disk
 * with a valid size, and only then calls MyUtils.cubeToSphere. Each view thread blocks in join
 * until its faces finish. A face pool shared with the views could therefore fill with waiting view
 * tasks and stall, which is why the two pools are kept apart.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class AAjkHXService {

    // 配置常量
    private static final int MAX_RETRIES = 3;         // 最大重试次数
    /**
     * Caps how many spots are processed at once; each of these threads mostly waits on face
     * downloads running in the face pool.
     */
    private static final int VIEW_THREADS = 10;       // 视角处理线程数
    private static final int FACE_THREADS = 20;       // 面下载线程数
    private static final int RETRY_DELAY_MS = 500;    // 重试延迟
    /**
     * A face file under 10240 bytes counts as invalid, both right after streaming and when an
     * existing file is checked.
     */
    private static final long MIN_FILE_SIZE = 10240;  // 最小文件大小 (10KB)

    public static void main(String[] args) {
        ExecutorService viewExecutor = null;
        ExecutorService faceDownloadExecutor = null;

        try {
            // 1. 读取数据文件
            String filePath = "src/main/resources/static/mockResponse.txt";
            StringBuilder contentBuilder = new StringBuilder();

            // Each line gets a "\n" appended, which the JSON parser treats as whitespace.
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    contentBuilder.append(currentLine).append("\n");
                }
            }

            // 2. 解析JSON数据
            String mockResponse = contentBuilder.toString();
            // The date is taken once, so every view goes under the same folder even if the run
            // passes midnight.
            String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            JSONObject jsonObject = new JSONObject(mockResponse);
            // A missing key on this path throws JSONException, which lands in the catch below, and
            // both pools are still shut down in finally.
            JSONArray viewsList = jsonObject.getJSONObject("result")
                    .getJSONObject("vrdata")
                    .getJSONObject("HouseData")
                    .getJSONArray("ShootSpots");

            log.info("开始下载，共 {} 个视角", viewsList.length());

            // 3. 创建线程池
            viewExecutor = Executors.newFixedThreadPool(VIEW_THREADS);
            faceDownloadExecutor = Executors.newFixedThreadPool(FACE_THREADS);

            // 4. 处理每个视角
            List<CompletableFuture<Void>> viewFutures = new ArrayList<>();

            for (int i = 0; i < viewsList.length(); i++) {
                final JSONObject view = viewsList.getJSONObject(i);
                final int viewIndex = i;
                // faceDownloadExecutor is assigned twice and so is not effectively final; the
                // lambda needs this final copy to capture it.
                final ExecutorService finalFaceDownloadExecutor = faceDownloadExecutor;

                CompletableFuture<Void> future = CompletableFuture.runAsync(
                        () -> processView(view, currentDate, finalFaceDownloadExecutor, viewIndex, viewsList.length()),
                        viewExecutor
                );
                viewFutures.add(future);
            }

            // 5. 等待所有视角处理完成
            CompletableFuture.allOf(viewFutures.toArray(new CompletableFuture[0])).join();
            log.info("所有视角下载完成！");

        } catch (Exception e) {
            log.error("主流程异常", e);
        } finally {
            // 关闭线程池
            shutdownExecutor(viewExecutor, "视角处理");
            shutdownExecutor(faceDownloadExecutor, "面下载");
        }
    }

    /**
     * A null executor is skipped, which happens when an exception is thrown before the pools are
     * created. Otherwise it waits up to 2 minutes, then forces shutdown, and if interrupted it
     * restores the thread's interrupt flag.
     */
    private static void shutdownExecutor(ExecutorService executor, String name) {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(2, TimeUnit.MINUTES)) {
                    log.warn("{} 线程池未能在2分钟内完成，强制关闭", name);
                    executor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                log.error("{} 线程池关闭被中断", name, ie);
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    // 处理单个视角
    private static void processView(JSONObject view, String currentDate,
                                    ExecutorService faceDownloadExecutor,
                                    int viewIndex, int totalViews) {
        String viewName = null;
        Path viewPath = null;

        try {
            // 1. 获取视角信息
            viewName = view.getString("Name");
            // The 1-based, zero-padded index keeps folders distinct when two spots share a name,
            // e.g. index 0 named "Living Room" becomes "001_Living_Room".
            String uniqueViewName = String.format("%03d_%s", viewIndex + 1, sanitizeFileName(viewName));
            JSONArray faceList = view.getJSONArray("PanoImagesUrl");

            // 2. 创建目录
            viewPath = Paths.get("全景六面图下载",currentDate + "XXX项目(安居客)", uniqueViewName);
            // createDirectories does nothing if the folder already exists, so a rerun reuses the
            // folder and keeps any valid faces already there.
            Files.createDirectories(viewPath);

            log.info("[{}/{}] 开始下载视角: {}", viewIndex + 1, totalViews, viewName);

            // 3. 下载所有面
            boolean downloadSuccess = downloadAllFaces(faceList, viewPath, uniqueViewName, faceDownloadExecutor);

            // Synthesis needs every face file, so a view that fails validation is logged and left
            // unmerged.
            if (!downloadSuccess) {
                log.error("[{}/{}] 视角 {} 下载失败，跳过合成", viewIndex + 1, totalViews, viewName);
                return;
            }

            // 4. 合成
            log.info("[{}/{}] 开始合成视角: {}", viewIndex + 1, totalViews, viewName);
            MyUtils.cubeToSphere(viewPath, uniqueViewName);
            log.info("[{}/{}] 合成完成: {}", viewIndex + 1, totalViews, viewName);

        } catch (Exception e) {
            log.error("处理视角异常: {}", viewName, e);
        }
    }

    /**
     * The AtomicInteger count only decides whether a retry pass runs. The result comes from
     * checking the files on disk, so a face another run already saved still counts.
     */
    private static boolean downloadAllFaces(JSONArray faceList, Path viewPath,
                                            String viewName, ExecutorService executor)
            throws JSONException {
        int faceCount = faceList.length();
        // Atomic because the success increments come from several face-pool threads at once.
        AtomicInteger successCount = new AtomicInteger(0);

        // 下载所有面
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        for (int j = 0; j < faceCount; j++) {
            final int faceIndex = j;
            // A non-string entry throws JSONException here, which reaches processView's catch;
            // tasks already submitted for earlier faces keep running.
            final String imageUrl = faceList.getString(j);

            CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                boolean success = downloadFaceWithRetry(imageUrl, viewPath, viewName, faceIndex);
                if (success) {
                    successCount.incrementAndGet();
                }
                return success;
            }, executor);

            futures.add(future);
        }

        // 等待所有下载完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 验证下载结果
        int downloadedCount = successCount.get();
        log.info("视角 {} 下载完成: {}/{} 个面", viewName, downloadedCount, faceCount);

        if (downloadedCount < faceCount) {
            log.warn("视角 {} 有 {} 个面下载失败", viewName, faceCount - downloadedCount);

            // 尝试重新下载失败的面
            retryFailedFaces(faceList, viewPath, viewName, executor);
        }

        // 最终验证所有必需文件
        return validateAllFaces(viewPath, faceCount);
    }

    /**
     * Picks faces by what is on disk rather than by the first pass's results, and gives each
     * missing face another full set of up to 3 attempts. Return values are ignored because
     * validateAllFaces decides the outcome.
     */
    private static void retryFailedFaces(JSONArray faceList, Path viewPath,
                                         String viewName, ExecutorService executor)
            throws JSONException {
        log.info("开始重试视角 {} 失败的面", viewName);

        List<CompletableFuture<Void>> retryFutures = new ArrayList<>();

        for (int j = 0; j < faceList.length(); j++) {
            final int faceIndex = j;
            final Path filePath = getFaceFilePath(viewPath, viewName, faceIndex);

            // 检查文件是否存在且有效
            if (!isValidFile(filePath)) {
                final String imageUrl = faceList.getString(j);

                retryFutures.add(CompletableFuture.runAsync(() -> {
                    downloadFaceWithRetry(imageUrl, viewPath, viewName, faceIndex);
                }, executor));
            }
        }

        // When every face is already valid, there is nothing to wait for or log.
        if (!retryFutures.isEmpty()) {
            CompletableFuture.allOf(retryFutures.toArray(new CompletableFuture[0])).join();
            log.info("重试完成，共重试 {} 个面", retryFutures.size());
        }
    }

    /**
     * Returns true only when indices 0 to expectedCount-1 all have a valid file. With
     * expectedCount 0 it returns true.
     */
    private static boolean validateAllFaces(Path viewPath, int expectedCount) {
        int validCount = 0;

        for (int i = 0; i < expectedCount; i++) {
            // getFaceFilePath does not use the view name, so "temp" gives the same paths the
            // downloads wrote.
            Path filePath = getFaceFilePath(viewPath, "temp", i);
            if (isValidFile(filePath)) {
                validCount++;
            }
        }

        boolean isValid = validCount == expectedCount;
        if (!isValid) {
            log.error("验证失败: 期望 {} 个面，实际有效 {} 个面", expectedCount, validCount);
        }

        return isValid;
    }

    // 带重试的下载方法
    private static boolean downloadFaceWithRetry(String imageUrl, Path viewPath,
                                                 String viewName, int faceIndex) {
        Path filePath = getFaceFilePath(viewPath, viewName, faceIndex);

        // Each attempt first checks for an existing valid file, so a face already on disk succeeds
        // without a network request.
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            try {
                // 检查文件是否已经存在且有效
                if (isValidFile(filePath)) {
                    log.debug("文件已存在且有效，跳过下载: {}", filePath.getFileName());
                    return true;
                }

                // 下载文件
                if (downloadFace(imageUrl, filePath)) {
                    // 再次验证文件
                    if (isValidFile(filePath)) {
                        log.debug("下载成功: {}", filePath.getFileName());
                        return true;
                    } else {
                        log.warn("下载的文件无效 [尝试{}/{}]: {}", retry + 1, MAX_RETRIES, filePath.getFileName());
                        // Removes the undersized file so it is not left behind after the last
                        // attempt.
                        Files.deleteIfExists(filePath);
                    }
                }

                // 重试延迟
                if (retry < MAX_RETRIES - 1) {
                    Thread.sleep(RETRY_DELAY_MS);
                }

            } catch (Exception e) {
                // This also catches an InterruptedException from the sleep, and the loop goes on
                // to the next attempt.
                log.warn("下载异常 [尝试{}/{}]: {}", retry + 1, MAX_RETRIES, imageUrl, e);
            }
        }

        log.error("下载失败，已达最大重试次数: {}", imageUrl);
        return false;
    }

    // 下载单个面
    private static boolean downloadFace(String imageUrl, Path filePath) throws IOException {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Connect timeout is 10 s and read timeout is 30 s, so a stalled server fails the attempt
        // instead of hanging the face thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        try {
            // Any status other than 200, such as 206 or 304, counts as a failed attempt.
            if (connection.getResponseCode() != 200) {
                log.warn("HTTP响应码异常: {} - {}", connection.getResponseCode(), imageUrl);
                return false;
            }

            // 使用临时文件下载，确保原子性
            Path tempFile = Files.createTempFile(filePath.getParent(), "download_", ".tmp");
            try {
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream fileOut = new FileOutputStream(tempFile.toFile())) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytes = 0;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        fileOut.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                    }

                    fileOut.flush();

                    // 验证下载的文件大小
                    if (totalBytes < MIN_FILE_SIZE) {
                        log.warn("下载的文件过小: {} bytes", totalBytes);
                        Files.deleteIfExists(tempFile);
                        return false;
                    }
                }

                // 原子性地移动文件
                Files.move(tempFile, filePath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);

                return true;
            } finally {
                // Removes the temp file after a failure; after a successful move it no longer
                // exists and this does nothing.
                Files.deleteIfExists(tempFile);
            }

        } finally {
            connection.disconnect();
        }
    }

    // 验证文件是否有效
    private static boolean isValidFile(Path filePath) {
        // A file is valid when it exists and is at least MIN_FILE_SIZE bytes; an IOException while
        // checking counts as invalid.
        try {
            if (!Files.exists(filePath)) {
                return false;
            }

            long fileSize = Files.size(filePath);
            if (fileSize < MIN_FILE_SIZE) {
                log.debug("文件过小: {} - {} bytes", filePath.getFileName(), fileSize);
                return false;
            }

            return true;

        } catch (IOException e) {
            log.warn("验证文件时出错: {}", filePath, e);
            return false;
        }
    }

    // 获取面文件路径
    private static Path getFaceFilePath(Path viewPath, String viewName, int faceIndex) {
        // viewName is not part of the file name, e.g. faceIndex 2 gives "2_u.jpg" whatever name is
        // passed.
        String suffix = getFaceSuffix(faceIndex);
        String fileName = String.format("%d_%s.jpg", faceIndex, suffix);
        return viewPath.resolve(fileName);
    }

    // 获取面后缀
    private static String getFaceSuffix(int faceIndex) {
        // Maps indices 0 to 5 to r, l, u, d, f, b. Higher indices become "unknown", and the index
        // prefix still keeps their names distinct, e.g. "6_unknown.jpg".
        switch (faceIndex) {
            case 0:
                return "r";
            case 1:
                return "l";
            case 2:
                return "u";
            case 3:
                return "d";
            case 4:
                return "f";
            case 5:
                return "b";
            default:
                return "unknown";
        }
    }

    // 清理文件名
    private static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return "unnamed";
        }
        // Replaces characters that Windows forbids in file names, and any run of whitespace, with
        // "_", e.g. "A/B  C" becomes "A_B_C".
        return fileName.replaceAll("[<>:\"/\\\\|?*]", "_")
                .replaceAll("\\s+", "_")
                .trim();
    }
}
