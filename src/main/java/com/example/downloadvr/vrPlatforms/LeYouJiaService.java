/*
 * Downloads the six face images of one cube panorama and passes the folder to
 * MyUtils.cubeToSphere. downloadImage builds one URL per face from the single input URL, starts
 * one asynchronous download per face, and waits for all of them before the sphere conversion runs.
 * downloadAndSaveImage saves each face as a file in the shared project folder. A non-200 response
 * is only logged, while an I/O error fails that face's task and so cancels the merge.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Slf4j
public class LeYouJiaService {

    //视角
    private static final Map<Character, String> directionToViewMap = new HashMap<>();
    static {
        // Each face letter maps to the number that replaces it in the URL. A HashMap has no fixed
        // iteration order, so the faces are requested in no set order.
        directionToViewMap.put('u', "0");
        directionToViewMap.put('d', "5");
        directionToViewMap.put('f', "1");
        directionToViewMap.put('r', "2");
        directionToViewMap.put('b', "3");
        directionToViewMap.put('l', "4");
    }
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        //文件路径
        String downloadPath = downloadRequest.getDownloadPath();
        //项目名称
        String projectName = downloadRequest.getProjectName();
        //url:正常来说url包括所有视角。只需要开始输入的这个
        String oldUrl = downloadRequest.getUrl();
        //拿到当前场景
        String viewName = downloadRequest.getViewName();
        //getting date when downloading
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);

        Path projectFolderPath = Paths.get(downloadPath, "全景六面图下载", currentDate +projectName+"（乐有家）", "瓦片_" + viewName);

        // Each pass rewrites the URL. For an input ending in "pano_f.jpg", the last dot is found,
        // the character before it is dropped and the 'r' entry gives "pano_2.jpg". The extension
        // always becomes ".jpg", and the input needs at least one character before its last dot.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        //遍历视角
        for (Map.Entry<Character, String> entry : directionToViewMap.entrySet()) {
            //前后上下左右
            char direction = entry.getKey();
            // 0-5
            String viewNumber = entry.getValue();


            // 找到最后一个"."所在的位置
            int i = oldUrl.lastIndexOf(".");
            // 去掉"."前的方向字符，换成视角编号
            String okUrl = oldUrl.substring(0, i - 1) + viewNumber + ".jpg";

            Path views = projectFolderPath.resolve(String.valueOf(direction));
            MyUtils.createDirectories(views);
            try {
                // Without an executor, runAsync runs on the common ForkJoinPool. okUrl and
                // direction are new on each pass, so each task captures its own face.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> downloadAndSaveImage(viewName, projectFolderPath, direction, okUrl));
                futures.add(future);
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        // Wait for all downloads to complete
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> MyUtils.cubeToSphere(projectFolderPath,viewName));
        // If any face task threw, allOf completes exceptionally, cubeToSphere is skipped and get
        // throws ExecutionException.
        mergeFuture.get();
    }


    private void downloadAndSaveImage(String viewName ,Path projectFolderPath, char c, String finalReadyUrl) {
        HttpURLConnection connection = null;
        URL url = null;
        try {
            url = new URL(finalReadyUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, url);
                return;
            }
            String filename = viewName + "_" + c + ".png";
            Path minFilePath = projectFolderPath.resolve(filename);
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte dataBuffer[] = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", url, e);
                // The outer catch logs this a second time and wraps it in CompletionException,
                // which fails this face's future.
                throw e;
            }
        } catch (Exception e) {
            log.error("Error downloading image from URL: {}", url, e);
            throw new CompletionException(e);
        } finally {
            // This runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


}
