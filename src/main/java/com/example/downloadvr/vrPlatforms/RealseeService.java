/*
 * Downloads the six face images of one cube-map view into a project folder, runs
 * Avif2PngUtil.convert over that folder, then MyUtils.cubeToSphere. downloadImage derives the
 * folder and the face URLs from the request, starts one async download per face, and blocks until
 * conversion and the sphere step finish. Each face URL is the request URL with its query removed
 * and the character before the extension replaced by the face letter.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.Avif2PngUtil;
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
import java.util.concurrent.ExecutionException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

@Data
@Slf4j
@Service
public class RealseeService {

    @Autowired
    MyUtils myUtils;
    private RestTemplate restTemplate;

    /**
     * Spring builds restTemplate from its builder; the no-argument constructor leaves it null.
     */
    public RealseeService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public RealseeService() {

    }

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        String downloadPath = downloadRequest.getDownloadPath();
        String projectName = downloadRequest.getProjectName();
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // An all-digit view name is incremented, e.g. "0" becomes "1", and that value names the
        // folder and files; digit strings beyond int range make parseInt throw.
        if (viewName.matches("\\d+")) {
            int num = Integer.parseInt(viewName);
            num++;
            viewName = String.valueOf(num);
        } else {
            viewName = downloadRequest.getViewName();
        }
        String finalViewName = viewName;
        // Drops the query string; queryIndex > 0 ignores a "?" at position 0.
        int queryIndex = oldUrl.lastIndexOf("?");
        String readyUrl = oldUrl;
        if (queryIndex > 0) {
            readyUrl = oldUrl.substring(0, queryIndex);
        }
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);
        Path projectFolderPath = Paths.get(downloadPath, "全景六面图下载", currentDate + projectName + "（如视）", "瓦片_" + finalViewName);
        createDirectories(projectFolderPath);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (char c : ch) {
            String finalReadyUrl = readyUrl;
            try {
                // runAsync without an executor uses the common ForkJoin pool; exceptions thrown
                // inside the task fail the future, so the catch below only sees errors from
                // submitting it.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> downloadAndSaveImage(finalViewName, projectFolderPath, c, finalReadyUrl));
                futures.add(future);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }
        // 等待所有CompletableFuture完成
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    // Runs only if all six downloads completed normally; otherwise
                    // mergeFuture.get() throws ExecutionException to the caller.
                    Avif2PngUtil.convert(String.valueOf(projectFolderPath)); // avif转码 png

                    MyUtils.cubeToSphere(projectFolderPath, finalViewName);   //立方体转全景
                });
        // 等待合并过程完成
        mergeFuture.get();
    }

    private void downloadAndSaveImage(String viewName, Path projectFolderPath, char c, String finalReadyUrl) {
        int dotIndex = finalReadyUrl.lastIndexOf('.');
        String finalImageUrl = finalReadyUrl.substring(0, dotIndex - 1) + c + finalReadyUrl.substring(dotIndex);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(finalImageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 检查HTTP响应码
            int responseCode = connection.getResponseCode();
            // A non-200 face is logged and skipped with no file written; finally still
            // disconnects.
            if (responseCode != 200) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, finalImageUrl);
                return;
            }
            // 使用Java NIO API选择文件路径
            String filename = viewName + "_" + c + ".png";
            Path minFilePath = projectFolderPath.resolve(filename);
            // 使用try-with-resources自动关闭资源
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // 读取输入流并写入文件
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", finalImageUrl, e);
                throw e;
            }
        } catch (Exception e) {
            log.error("Error downloading image from URL: {}", finalImageUrl, e);
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // 创建目录（如果不存在）
    private void createDirectories(Path directory) throws IOException {
        // createDirectories also creates any missing parent folders.
        if (!Files.exists(directory)) {
            Files.createDirectories(directory);
        }
    }

}
