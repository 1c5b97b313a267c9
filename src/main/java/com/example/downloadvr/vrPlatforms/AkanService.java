/*
 * Downloads the six faces of a panorama as PNG files in parallel and joins them into a sphere
 * image whose name carries a running sequence number. downloadImage builds the face URLs and
 * submits one downloadImageAsync task per face. After waiting for all of them, it takes the next
 * counter value for the output name and calls MyUtils.cubeToSphere. The counter is the only state
 * kept between calls.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Slf4j
public class AkanService {
    @Autowired
    MyUtils myUtils;
    private static final String platform = "";

    /**
     * Shared by every call on this service instance. getAndIncrement keeps the numbers distinct
     * even under concurrent requests; the counter starts at 1 and is never reset.
     */
    private final AtomicInteger panoramaCounter = new AtomicInteger(1);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws ExecutionException, InterruptedException {
        String viewName = downloadRequest.getViewName();
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        String url = downloadRequest.getUrl();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);
        Path projectFolderPath =  Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, "瓦片_" + viewName);
        // The same normalized prefix check the file paths get. A view or project name that leaves
        // the download path aborts before any folder is made.
        if (!isWithin(Paths.get(downloadRequest.getDownloadPath()), projectFolderPath)) {
            throw new IllegalArgumentException("Path is outside the download folder: " + projectFolderPath);
        }

        // All later steps use the returned path, not projectFolderPath.
        Path directoriesWithSuffix = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (char c : ch) {
            int dotIndex = url.lastIndexOf('.');
            // Replaces the character before the last dot with the face letter; for example,
            // .../x_f.png with c = l becomes .../x_l.png. A URL without a usable dot makes
            // substring throw.
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);
            log.info("生成最终:" + finalImageUrl);
            // 启动异步下载任务
            try {
                // Faces start together with no delay, since runAsync only queues each task.
                futures.add(downloadImageAsync(downloadRequest, directoriesWithSuffix, c, finalImageUrl));
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }
        // A task that threw UncheckedIOException makes join throw. The counter is then left
        // unchanged and the sphere step is skipped.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        int seq = panoramaCounter.getAndIncrement();
        // Example: seq 3 and view hall give 03_hall. %02d pads only up to two digits, so seq 100
        // gives 100_hall.
        String indexedViewName = String.format("%02d_%s", seq, viewName);
        MyUtils.cubeToSphere(directoriesWithSuffix, indexedViewName);
    }

    public CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest,
                                                      Path projectFolderPath,
                                                      char c,
                                                      String finalImageUrl) {
        return CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(finalImageUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                int responseCode = httpConn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 检查Content-Type是否为图片类型
                    String contentType = httpConn.getContentType();
                    // Accepts any type containing image/ or application/octet-stream; a missing
                    // Content-Type fails the check. Either rejection disconnects and ends the task
                    // normally without writing a file.
                    if (contentType != null && (contentType.contains("image/png") || contentType.contains("image/jpeg") || contentType.contains("application/octet-stream") || contentType.contains("image/"))) {
                        String filename = "";
                        char jd = c;
                        // For URLs containing either marker substring, the l and r images are
                        // saved under each other's letter, so the l image becomes <view>_r.png.
                        // The other faces keep their own letter.
                        if (finalImageUrl.contains("hkvrdata") || finalImageUrl.contains("livedeco")) {
                            if (c == 'l') {
                                jd = 'r';
                            } else if (c == 'r') {
                                jd = 'l';
                            }
                        }
                        // The name always ends in .png, whatever Content-Type was received.
                        filename = downloadRequest.getViewName() + "_" + jd + ".png";
                        Path filePath = projectFolderPath.resolve(filename);
                        if (!isWithin(projectFolderPath, filePath)) {
                            log.info("Path is outside the download folder: " + filePath);
                            return;
                        }

                        // 确保文件存在，如果不存在则创建它
                        if (!filePath.toFile().exists() && !filePath.toFile().createNewFile()) {
                            log.info("Failed to create file: " + filePath.toAbsolutePath());
                        }

                        try (InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                             FileOutputStream fileOutputStream = new FileOutputStream(filePath.toFile())) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                            }
                        }
                    } else {
                        log.info("响应类型有误");
                        httpConn.disconnect();
                    }
                } else {
                    log.info("服务器响应码: " + responseCode);
                    httpConn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Wrapped unchecked because the Runnable cannot throw checked exceptions; this
                // fails the face's future and therefore the join.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static boolean isWithin(Path base, Path target) {
        return target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
    }
}
