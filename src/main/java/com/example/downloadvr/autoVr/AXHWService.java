/*
 * Downloads one image per scene of a panorama album from a web VR service, passing each image to
 * XHWService. main cuts a share link down to its p parameter and calls vr, which drives every
 * step. First, getResourceCode pulls out the p value. A POST of that value to the album-info
 * endpoint returns the category ids, the collection id and the title. A second POST of those ids
 * returns each category's picture list. parseScenes turns each picture into a SceneItem, and
 * downloadSceneImages starts one asynchronous download per item and waits for all of them.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.XHWService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;

/**
 * Every member is static, so the Spring bean instance holds no state, and main builds its own
 * XHWService rather than receiving an injected one.
 */
@Slf4j
@Service
public class AXHWService {
        static String Cookie = "<cookie>";

    /**
     * Processes a single hard-coded share link, using a fresh RestTemplateBuilder created here
     * instead of one configured by Spring.
     */
    public static void main(String[] args) {
        XHWService xhwService = new XHWService(new RestTemplateBuilder());
        String originalUrl = "https://web.xiaohongwu.com/hotspot/preview?p=s-6d29bc44e52f4992ac85506b36e5fdf0&shareFrom=other&shareType=1&shareMethod=link";
        // Only the p pair survives, so getResourceCode later sees exactly one query pair after the
        // '?'.
        String newUrl = urlWithOnlyP(originalUrl);
        vr(xhwService,newUrl);
        // XHWService's pool threads are not daemons and are never shut down, so end the run here.
        System.exit(0);
    }

