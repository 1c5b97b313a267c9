/*
 * Downloads the six cube-face images of one panorama view into a dated folder whose name ends in a
 * "()" suffix, then passes that folder to MyUtils.cubeToSphere. downloadImage builds one URL per
 * face, creates the folder, and starts one downloadImageAsync task per face. Each task fetches the
 * bytes with the shared RestTemplate and writes a file named after the view and the face. The
 * method waits for all tasks before running the conversion.
 */
package com.example.downloadvr.vrPlatforms.dmwsj;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * > 下载给定url的六面图像。
 */
@Slf4j
@Service
public class DmwsjService {
    /**
     * Appended to the folder name right after the project name, e.g. project "P" gives the folder
     * "<yyyyMMdd>P()" under 全景六面图下载, with the view name folder inside it.
     */
    private static final String platform = "()";
    private final RestTemplate restTemplate;

    @Autowired
    MyUtils myUtils;

    /**
     * One RestTemplate per bean, reused concurrently by all face tasks.
     */
    public DmwsjService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * 为每个面生成对应的图片URL并并发下载，保存到项目文件夹中，全部完成后调用cubeToSphere。
     * @param downloadRequest 包含Url、DownloadPath、ProjectName和ViewName属性。
     *@throws ExecutionException 如果任务抛出异常。
     * @throws InterruptedException 如果线程被中断。
     */

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws ExecutionException, InterruptedException {
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        Executors.newFixedThreadPool(12);
        String url = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        //创建文件夹
        // 根据项目名称和视图名称创建文件夹名称

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);

        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);

        try {
            Files.createDirectories(projectFolderPath); // 创建文件夹
        } catch (IOException e) {
            // A folder that cannot be created aborts the call before any URL is built or any
            // download is started.
            throw new UncheckedIOException(e); // 文件夹创建过程中出现异常
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (char c : ch) {
            // 将最后一个.之前的字符替换为面标识
            int dotIndex = url.lastIndexOf('.');   //找最后一个.的位置
            // Replaces the one character before the last dot with the face letter, e.g.
            // ".../view_f.jpg" becomes ".../view_u.jpg" for 'u'. dotIndex is the same on every
            // pass because url does not change; a missing dot, or a dot at index 0, throws here,
            // outside the try.
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);
            log.info("生成最终:" + finalImageUrl);
            try {
                // The catch only sees a failure to submit the task; download errors come out of
                // the join below.
                futures.add(downloadImageAsync(downloadRequest, entity, projectFolderPath, c, finalImageUrl));
            } catch (Exception e) {
                log.info(e.getMessage());
            }



        }

        // Wait for all tasks to finish
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Runs only if the join did not throw, that is, when every face task completed normally;
        // faces with a non-image response still count as completed.
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * > DownloadImageAsync方法使用CompletableFuture类以异步方式下载图像。
     *
     * @param downloadRequest 其中包含要下载的图像的url以及要用于保存下载的图像的project和viewname。
     * @param entity 包含要下载的内容类型的HTTP头的HTTP实体。
     * @param projectFolderPath 保存图像的文件夹路径。
     * @param c 要下载的图像的面。
     * @param finalImageUrl 要下载的图像的url。
     * @return 下载任务的CompletableFuture
     */
    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char c, String finalImageUrl) {
        // With no executor argument, runAsync schedules the task on ForkJoinPool.commonPool(),
        // which it shares with other users of that pool in the JVM.
        return CompletableFuture.runAsync(() -> {
            // A 4xx or 5xx status throws from exchange under RestTemplate's default error handler.
            // The save below needs status 200 and a content type that includes PNG or JPEG.
            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

            // 检查内容类型是否为图像
            if (response.getStatusCode() == HttpStatus.OK &&
                    response.getHeaders().getContentType() != null
                            && (response.getHeaders().getContentType().includes(MediaType.IMAGE_PNG)
                    || response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG))) {

                // 动态生成文件名
                String fileName = downloadRequest.getViewName() + "_" + c + ".png";

                // The file always gets a .png name, e.g. "hall_d.png", whatever image type was
                // received.
                File file = new File(projectFolderPath.toFile(), fileName);

                // 如果文件不存在则创建
                if (!file.exists()) {
                    try {
                        boolean created = file.createNewFile();
                        if (!created) {
                            log.info("Failed to create file: " + file.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // 将响应体中的图像保存到本地文件
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // Truncates any existing file; a null body raises NullPointerException and an
                    // IO error is rethrown unchecked, and both fail this face's future.
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                log.info("响应类型有误");
            }
        });
    }





}
