/*
 * Downloads the six cube faces of one panorama view as whole images and then converts them into a
 * sphere image. downloadImage builds a dated project folder from the request, derives six face
 * URLs by swapping one letter of the sample URL, and starts one asynchronous download per face
 * through a RestTemplate. Each download checks the response type and writes view_face.jpg or
 * view_face.png into the project folder. Once all six tasks have finished, MyUtils.cubeToSphere
 * runs on that folder.
 */
package com.example.downloadvr.vrPlatforms.sanweijia;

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
import java.util.concurrent.CompletableFuture;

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

@Service
@Slf4j
public class VJia3Service {

    /**
     * Built once from the Spring RestTemplateBuilder and shared by all six concurrent downloads.
     */
    private final RestTemplate restTemplate;
    /**
     * Appended to the project folder name after the date and the project name.
     */
    private static final String platform = "()";

    public VJia3Service(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) {

        String viewName = downloadRequest.getViewName();
        // Each letter becomes both the face letter in the URL and the suffix of the saved file
        // name.
        char[] ch = {'r','l','u','d','b','f'};

        // The Accept header asks for JPEG only, and the same entity is reused for every face
        // request.
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);

        Path baseFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载");
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        // An escaping path only logs and returns, so no download and no sphere step happen; a
        // failed directory creation, by contrast, throws.
        if (!isInside(baseFolder, projectFolderPath)) {
            log.error("项目目录不在下载目录内：{}", projectFolderPath);
            return;
        }
        try {
            Files.createDirectories(projectFolderPath);
        } catch (IOException e) {
            log.error("项目目录创建失败：{}", projectFolderPath, e);
            throw new UncheckedIOException(e);
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        String url = downloadRequest.getUrl();
        for (char c : ch) {
            // Swap the face letter just before the file extension
            int dotIndex = url.lastIndexOf('.');
            // Replaces the one character before the last dot, so "…/pano_f.jpg" with r gives
            // "…/pano_r.jpg"; a URL with no dot makes dotIndex -1 and substring throws.
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);

            log.info("finalImageUrl:" + finalImageUrl);
            futures.add(down(downloadRequest, entity, projectFolderPath, c, finalImageUrl));
        }
        // Each task catches its own exceptions, so join waits for all six without a download error
        // reaching here; cubeToSphere then runs even if some faces were not saved.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        MyUtils.cubeToSphere(projectFolderPath,viewName);
    }

    private CompletableFuture<Void> down(DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char c, String finalImageUrl) {
        // runAsync without an executor runs the task on the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            log.info("开始下载图片，地址：{}，视图名称：{}，标识字符：{}", finalImageUrl, downloadRequest.getViewName(), c);
            try {
                ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

                log.info("图片请求响应状态码：{}，内容类型：{}", response.getStatusCode(), response.getHeaders().getContentType());

                if (response.getStatusCode() == HttpStatus.OK) {
                    MediaType contentType = response.getHeaders().getContentType();

                    // PNG and JPEG responses are accepted; any other or missing content type is
                    // logged and nothing is saved for that face.
                    if (contentType != null &&
                            (contentType.includes(MediaType.IMAGE_PNG) ||
                                    contentType.includes(MediaType.IMAGE_JPEG) ||
                                    MediaType.IMAGE_JPEG.equalsTypeAndSubtype(contentType) )) {

                        log.info("图片类型验证通过：{}，开始处理保存逻辑", contentType);
                        // The suffix follows the content type the server returned, not the
                        // extension in the request URL.
                        String fileSuffix = contentType.includes(MediaType.IMAGE_PNG) ? ".png" : ".jpg";
                        String fileName = downloadRequest.getViewName() + "_" + c + fileSuffix;
                        File file = new File(projectFolderPath.toFile(), fileName);
                        // The view name comes from the request, so the file must lie strictly
                        // inside the project folder; this IOException is caught by the outer
                        // handler and only logged.
                        if (!isInside(projectFolderPath, file.toPath())) {
                            throw new IOException("图片保存路径不在项目目录内：" + file.getAbsolutePath());
                        }
                        log.info("图片保存路径：{}", file.getAbsolutePath());

                        // The FileOutputStream below creates or truncates the file in either case,
                        // so an existing image is overwritten.
                        if (!file.exists()) {
                            boolean isCreated = file.createNewFile();
                            if (isCreated) {
                                log.info("新文件创建成功：{}", file.getAbsolutePath());
                            } else {
                                log.warn("新文件创建失败：{}", file.getAbsolutePath());
                            }
                        } else {
                            log.info("文件已存在，跳过创建步骤：{}", file.getAbsolutePath());
                        }

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            byte[] imageData = response.getBody();
                            if (imageData != null) {
                                fos.write(imageData);
                                log.info("图片数据写入成功，文件大小：{}字节", imageData.length);
                            } else {
                                log.error("图片响应体为空，无法写入文件：{}", file.getAbsolutePath());
                            }
                        } catch (IOException e) {
                            log.error("图片写入文件失败：{}，异常信息：{}", file.getAbsolutePath(), e.getMessage(), e);
                        }
                    } else {
                        String errorMsg = String.format("不支持的图片类型：%s，仅支持PNG/JPG/JPEG类型",
                                contentType != null ? contentType : "未知类型");
                        log.warn(errorMsg);
                    }
                } else {
                    log.warn("图片请求失败，状态码：{}", response.getStatusCode());
                }
            } catch (Exception e) {
                log.error("图片下载请求异常，地址：{}，异常信息：{}", finalImageUrl, e.getMessage(), e);
            }
            log.info("图片下载处理流程结束，地址：{}", finalImageUrl);
        });
    }

    /**
     * Both paths are made absolute and normalized before comparing; the target must lie strictly
     * below base, not equal it.
     */
    private static boolean isInside(Path base, Path target) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        return normalizedTarget.startsWith(normalizedBase) && !normalizedTarget.equals(normalizedBase);
    }

}
