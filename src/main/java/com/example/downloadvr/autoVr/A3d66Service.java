/*
 * Downloads 3d66 panoramas for one address given in args[0], by one of two routes. An address
 * containing "/next/" uses a POST API keyed by its trailing numeric id. Any other address has its
 * HTML page fetched and scene data pulled from an embedded script variable. Both routes build a
 * numbered SceneItem list whose URLs point at a derived tile, then hand it to downloadSceneImages.
 * That method paces one async D663Service.downloadImage call per scene and waits for all of them.
 * Only after that does D663Service.checkImageUrls run per scene, and its levels are summed and
 * logged.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.liuliuquanjing.D663Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@Slf4j
public class A3d66Service {

    static String Cookie = "acw_tc=YOUR_ACW_TC; " +
            "acw_sc__v2=YOUR_ACW_SC_V2";

    public static void main(String[] args) throws JSONException, IOException, InterruptedException {

        D663Service d663Service = new D663Service();

        // An empty args array throws ArrayIndexOutOfBoundsException before any request is made.
        String url = args[0];
        log.info(url.toString());
        if (url.contains("/next/")){
            // JSON and IO errors on this route are not caught here, so they propagate to the
            // caller.
            next(d663Service,url);
        }else {
            vr(d663Service, url);
        }

    }

    private static void next(D663Service d663Service, String url) throws JSONException, IOException, InterruptedException {
        // The id is the last path segment, so ".../next/12345" gives 12345; a query string or
        // non-numeric tail throws NumberFormatException.
        int vrId = getVrId(url);

        String postUrl = "https://vr.3d66.com/v2/vr/web_vr_preview/indexPage";
        String data = "version=json&vr_id=" + vrId;


        String responseBody = MyUtils.fetchUrlContentByPost(postUrl, data);
        // 将 JSON 字符串转换为 JSONObject
        JSONObject jsonObject = new JSONObject(responseBody);
        // The response must hold data.vr_info.vr_name and data.img_list; a missing key throws
        // JSONException.
        String projectName = jsonObject.getJSONObject("data").getJSONObject("vr_info").getString("vr_name");
        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("img_list");

        List<SceneItem> sceneItems = parseNextScenes(projectName, jsonArray);
        // Blocks until every scene download has finished, so the level check below never overlaps
        // the downloads.
        downloadSceneImages(d663Service, sceneItems);

        // Check the URLs
        int count = 0;
        for(SceneItem scene : sceneItems){
            String name = scene.getName();
            String oldUrl = scene.getUrl();
            int level = D663Service.checkImageUrls(oldUrl);
            count += level;
            log.info("{} 级别： {}", name, level);
        }
        // The scene count comes from the raw JSON array, which here equals sceneItems.size()
        // because parsing keeps one item per element.
        log.info("{} 全景图数量：{} 级别总量: {}", projectName,jsonArray.length(),count);
    }

    /**
     * 解析 JSON 数组并构建场景列表。
     *
     * @param projectName 项目名称
     * @param jsonArray   包含场景数据的 JSON 数组
     * @return 构建好的场景列表
     * @throws JSONException 如果解析 JSON 时出错
     */

    private static List<SceneItem> parseNextScenes(String projectName, JSONArray jsonArray) throws JSONException {
        // 获取 JSON 数组的长度
        int sceneslength = jsonArray.length();
        log.info(String.valueOf(sceneslength));

        // 初始化存储场景的列表和序号
        List<SceneItem> sceneItems = new ArrayList<>();
        // The index is 1-based and becomes the numeric prefix of each saved view name.
        int sceneIndex = 1;

        for (int i = 0; i < sceneslength; i++) {
            // 解析每一个scene对象
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // 获取名称
            String sceneName = jsonObject.getString("img_name").split("\\.")[0];

            // 获取图片
            String img = jsonObject.getString("res_thumb_img");
            int lastSlash = img.lastIndexOf("/");
            String url;
            // 处理图片URL
            url = img.substring(0, lastSlash) + "/list/l1_r_1_1.jpg";

            // 创建场景对象并添加到列表中
            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(sceneName);
            sceneItem.setUrl(url);
            sceneItem.setSceneIndex(sceneIndex);
            sceneItems.add(sceneItem);

            // 递增序号
            sceneIndex++;
        }
        return sceneItems;
    }

    private static int getVrId(String url) {
        String[] split = url.split("/");
        String s = split[split.length - 1];
        return Integer.parseInt(s);
    }

    private static void vr(D663Service d663Service, String url) {
        // Only IO, JSON and interrupt exceptions are caught and logged; runtime exceptions such as
        // a bad substring still propagate.
        try {
            // Fetch HTML content from the URL
            String html = fetchUrlContent(url);
            log.info("html: " + html);

            // 要提取的内容的正则表达式模式
            String regex = "var groupsTextJson=(.*?)</script>";

            // 创建模式对象
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

            // 创建匹配器
            Matcher matcher = pattern.matcher(html);

            // 查找匹配项
            String json = "";
            // When nothing matches, json stays empty, and the first comma search below throws
            // JSONException, which the catch block logs.
            if (matcher.find()) {
                // 提取匹配的内容
                json = matcher.group(1);
            } else {
                log.info("没有找到匹配的脚本数据");
            }
            // Turns the script's object literal toward JSON by swapping single quotes for double
            // quotes and quoting the three bare keys img, name and sceneName.
            String replace = json.replace("'", "\"").replace("img:", "\"img\":")
                    .replace("name:", "\"name\":").replace("sceneName:", "\"sceneName\":");
            log.info("replace: " + replace);

            // json 尾部不标准，去掉最后两个逗号

            int lastCommaIndex = replace.lastIndexOf(",");
            if (lastCommaIndex < 0) {
                throw new JSONException("没有找到逗号");
            }
            replace = replace.substring(0, lastCommaIndex) + replace.substring(lastCommaIndex + 1);

            int nextCommaIndex = replace.lastIndexOf(",");
            if (nextCommaIndex < 0) {
                throw new JSONException("没有找到逗号");
            }
            replace = replace.substring(0, nextCommaIndex) + replace.substring(nextCommaIndex + 1);

            // Parse the JSON string into an array of JSON objects
            JSONObject jsonObject = new JSONObject(replace);
            // 假设需要访问"默认分组"对应的JSON数组
            JSONArray jsonArray = jsonObject.getJSONArray("默认分组");

            // 使用Jsoup解析HTML
            Document doc = Jsoup.parse(html);
            // 查找具有特定name属性的meta标签
            Element meta = doc.select("meta[name=keywords]").first();

            // Stays empty when the keywords meta tag is missing, so scenes then carry an empty
            // project name.
            String projectName = "";
            // 检查元素是否存在
            if (meta != null) {
                // 获取并打印content属性的值
                projectName = meta.attr("content");
                log.info("提取的content值: " + projectName);
            } else {
                log.info("没有找到匹配的meta标签");
            }

            // 解析数据
            List<SceneItem> sceneItems = parseScenes(projectName,jsonArray);
            // As on the other route, the download runs to completion before the level check
            // starts.
            downloadSceneImages(d663Service, sceneItems);

            int count = 0;
            for(SceneItem scene : sceneItems){
                String name = scene.getName();
                String oldUrl = scene.getUrl();
                int level = D663Service.checkImageUrls(oldUrl);
                count += level;
                log.info("{} 级别： {}", name, level);
            }
            log.info("{} 全景图数量：{} 级别总量: {}", projectName,jsonArray.length(),count);

        } catch (IOException | JSONException | InterruptedException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 解析 JSON 数组并构建场景列表。
     *
     * @param projectName 项目名称
     * @param scenes      包含场景数据的 JSON 数组
     * @return 构建好的场景列表
     * @throws JSONException 如果解析 JSON 时出错
     */

    private static List<SceneItem> parseScenes(String projectName,JSONArray scenes) throws JSONException {
        // 获取 JSON 数组的长度
        int sceneslength = scenes.length();
        log.info(String.valueOf(sceneslength));

        // 初始化存储场景的列表和序号
        List<SceneItem> sceneItems = new ArrayList<>();
        int sceneIndex = 1;

        // Same construction as parseNextScenes, but the name is taken whole from "name" and the
        // image comes from "img".
        for (int i = 0; i < sceneslength; i++) {
            // 解析每一个scene对象
            JSONObject jsonObject = scenes.getJSONObject(i);
            // 获取名称
            String sceneName = jsonObject.getString("name");

            // 获取图片
            String img = jsonObject.getString("img");
            int lastSlash = img.lastIndexOf("/");
            String url;
            // 处理图片URL
            url = img.substring(0, lastSlash) + "/list/l1_r_1_1.jpg";

            // 创建场景对象并添加到列表中
            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(sceneName);
            sceneItem.setUrl(url);
            sceneItem.setSceneIndex(sceneIndex);
            sceneItems.add(sceneItem);

            // 递增序号
            sceneIndex++;
        }
        return sceneItems;
    }

    /**
     * 异步下载场景图片并等待所有下载任务完成。
     *
     * @param sceneItems     场景列表
     * @throws IOException          如果在下载过程中发生IO错误
     * @throws InterruptedException 如果线程被中断
     */
    private static void downloadSceneImages(D663Service d663Service, List<SceneItem> sceneItems) throws IOException, InterruptedException {
        // 保存异步任务的列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 遍历场景列表，创建下载请求并提交下载任务
        for (SceneItem sceneItem : sceneItems) {
            // Each request reuses the project name stored on the item itself.
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem, sceneItem.getProjectName());
            // The 3-second pause comes before every submission, including the first, so submitting
            // N scenes takes about 3N seconds; earlier downloads run while later ones are still
            // being paced.
            Thread.sleep(3000);
            // 异步下载场景图片
            futures.add(downloadAsync(d663Service, downloadRequest));
        }

        // 等待所有异步任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * 创建一个执行下载任务的异步操作。
     *
     * @param downloadRequest 下载请求对象
     * @return 异步下载任务
     */
    private static CompletableFuture<Void> downloadAsync(D663Service d663Service, DownloadRequest downloadRequest) {
        // runAsync with no executor runs on ForkJoinPool.commonPool(). The catch also covers
        // RuntimeException, so these futures complete normally and the join in downloadSceneImages
        // does not throw for them.
        return CompletableFuture.runAsync(() -> {
            try {
                // 下载图片
                d663Service.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException | RuntimeException e) {
                e.printStackTrace(); // 打印异常堆栈信息
            }
        });
    }

    /**
     * 根据场景项和项目名称创建下载请求对象。
     *
     * @param sceneItem   包含场景信息的对象
     * @param projectName 项目名称
     * @return 创建好的下载请求对象
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        // 设置图片URL
        downloadRequest.setUrl(sceneItem.getUrl());
        // 设置场景名称，带有序号
        String sceneNameWithSerial = sceneItem.getSceneIndex() + "_" + sceneItem.getName();
        downloadRequest.setViewName(sceneNameWithSerial);
        // 设置项目名称
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    /**
     * Issues a GET with browser-like headers and a 3d66 referer, and treats any status other than
     * 200 as an IOException.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");
        connection.setRequestProperty("Referer", "https://vr.3d66.com/");
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
        connection.setRequestProperty("Connection", "keep-alive");

        int responseCode = connection.getResponseCode();
        log.info("响应状态码：" + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("请求失败，状态码：" + responseCode);
        }

        // 打印响应中的 Cookie 名称（如果有）
        Map<String, List<String>> headers = connection.getHeaderFields();
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies != null) {
            log.info("响应中的 Cookie：");
            for (String cookie : cookies) {
                // Only each cookie's name, the text before the first "=", is logged and not its
                // value.
                log.info(cookie.split("=", 2)[0]);
            }
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are read as UTF-8 and each gets "\n" appended, so the result always ends
                // with a newline when the body is non-empty.
                response.append(line).append("\n");
            }

            return response.toString();
        } finally {
            // disconnect runs whether reading succeeds or fails.
            connection.disconnect();
        }
    }
}
