/*
 * Downloads the six cube faces of one panorama view from one face URL and saves them as JPEGs in a
 * dated project folder. downloadImage builds a URL for each direction letter and hands it to
 * downloadImageAsync, which runs on a 12-thread pool created for that call. It waits for all six,
 * shuts the pool down, then passes the folder and view name to MyUtils.cubeToSphere. The
 * RestTemplate built in the constructor is the only state kept between calls.
 */
package com.example.downloadvr.vrPlatforms.kujiale;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class KujialeService {
    private final RestTemplate restTemplate;

    public KujialeService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * Blocks until all six faces are saved or one fails; the view name is both the last folder
     * level and the file name prefix.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) {
        String viewName = downloadRequest.getViewName();
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'}; // 定义六个方向
        // 设置请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);

        // 创建一个ThreadPoolExecutor实例,设置线程池大小为12
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

        String url = downloadRequest.getUrl();
        log.info("原始请求" + url);

        // 找到字符串中最后一个问号的位置
        int questionIndex = url.lastIndexOf('?');

        // 创建DateTimeFormatter对象，用于自定义日期样式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

        // 获取当前日期并格式化
        String currentDate = LocalDate.now().format(formatter);

        // 定义目标目录的路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（酷家乐）", viewName);

        // A failure here is only printed; the call continues, and the face writes fail later if
        // the folder is still absent.
        try {
            // 检查目录是否已经存在，如果不存在则创建
            Files.createDirectories(projectFolderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 创建一个用来存放CompletableFuture<Void>的列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 根据六个方向分别发起请求
        for (char direction : directions) {
            // 替换问号前面的字母
            String finalImageUrl = url.substring(0, questionIndex - 1) + direction;
            try {
                // 发起请求获取图片
                futures.add(downloadImageAsync(executor, downloadRequest, entity, projectFolderPath, direction, finalImageUrl));
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        // 等待所有的图片下载任务完成
        try {
            // join rethrows a face failure as a CompletionException; the finally still shuts the
            // pool down, but cubeToSphere is then skipped.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } finally {
            executor.shutdown();
        }

        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * The task succeeds only on a 200 response whose content type includes JPEG; anything else
     * throws IllegalStateException, which fails this future and then the join in downloadImage.
     */
    private CompletableFuture<Void> downloadImageAsync(ThreadPoolExecutor executor, DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char direction, String finalImageUrl) {
        return CompletableFuture.runAsync(() -> {
            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);
            // 检查响应是否成功
            if (response.getStatusCode() == HttpStatus.OK &&
                    response.getHeaders().getContentType() != null &&
                    response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG)) {
                // 保存图片文件
                String fileName = downloadRequest.getViewName() + "_" + direction + ".jpg";
                // The same view on the same day maps to the same file name, e.g. "living_r.jpg".
                File file = new File(projectFolderPath.toFile(), fileName);
                if (!file.exists()) {
                    try {
                        // false means the file appeared between the exists check and this call;
                        // the task then ends without writing and still completes normally.
                        if (!file.createNewFile()) {
                            log.info("Failed to create file: " + file.getAbsolutePath());
                            return; // 终止执行，因为文件创建失败
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The stream truncates any existing file, and a write error is rethrown unchecked
                // so it fails this face's future.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to write file: " + file.getAbsolutePath(), e);
                }
            } else {
                throw new IllegalStateException("Unexpected response for face " + direction + ": "
                        + response.getStatusCode() + ", " + response.getHeaders().getContentType());
            }

        }, executor);
    }
}
