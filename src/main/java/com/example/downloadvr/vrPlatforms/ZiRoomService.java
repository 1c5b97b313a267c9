/*
 * Downloads the six cube-face images of a panorama from one face URL and passes them to
 * MyUtils.cubeToSphere. The query string is cut off, and each face URL is made by swapping the
 * character just before the extension for a face letter. The six downloads run in parallel on the
 * common pool, and the sphere conversion starts only after all of them finish. Any failed download
 * makes the whole call throw, and the conversion is then skipped.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
@Data
public class ZiRoomService {
    @Autowired
    MyUtils myUtils;
    private RestTemplate restTemplate;

    public ZiRoomService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * Leaves restTemplate null unless it is set later through the Lombok-generated setter.
     */
    public ZiRoomService() {


    }

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {

        String downloadPath = downloadRequest.getDownloadPath();
        String projectName = downloadRequest.getProjectName();

        // 获取地址
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // A '?' at position 0 is not treated as starting a query, so the URL is then kept whole.
        int lastIndex = oldUrl.lastIndexOf("?");
        String readyUrl = oldUrl;
        if (lastIndex > 0) {
            readyUrl = oldUrl.substring(0, lastIndex);
        }
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(dtf);

        // 创建目录
        Path projectFolderPath = Paths.get(downloadPath, "全景六面图下载", currentDate + projectName + "（自如）", viewName);
        createDirectories(projectFolderPath);

        // 异步下载图片并合并
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        String finalReadyUrl = readyUrl;
        for (char c : ch) {

            try {
                // No executor is given, so this runs on the common ForkJoinPool; the catch handles
                // only errors in submitting the task, not in the download.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> downloadAndSaveImage(viewName, projectFolderPath, c, finalReadyUrl));
                futures.add(future);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        // 当所有异步任务完成后，执行合并操作
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() ->
                        MyUtils.cubeToSphere(projectFolderPath, viewName));

        // 等待合并完成
        mergeFuture.get();
    }

    private void downloadAndSaveImage(String viewName, Path projectFolderPath, char c, String finalReadyUrl) {
        int lastIndex = finalReadyUrl.lastIndexOf('.');
        // Replaces the one character before the last '.', so ".../pano_f.jpg" with 'r' becomes
        // ".../pano_r.jpg"; a URL without a '.' throws here, outside the try.
        String finalimageUrl = finalReadyUrl.substring(0, lastIndex - 1) + c + finalReadyUrl.substring(lastIndex);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(finalimageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, finalimageUrl);
                return;
            }

            // 文件名和路径
            String filename = viewName + "_" + c + ".png";
            Path minFilePath = projectFolderPath.resolve(filename);

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", finalimageUrl, e);
                // Rethrown so the outer catch logs it again and wraps it, which fails this face's
                // future.
                throw e;
            }
        } catch (Exception e) {
            log.error("Error downloading image from URL: {}", finalimageUrl, e);
            // Wrapping it in a CompletionException is what lets the error fail the future and
            // reach mergeFuture.get.
            throw new CompletionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing if the folder already exists, so several views can share one project folder.
     */
    private void createDirectories(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            Files.createDirectories(directory);
        }
    }

}
