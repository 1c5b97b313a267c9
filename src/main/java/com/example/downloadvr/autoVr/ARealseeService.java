/*
 * Resolves a space-list URL to its resource code and queries a gateway API for that space's
 * details. It then fetches the preview page named in the reply and parses the escaped "works"
 * fragment out of that page. From it come the work name, base URL and panorama list, and each
 * panorama becomes a SceneItem with one cube-face image URL. Those items go to
 * RealseeService.downloadImage as async tasks on the common pool, submitted half a second apart,
 * and processUrl waits for all of them. Both HTTP requests carry the static Cookie, and network or
 * JSON errors are logged in processUrl and end the run.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.RealseeService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class ARealseeService {


    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 10808));



    /**
     * Sent as the Cookie header on both requests processUrl makes.
     */
    static String Cookie="YOUR_COOKIE_HERE";
    public static void main(String[] args) {

        RealseeService realseeService = new RealseeService();
        // getResourceCode takes the segment just before "showcase" from this URL.
        String url = "https://my.realsee.cn/capture-3d/space-list/D4MLdWZyKuQBAnEh3m/showcase";
        processUrl(realseeService, url);
    }

    private static void processUrl(RealseeService realseeService, String url) {
        try {
            // Example: for ".../space-list/CODE/showcase" this yields "CODE".
            String resourceCode = getResourceCode(url);
            // The code is appended as-is, without URL encoding.
            String JsonUrl = "https://my.realsee.cn/api/gateway?lang=&pathname=getSpaceDetail&resource_code=" + resourceCode;
            log.info(JsonUrl);
            // The body must be a JSON object with data.preview_url; otherwise the getters below
            // throw JSONException.
            String response = fetchUrlContent(JsonUrl);
            JSONObject responseJson = new JSONObject(response);
            String previewUrl = responseJson.getJSONObject("data").getString("preview_url");
            // Removes every "-mvr" occurrence from the preview URL before fetching the page.
            String responseHtml = fetchUrlContent(previewUrl.replace("-mvr", ""));

            // 截取页面中转义过的 work 片段，去掉反斜杠后补全为 JSON
            int worksStart = responseHtml.indexOf("\\\"works\\\":");
            // Matched against the escaped form the page embeds, so the search runs on the raw body
            // before any unescaping.
            int worksEnd = responseHtml.indexOf("},\\\"picture_url\\\":");

            // Both markers are matched in escaped form. If either is missing, a JSONException is
            // thrown so the catch below logs it.
            if (worksStart < 0 || worksEnd < 0) {
                throw new JSONException("页面中未找到 works 片段");
            }
            // Runs from the works key up to the "}," before picture_url, excluding that brace.
            String worksSection = responseHtml.substring(worksStart, worksEnd);
            int workStart = worksSection.indexOf("\\\"work\\\":");

            // Example: \"work\":{\"name\":\"A\",\"panorama\":{\"list\":[...] becomes
            // {"work":{"name":"A","panorama":{"list":[...]}}}. The added "}}}" closes the objects
            // left open by the cut.
            String workJson = "{" + worksSection.substring(workStart).replace("\\", "") + "}}}";
            JSONObject jsonObject = new JSONObject(workJson);

            JSONArray panoramaList = jsonObject.getJSONObject("work").getJSONObject("panorama").getJSONArray("list");

            // Same value as panoramaList.length(), read through the same path again.
            int count = jsonObject.getJSONObject("work").getJSONObject("panorama").getJSONArray("list").length();
            log.info("全景图数量: " + count);

            String projectName = jsonObject.getJSONObject("work").getString("name");
            // Prefixed directly to paths starting with "images/", with no separator added.
            String baseUrl = jsonObject.getJSONObject("work").getString("base_url");
            List<SceneItem> sceneItems = parseScenes(projectName, baseUrl, panoramaList);
            // Returns only after every download future has completed.
            downloadSceneImages(realseeService, sceneItems);


            log.info( projectName + " 全景图数量： " + count);

        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Second-to-last "/"-separated segment. Trailing empty strings are dropped by split, so
     * "a/b/c/" returns "b".
     */
    private static String getResourceCode(String url) {
        String[] split = url.split("/");
        return split[split.length-2];
    }

    /**
     * Example: entry i=2 with hash "h" and index "7" gets path
     * "images/cube_2048/2/h/0_b_ViKNvo.jpg". Its URL is baseUrl + "images/cube_2048/2/h/7_b.jpg".
     */
    private static List<SceneItem> parseScenes(String projectName, String baseUrl, JSONArray scenes) throws JSONException {
        int sceneCount = scenes.length();
        List<SceneItem> sceneItems = new ArrayList<>();

        for (int i = 0; i < sceneCount; i++) {
            JSONObject jsonObject = scenes.getJSONObject(i);
            String sceneName = jsonObject.getString("index");
            String pathHash = jsonObject.getString("hash");
            String reBuildPath = "images/cube_2048/" + i + "/" + pathHash + "/0_b_ViKNvo.jpg";
            int lastSlash = reBuildPath.lastIndexOf("/");
            String rePathBack = reBuildPath.substring(0, lastSlash) + "/" + sceneName + "_b.jpg";

            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setPath(reBuildPath);
            sceneItem.setName(sceneName);
            sceneItem.setUrl(baseUrl + rePathBack);
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }

    /**
     * Submits tasks one at a time with a 500 ms pause after each, then joins on all of them. An
     * interrupted sleep is printed and the loop continues.
     */
    private static void downloadSceneImages(RealseeService realseeService, List<SceneItem> sceneItems) throws IOException {

        // 创建一个包含所有CompletableFuture的列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem, sceneItem.getProjectName());
            log.info("提交任务到线程池: " + sceneItem.getName());
            CompletableFuture<Void> future = downloadAsync(realseeService, downloadRequest);

            futures.add(future);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Runs on ForkJoinPool.commonPool(). Checked exceptions are printed inside the task, so the
     * future still completes normally.
     */
    private static CompletableFuture<Void> downloadAsync(RealseeService realseeService, DownloadRequest downloadRequest) {
        return CompletableFuture.runAsync(() -> {
            try {
                realseeService.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(sceneItem.getUrl());
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    /**
     * Always connects directly and decodes the body as UTF-8. Lines are joined without separators,
     * so newlines are dropped.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cookie", Cookie);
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
}
