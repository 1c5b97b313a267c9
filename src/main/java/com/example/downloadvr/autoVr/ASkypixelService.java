/*
 * Downloads the six cube faces of one Skypixel 360 photo and then hands the folder to
 * MyUtils.cubeToSphere. main takes the photo id from the page URL and fetches an XML scene
 * description and a JSON record whose title names the project. It creates a dated folder from that
 * title. downScenes then reads one url attribute per face from the XML, and downloadAndSaveImage
 * stores each face as <face>.jpg. The faces download one after another on the calling thread, and
 * a failed face is only logged, so the cubeToSphere call still runs.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.AkanService;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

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
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Service;

/**
 * 全景六面图
 */

@Slf4j
@Service
public class ASkypixelService {

    private final static String platform = "";
    /**
     * Gives an eight-digit year-month-day string that prefixes the dated folder name in
     * createProjectFolder.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");


    public static void main(String[] args) throws JSONException, IOException {
//        输入一个网页key
        String url = "https://www.skypixel.com/photo360s/25aa6dd7-6dea-4d23-be33-8ac5c73d4b98";
        // Everything after the last slash is the photo id, so a page URL ending in /photo360s/X
        // yields id X and an XML request to /api/v2/photo-360s/X.xml; a trailing slash would leave
        // an empty id.
        int lastSlashIndex = url.lastIndexOf("/");
        String photoId = url.substring(lastSlashIndex + 1);
        String urlPath = "https://www.skypixel.com/api/v2/photo-360s/" + photoId + ".xml";
        String bodyAkan = MyUtils.fetchUrlContent(urlPath);
        //获取项目名称
        String jsonUrl = "https://www.skypixel.com/api/v2/photo-360s/" + photoId;
        // The same id without the .xml suffix returns JSON, and its title names the folder and is
        // passed to cubeToSphere.
        String projectName = getProjectName(jsonUrl);
        //创建项目文件夹
        Path projectFolderPath = createProjectFolder(projectName);
        //获取六面图的url地址
        downScenes(bodyAkan, projectFolderPath);
        //切换全景图
        MyUtils.cubeToSphere(projectFolderPath,projectName);
    }

    /**
     * Reads data.item.title from the JSON response; a missing key or a level that is not an object
     * throws JSONException, which main passes on.
     */
    private static String getProjectName(String jsonUrl) throws JSONException, IOException {
        String jsonText = MyUtils.fetchUrlContent(jsonUrl);
        JSONObject jsonObject = new JSONObject(jsonText);
        String projectName = jsonObject.getJSONObject("data")
                .getJSONObject("item")
                .getString("title");
        return projectName;
    }

    /**
     * Submits one async download per scene, with each thumbnail URL rewritten by replacing /thumb
     * with /pano_f, then blocks in join until all of them finish; runAsync without an executor
     * uses the common ForkJoinPool.
     */
    private static void downloadSceneImages(AkanService akanService, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setUrl(sceneItem.getThumb().replace("/thumb", "/pano_f"));
            downloadRequest.setProjectName(sceneItem.getProjectName());
            downloadRequest.setViewName(sceneItem.getName());
            log.info("提交任务到线程池: " + sceneItem.getName());
            futures.add(downloadAsync(akanService, downloadRequest));
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static CompletableFuture<Void> downloadAsync(AkanService akanService, DownloadRequest downloadRequest) {
        // ExecutionException and InterruptedException are only printed, so the future completes
        // normally and join never sees the failure.
        return CompletableFuture.runAsync(() -> {
            try {
                akanService.downloadImage(downloadRequest);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    private static void downScenes(String bodyAkan, Path projectFolderPath) {
        // Jsoup's HTML parser lowercases tag names, so each face is found by its lowercase element
        // name; if a face element is absent, first() returns null and attr throws
        // NullPointerException.
        Document body = Jsoup.parse(bodyAkan);
        String left = body.select("left").first().attr("url");
        String front = body.select("front").first().attr("url");
        String right = body.select("right").first().attr("url");
        String back = body.select("back").first().attr("url");
        String up = body.select("up").first().attr("url");
        String down = body.select("down").first().attr("url");
        // Each face file name is fixed as <face>.jpg in the project folder, so a later download of
        // the same project into the same folder overwrites it.
        downloadAndSaveImage(left, projectFolderPath, "left");
        downloadAndSaveImage(front, projectFolderPath, "front");
        downloadAndSaveImage(right, projectFolderPath, "right");
        downloadAndSaveImage(back, projectFolderPath, "back");
        downloadAndSaveImage(up, projectFolderPath, "up");
        downloadAndSaveImage(down, projectFolderPath, "down");
    }

    /**
     * Writes the body only when the status is exactly 200; any other code is logged and no file is
     * written for that face.
     */
    private static void downloadAndSaveImage(String newUrl, Path views, String picName) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connection phase is bounded, to 10 s.
            connection.setConnectTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                // 下载并保存图片
                Path minFilePath = views.resolve(picName+".jpg" );
                // 下载图片
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                     FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                    // Copies in 8 KB chunks until read returns -1; an IOException during the copy
                    // is caught below and leaves a partial file on disk.
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
            }
        } catch (IOException e) {
            // The error is logged, not thrown, so downScenes carries on with the next face.
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Builds 全景六面图下载/<date><checked name><platform>/<checked name> relative to the working
     * directory and returns the path MyUtils.createDirectoriesWithSuffix gives back, which is
     * where the faces are saved.
     */
    private static Path createProjectFolder(String projectName) {
        String currentDate = LocalDate.now().format(FORMATTER);
        Path projectFolderPath = Paths.get("全景六面图下载", currentDate + MyUtils.checkName(projectName) + platform, MyUtils.checkName(projectName));
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


}
