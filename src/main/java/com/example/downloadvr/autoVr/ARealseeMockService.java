/*
 * Reads a page saved in a local text file and cuts out the backslash-escaped "works" fragment
 * embedded in it. It rebuilds that fragment into a JSON object and takes the work's name, base URL
 * and panorama list from it. parseScenes turns each panorama entry into a SceneItem whose URL
 * points at one cube-face image. downloadSceneImages wraps each item in a DownloadRequest and
 * hands it to RealseeService.downloadImage on the common fork-join pool, submitting one every half
 * second, then waits for them all. processUrl drives this path in order and logs any file-read or
 * JSON failure, which ends the run.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.RealseeService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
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
public class ARealseeMockService {

    /**
     * Relative path, so it resolves against the process working directory; the run only finds the
     * file when started from the project root.
     */
    static String filePath = "src/main/resources/static/realseeDoc.txt";
    /**
     * Sent as the Cookie request header by fetchUrlContent.
     */
    static String Cookie="";
    public static void main(String[] args) {
        RealseeService realseeService = new RealseeService();
        String url = "";
        processUrl(realseeService, url);
    }

    private static void processUrl(RealseeService realseeService, String url) {
        try {
            // 使用StringBuilder来存储文件内容
            StringBuilder contentBuilder = new StringBuilder();

            // 使用try-with-resources确保资源被正确关闭
            try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
                // A read failure is passed on to the outer catch, so parsing does not run on
                // missing or partial content.
                String currentLine;
                // 逐行读取文件
                while ((currentLine = br.readLine()) != null) {
                    // 追加每一行到StringBuilder
                    contentBuilder.append(currentLine).append("\n");
                }
            } catch (IOException e) {
                // 交给外层处理，不再继续解析
                throw e;
            }

            // 将StringBuilder的内容转换为字符串
            String mockResponse = contentBuilder.toString();
            // The saved content is parsed exactly as a fetched page would be, with one newline
            // after each original line.
            String responseHtml = mockResponse;

            // 截取页面中转义过的 work 片段，去掉反斜杠后补全为 JSON
            int worksStart = responseHtml.indexOf("\\\"works\\\":");
            int worksEnd = responseHtml.indexOf("},\\\"picture_url\\\":");

            // Both markers are matched in the backslash-escaped form the page embeds. If either is
            // absent, a JSONException is thrown so the catch below logs it.
            if (worksStart < 0 || worksEnd < 0) {
                throw new JSONException("页面中未找到 works 片段");
            }
            // Spans from the works key up to, but not including, the "}," that precedes
            // picture_url.
            String worksSection = responseHtml.substring(worksStart, worksEnd);
            int workStart = worksSection.indexOf("\\\"work\\\":");

            // Example: a section like \"work\":{\"name\":\"A\",\"panorama\":{\"list\":[...] loses
            // every backslash and becomes {"work":{"name":"A","panorama":{"list":[...]}}}. The
            // appended "}}}" closes the objects the cut left open. Backslashes that escaped
            // characters inside string values are removed too.
            String workJson = "{" + worksSection.substring(workStart).replace("\\", "") + "}}}";
            JSONObject jsonObject = new JSONObject(workJson);

            JSONArray panoramaList = jsonObject.getJSONObject("work").getJSONObject("panorama").getJSONArray("list");

            // Walks the same path again, so count always equals panoramaList.length().
            int count = jsonObject.getJSONObject("work").getJSONObject("panorama").getJSONArray("list").length();
            log.info("全景图数量: " + count);

            String projectName = jsonObject.getJSONObject("work").getString("name");
            // Concatenated directly with a relative path that begins with "images/"; no separator
            // is inserted between them.
            String baseUrl = jsonObject.getJSONObject("work").getString("base_url");
            List<SceneItem> sceneItems = parseScenes(projectName, baseUrl, panoramaList);
            // Blocks until every download future has completed, so the log line below runs only
            // after all tasks finish.
            downloadSceneImages(realseeService, sceneItems);


            log.info( projectName + " 全景图数量： " + count);

        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the second-to-last "/"-separated segment. Example: "a/b/CODE/showcase" gives "CODE".
     * Because split drops trailing empty strings, "a/b/c/" gives "b".
     */
    private static String getResourceCode(String url) {
        String[] split = url.split("/");
        return split[split.length-2];
    }

    /**
     * Builds one SceneItem per list entry, using the entry's position i as a directory in the
     * path. Example: i=0, hash "h1", index "3" gives path "images/cube_2048/0/h1/0_b_ViKNvo.jpg".
     * The URL is then baseUrl + "images/cube_2048/0/h1/3_b.jpg". The item's path keeps the
     * unrenamed form, and only the URL carries the scene name.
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
     * Each item is submitted as soon as it is built, followed by a 500 ms pause. N items therefore
     * take about N/2 seconds just to submit. An interrupted sleep is printed and the loop moves on
     * to the next item.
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
     * runAsync with no executor uses ForkJoinPool.commonPool(). Checked exceptions from
     * downloadImage are printed inside the task, so the future completes normally in that case.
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

    /**
     * Copies the item's URL and name; the project name comes from the parameter rather than from
     * the item.
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(sceneItem.getUrl());
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 10808));

        if (urlString.contains("realsee.ai")) {
            connection = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            connection = (HttpsURLConnection) url.openConnection();
        }
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Cookie", Cookie);
        connection.connect();

        // Uses the platform default charset and joins lines with no separator, so line breaks in
        // the body are dropped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
}