    /**
     * 处理URL，去除所有参数仅保留p参数
     */
    private static String urlWithOnlyP(String originalUrl) {
        // Stays empty when the URL is malformed; vr then gets an empty string, getResourceCode
        // finds no p= pair and its substring call throws.
        String newUrl = "";
        try {
            // 解析原始URL
            URL url = new URL(originalUrl);
            // 获取查询参数
            String query = url.getQuery();
            Map<String, String> params = new HashMap<>();
            // 解析查询参数
            if (query != null && !query.isEmpty()) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // The limit of 2 keeps any '=' inside a value, and a pair without '=' is
                    // skipped. Example: p=s-abc&shareType=1 gives {p=s-abc, shareType=1}.
                    String[] keyValue = pair.split("=", 2);
                    if (keyValue.length == 2) {
                        params.put(keyValue[0], keyValue[1]);
                    }
                }
            }
            // 获取p参数值
            String pValue = params.get("p");
            // Rebuilds the link from protocol, host and path only, so any port or fragment of the
            // original link is not carried over.
            newUrl = url.getProtocol() + "://" + url.getHost() + url.getPath() + "?p=" + pValue;
            log.info("处理后的URL: " + newUrl);
        } catch (MalformedURLException e) {
            System.err.println("URL格式错误: " + e.getMessage());
        }
        return newUrl;
    }
    /**
     * 全景抓取
     * 明确项目 -- 标题
     * 明确全景 -- 图片名称 --图片放到明确项目下
     */
    private static void vr(XHWService xhwService,String url){
        try {
            //资源code
            String parameter = getResourceCode(url);
            // https://web.xiaohongwu.com/BASEURL/hozo-album/api/album/info 获取场景分类ID
            String response = fetchUrlByPost(parameter);
            // The reply must hold params.albumInfo with categoryList, collectionSettings.colId and
            // colTitle. A missing key makes the getters throw JSONException, which the
            // RuntimeException branch of the catch below logs.
            JSONObject responseJson = new JSONObject(response);
            log.info("1111" + responseJson);
            //场景分类ID
            JSONArray jsonArray = responseJson.getJSONObject("params").getJSONObject("albumInfo").getJSONArray("categoryList");
            List<Integer> ids = new ArrayList<>();
            // Category ids are kept in reply order. Together with colId they select the pictures
            // in the second request.
            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.getJSONObject(i).getInt("id"));
            }
            // colId and the ids are all ints, so the concatenated body needs no escaping. Example:
            // ids [3, 5] and colId 9 give {"ids":[3,5],"colId":9}.
            int colUqId = responseJson.getJSONObject("params").getJSONObject("albumInfo").getJSONObject("collectionSettings").getInt("colId");
            //项目名称
            String projectName = responseJson.getJSONObject("params").getJSONObject("albumInfo").getString("colTitle");
            // 获取全景图
            String JsonUrl = "https://web.xiaohongwu.com/BASEURL/hozo-album/api/album/pic/category/info";
            // 构建ids部分
            String idsStr = ids.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
            // 构建完整的JSON字符串
            String jsonBody = "{\"ids\":[" + idsStr + "],\"colId\":" + colUqId + "}";
            //请求获取所有的全景数据
            String response2 = fetchUrlByPost(JsonUrl,jsonBody);
            JSONObject responseJson2 = new JSONObject(response2);
            // params is read as an array whose entries each carry a pictureList.
            JSONArray jsonArray1 = responseJson2.getJSONArray("params");
            //循环解析全景信息
            List<JSONArray> jsonArrayList = new ArrayList<>();
            // Picture lists are gathered in reply order, so scenes are queued grouped by category.
            for (int i = 0; i < jsonArray1.length(); i++) {
                jsonArrayList.add(jsonArray1.getJSONObject(i).getJSONArray("pictureList"));
            }
            //下载所有的全景图到本地
            List<SceneItem> allSceneItems = new ArrayList<>();
            for (JSONArray panoramaList : jsonArrayList) {
                // Every item gets the album's colTitle as its project name, so all images of one
                // album go to the same project.
                List<SceneItem> sceneItems = parseScenes(projectName,"",panoramaList);
                allSceneItems.addAll(sceneItems);
            }
            // Returns only after every submitted download has finished.
            downloadSceneImages(xhwService,allSceneItems);
            log.info("下载完成: " + allSceneItems.size());
        } catch (IOException | RuntimeException e) {
            // A failure in either request, in JSON parsing or in cutting out the resource code
            // ends the run after logging; nothing is retried.
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * 执行HTTP POST请求并获取响应内容
     */
    private static String fetchUrlByPost(String parameter) throws IOException {
        // Builds {"parameter":"<code>","origin":1} by concatenation. The code goes in as-is, so it
        // must contain only characters that are valid in a JSON string without escaping.
        String data = "{\"parameter\":\"" + parameter + "\",\"origin\":1}";
        log.info(data);
        return fetchUrlByPost("https://web.xiaohongwu.com/BASEURL/hozo-album/api/album/info", data);
    }
    /**
     * Posts a JSON body and returns the whole response text. The second request in vr calls it
     * directly with its own endpoint, while the album-info wrapper above fixes the endpoint for
     * the first request.
     */
    public static String fetchUrlByPost(String urlString, String data) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 设置请求方法为POST
        connection.setRequestMethod("POST");
        // 设置请求头，指定内容类型为JSON
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // 启用输出
        connection.setDoOutput(true);
        // 发送JSON数据
        try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
            // writeBytes sends one byte per char, its low eight bits. The body must therefore be
            // ASCII for the bytes to match the declared UTF-8.
            wr.writeBytes(data);
            wr.flush();
        }
        StringBuilder response = new StringBuilder();
        // 检查响应码
        int status = connection.getResponseCode();
        // Any status other than 200, including other 2xx codes, throws IOException, so callers
        // never receive an error body.
        if (status == HttpURLConnection.HTTP_OK) {
            // 读取响应内容
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine strips line breaks, so a multi-line reply is joined into one line; JSON
                // text still parses the same.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
        } else {
            // 处理错误情况
            throw new IOException("访问失败: " + status);
        }
        // 返回内容
       return response.toString();
    }


    /**
     * Splits on '?' and takes the last query pair containing p=. Example: a link ending
     * ?p=s-abc&x=1 yields p=s-abc and returns s-abc.
     */
    private static String getResourceCode(String url) {
        String[] split = url.split("\\?");
        String https = "";
        String p = "";
        for (String s : split) {
            if (s.contains("https://")){
                https = s;
            }else {
                String[] split1 = s.split("&");
                for (String string : split1) {
                    // When several pairs contain p=, the last one wins.
                    if (string.contains("p=")){
                        p = string;
                    }
                }
            }
        }
        // substring(2) removes the leading p=. With no such pair, p is empty and this throws
        // StringIndexOutOfBoundsException, which vr catches.
        return p.substring(2).trim();
    }

    /**
     * Each picture must have picTitle and tilePath. The image URL is tilePath followed directly by
     * pano_b.jpg, so a tilePath of a/b/ gives a/b/pano_b.jpg.
     */
    private static List<SceneItem> parseScenes(String projectName,String baseUrl,JSONArray scenes) throws JSONException {
        int sceneslength = scenes.length();
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < sceneslength; i++) {
            JSONObject jsonObject = scenes.getJSONObject(i);
            String sceneName = jsonObject.getString("picTitle");
            String pathBack = jsonObject.getString("tilePath") + "pano_b.jpg";
            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(sceneName);
            sceneItem.setUrl(pathBack);
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }

    /**
     * 下载场景图片
     */
    private static void downloadSceneImages(XHWService xhwService,List<SceneItem> sceneItems) throws IOException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Each item becomes its own DownloadRequest. Items are submitted one at a time with a 500
        // ms pause after each, so 10 scenes add 5 s of pauses, while earlier downloads may already
        // be running.
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem,sceneItem.getProjectName());
            log.info("提交任务到线程池: " + sceneItem.getName());
            futures.add(downloadAsync(xhwService, downloadRequest));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // downloadAsync catches and prints every exception type it lists, so this join normally
        // returns even when some images fail.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static CompletableFuture<Void> downloadAsync(XHWService xhwService, DownloadRequest downloadRequest) {
        // runAsync without an executor runs the download on ForkJoinPool.commonPool.
        return CompletableFuture.runAsync(() -> {
            try {
                xhwService.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The project name comes from the second argument rather than from the item; the only caller
     * passes the item's own project name.
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String name) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(sceneItem.getUrl());
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(name);
        return downloadRequest;
    }

    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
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
}
