/*
 * Downloads the six cube faces of one scene by rewriting the face letter in a single image URL,
 * saves each face as <viewName>_<face>.png in a dated folder prefixed with the two-digit scene
 * number, and then passes that folder to MyUtils.cubeToSphere. downloadImage builds all six URLs
 * and starts one asynchronous HttpURLConnection fetch per face. It waits for all of them before
 * converting.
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

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class XGJService {

    private static final String platform = "";

    @Autowired
    MyUtils myUtils;

    /* 全景六面图下载 */
    public void downloadImage(DownloadRequest downloadRequest, int sceneSeq) throws ExecutionException, InterruptedException {

        String viewName = downloadRequest.getViewName();
        char[] ch = {'r','l','u','d','b','f'};

        // 设置Accept头，请求JPEG图片
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));

        String url = downloadRequest.getUrl();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);

        // 格式化 sceneSeq 并添加下划线
        String seqPrefix = String.format("%02d_", sceneSeq);


        // 组合字符串
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", (currentDate + downloadRequest.getProjectName() + "") , seqPrefix + viewName);
        // 创建文件夹
        Path newProjectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        log.info(String.valueOf(newProjectFolderPath));

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (char c : ch) {
            int dotIndex = url.lastIndexOf('.');
            // With c = 'l', ".../pano_f.jpg" becomes ".../pano_l.jpg"; this needs a dot with at
            // least one character before it.
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);

            try {
                // The catch only covers creating the task; failures inside a task surface later at
                // join.
                futures.add(downloadImageAsync(downloadRequest, newProjectFolderPath, c, finalImageUrl));
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        // join throws CompletionException if any face task threw, and the conversion is then
        // skipped.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 所有下载任务完成后，执行转换立方体操作
        String realFolderName = newProjectFolderPath.getFileName().toString();
        // The actual folder name, including the sequence prefix and any suffix, is passed as the
        // cube name, while the face files are named with viewName.
        MyUtils.cubeToSphere(newProjectFolderPath, realFolderName);

    }

    public CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, Path projectFolderPath, char c, String finalImageUrl) {

        // No executor is given, so the tasks run on CompletableFuture's default async pool.
        return CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(finalImageUrl);

                // 创建连接对象
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                int responseCode = httpConn.getResponseCode();

                // 检查HTTP响应码是否为200（OK）
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String contentType = httpConn.getContentType();

                    // A non-image type or a non-200 code is only logged, so that face is missing
                    // at conversion.
                    if (contentType != null && (contentType.contains("image/png") || contentType.contains("image/jpeg") )) {
                        String filename = "";

                        char jd = (c);
                        // When the URL contains this substring, the l and r faces are saved under
                        // each other's letters; the other faces keep their letters.
                        if (finalImageUrl.contains("hkvrdata")) { // 交换 l 和 r
                            if (c == 'l') {
                                jd = 'r';
                            } else if (c == 'r') {
                                jd = 'l';
                            }
                        }
                        filename = downloadRequest.getViewName() + "_" + jd + ".png";

                        Path filePath = projectFolderPath.resolve(filename);
                        if (!filePath.toFile().exists()) {
                            if (!filePath.toFile().createNewFile()) {
                                log.info("Failed to create file: " + filePath.toAbsolutePath());
                            }
                        }

                        // FileOutputStream truncates the file, so a repeated download overwrites
                        // it.
                        try (InputStream inputStream = new BufferedInputStream(httpConn.getInputStream());
                             FileOutputStream fileOutputStream = new FileOutputStream(filePath.toFile())) {

                            byte[] dataBuffer = new byte[4096];
                            int bytesRead;

                            while ((bytesRead = inputStream.read(dataBuffer)) != -1) {
                                fileOutputStream.write(dataBuffer, 0, bytesRead);
                            }
                        }
                    } else {
                        log.info("响应类型有误");
                    }
                } else {
                    log.info("服务器响应码: " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown unchecked, so the failure completes this face's future exceptionally.
                throw new UncheckedIOException(e);
            }
        });
    }


}
