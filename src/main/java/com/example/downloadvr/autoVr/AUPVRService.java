/*
 * Downloads every scene of one UPVR product page at the highest tile level the server answers.
 * main fetches the page, takes its title as the project name and reads each li under
 * ul.thumb_group for a scene name and a preview URL. downloadSceneImages probes each scene's level
 * on the calling thread with checkImageUrls. It queues a UPVRService.downloadImage task on a
 * 12-thread pool for each scene whose level is above zero. It then waits for the pool and logs
 * each scene's level and their sum.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.UPVRService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AUPVRService {

    /**
     * The highest level is probed first, so each scene costs up to this many requests before it is
     * given level 0.
     */
    static int maxLevel = 10;

    public static void main(String[] args) {
        UPVRService upvrService = new UPVRService();
        String urlString = "https://www.upvr.net/index.php/Product/Index/index/id/207271#";

        try {
            // 步骤1: 获取网页内容
            String response = fetchUrlContent(urlString);

            // 步骤2: 提取项目名称
            String projectName = extractProjectName(response);

            Elements thumb_groups = extractJsonFromScript(response);

            List<SceneItem> sceneItems = parseProjectData(projectName, thumb_groups);

            downloadSceneImages(upvrService, sceneItems);

        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            log.info("下载图片时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
        // UPVRService's pool threads are not daemons and are never shut down, so end the run here.
        System.exit(0);
    }

    /**
     * readLine drops line breaks, so the returned text is the page joined into one line; a status
     * that makes getInputStream fail reaches main as an IOException.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    private static String extractProjectName(String responseContent) {
        Document body = Jsoup.parse(responseContent);
        Element title = body.select("title").first();
        // Uses the first title element with double quotes stripped; a page without a title throws
        // NullPointerException.
        String projectName = title.text().replace("\"", "");
        return projectName;
    }

    private static Elements extractJsonFromScript(String responseContent) {
        Document body = Jsoup.parse(responseContent);
        return body.select("ul.thumb_group").select("li");
    }

    private static List<SceneItem> parseProjectData(String projectName, Elements thumb_groups) throws JSONException {
        List<SceneItem> sceneItems = new ArrayList<>();
        for (Element group : thumb_groups) {
            SceneItem sceneItem = new SceneItem();

            String style = group.attr("style");
            String span = group.select("span").first().text();
            String[] split = style.split("'");

            sceneItem.setName(span);
            sceneItem.setUrl("https:" + split[1]);
            sceneItem.setProjectName(projectName);

            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }


    private static void downloadSceneImages(UPVRService upvrService, List<SceneItem> sceneItems) throws InterruptedException, IOException {
        // 创建一个固定大小的线程池
        ExecutorService executor = Executors.newFixedThreadPool(12);
        Map<String, Integer> levelMaps = new HashMap<>();
        // Every request uses the first scene's project name, and an empty list throws
        // IndexOutOfBoundsException here.
        String projectName = sceneItems.get(0).getProjectName();

        // 提交所有任务到线程池
        try {
            for (SceneItem sceneItem : sceneItems) {
                // Probing runs sequentially on this thread while downloads of earlier scenes
                // already run on the pool.
                int level = checkImageUrls(sceneItem);
                levelMaps.put(sceneItem.getName(), level);
                if (level > 0) {
                    DownloadRequest downloadRequest = createDownloadRequest(sceneItem, projectName, level);
                    executor.submit(() -> {
                        try {
                            upvrService.downloadImage(downloadRequest);
                        } catch (Exception e) {
                            log.info("下载图片时发生错误: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });
                }
            }
        } finally {
            // 关闭线程池，并等待所有任务完成
            executor.shutdown();
            // shutdown lets queued tasks finish, and after an hour of waiting shutdownNow
            // interrupts the rest. This finally also runs when a probe throws IOException, so
            // downloads already queued complete before the exception reaches main.
            if (!executor.awaitTermination(1, TimeUnit.HOURS)) {
                executor.shutdownNow();
            }
        }
        // Sums the probed levels, zeros included. Scenes that share a name overwrite one map
        // entry, so the logged count is of distinct names.
        int total = levelMaps.values().stream().mapToInt(Integer::intValue).sum();

        levelMaps.forEach((key, value) -> log.info("{}:{}", key, value));

        log.info("{} 下载完毕,图量:{} 总数：{}", projectName, levelMaps.size(), total);
    }


    /**
     * Tries levels from maxLevel downward and returns the first one that answers 200: with
     * maxLevel 10, if n10 to n8 fail and n7 succeeds, the result is 7, and 0 means none did. The
     * referer header must be set before getResponseCode sends the request.
     */
    private static int checkImageUrls(SceneItem sceneItem) throws IOException {
        for (int j = maxLevel; j > 0; j--) {
            String testUrl = createImageUrl(sceneItem.getUrl(), j);
            HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
            connection.setRequestProperty("referer", "https://www.upvr.net/");
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode == 200) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Uses the same level URL that checkImageUrls confirmed, so the download starts from a tile
     * that answered 200.
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName, int level) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(createImageUrl(sceneItem.getUrl(), level));
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    private static String createImageUrl(String previewPath, int level) {
        // 步骤1: 找到最后一个 "/" 之前的部分
        int lastSlashIndex = previewPath.lastIndexOf("/");
        String basePath = previewPath.substring(0, lastSlashIndex);

        // 步骤2: 构建新的路径
        return basePath + "/f/n" + level + "/1/f_1_1.jpg";
    }
}
