/*
 * Downloads the six cube faces of one panorama and then hands their folder to
 * MyUtils.cubeToSphere. downloadImage derives one URL per face from the request URL and starts a
 * saveImage task for each through downloadImageAsync. It waits for all of them before the
 * conversion, so cubeToSphere runs only after every task has ended. isWithin checks the folder
 * before it is created and each file path again before writing.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
public class AirpanoService {

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException {
        HttpHeaders headers = new HttpHeaders();
        // Face letters. Each one replaces the character just before the URL's last dot, so the
        // request URL must already name one face in that position.
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        String oldurl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);
        // 创建视图文件夹
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(),
                "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "（" + "Airpano" + "）",
                viewName
        );
        // A view name that climbs out of the base is rejected before anything is created; for
        // example, ../../../x normalizes to the parent of the download path.
        if (!isWithin(Paths.get(downloadRequest.getDownloadPath()), projectFolderPath)) {
            throw new IOException("Path is outside the download folder: " + projectFolderPath);
        }
        try {
            Files.createDirectories(projectFolderPath);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        try {
            for (char c : ch) {
                // Waits three seconds before starting each face, so the loop alone takes at least
                // 18 seconds; an interrupt here is rethrown by the catch below.
                Thread.sleep(3000);

                int dotIndex = oldurl.lastIndexOf('.');
                // Example: in .../pano_f.jpg, substring(0, dotIndex - 1) drops the f, and
                // appending r plus .jpg gives .../pano_r.jpg. A URL with no dot, or with a dot at
                // index 0, makes substring throw.
                String finalImageUrl = oldurl.substring(0, dotIndex - 1) + c + oldurl.substring(dotIndex);
                log.info(finalImageUrl);
                CompletableFuture<Void> imageDownloadFuture = downloadImageAsync(downloadRequest, c, projectFolderPath, finalImageUrl);
                futures.add(imageDownloadFuture);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            throw e;
        }


        // A task that failed with UncheckedIOException makes join throw CompletionException, which
        // skips cubeToSphere. Tasks that returned early on a non-200 response count as finished.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * 异步下载图片到指定路径的文件夹中
     *
     * @param downloadRequest         下载的地址和下载路径
     * @param c                       那一面的下载
     * @param projectFolderPath       文件夹绝对路径
     * @param finalImageUrl           最终下载的URL地址
     * @return CompletableFuture<Void> 无返回值的异步操作
     * @throws InterruptedException
     */
    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, char c, Path projectFolderPath, String finalImageUrl) throws InterruptedException {
        // Runs on the common ForkJoinPool because no executor is passed. The two security
        // exceptions are only printed, so the future still completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                saveImage(downloadRequest, c, projectFolderPath, finalImageUrl);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 通过finalImageUrl地址，下载图片
     *
     * @param downloadRequest         下载的地址和下载路径
     * @param c                       那一面的下载
     * @param projectFolderPath       文件夹绝对路径
     * @param finalImageUrl           最终下载的URL地址
     * @throws NoSuchAlgorithmException, KeyManagementException
     */
    private void saveImage(DownloadRequest downloadRequest, char c, Path projectFolderPath, String finalImageUrl) throws NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(finalImageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(20000);

            int responseCode = connection.getResponseCode();
            // Any code other than 200 logs and returns without writing a file, and the face's
            // future still completes normally.
            if (responseCode != 200) {
                log.error("访问无效， {} for URL: {}", responseCode, finalImageUrl);
                return;
            }
            // 保存该面的图片到文件
            String filename = downloadRequest.getViewName() + "_" + c + ".jpg";
            // Example: view name hall and face u give hall_u.jpg. The check below stops a view
            // name containing separators or .. from writing outside the folder.
            Path minFilePath = projectFolderPath.resolve(filename);
            if (!isWithin(projectFolderPath, minFilePath)) {
                log.error("Path is outside the download folder: {}", minFilePath);
                return;
            }
            int bufferSize = 8192; // Typical byte buffer size 8 KB
            // Copies the body in 8 KB chunks, writing only the bytesRead part of each read. Both
            // streams close on exit, and FileOutputStream overwrites a file left by an earlier
            // run.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), bufferSize);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[bufferSize];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, bufferSize)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", finalImageUrl, e);
                // Rethrown unchecked because a runAsync Runnable cannot throw checked exceptions;
                // this fails the face's future and therefore the join.
                throw new UncheckedIOException(e);
            }
        } catch (MalformedURLException e) {
            log.error("Invalid URL: {}", finalImageUrl, e);
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            log.error("Error opening connection for URL: {}", finalImageUrl, e);
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isWithin(Path base, Path target) {
        // Both paths are made absolute and normalized before a component-wise prefix test, so
        // /data/x is inside /data but /data2 is not.
        return target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
    }

}
