/*
 * Downloads the panorama images of a web VR project whose page URL is passed as the first
 * command-line argument. main picks one of three parsers by substrings of that URL, and each one
 * turns page or config JSON into a list of SceneItem objects carrying name, path or url, CDN
 * number, level and a scene index. checkLevel probes the first scene to choose between tiled
 * downloads (downloadSceneImages, which probes each scene's level) and single mobile-face
 * downloads (downloadMobileImages). Both submit one CompletableFuture per scene that calls
 * Yun720Service.downloadImage and then wait for all of them. The static originalUrl is set in main
 * and sent as referer by the private fetch and the level probes, so it must be set before any of
 * them run.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.Yun720Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
import org.jsoup.select.Elements;
import org.springframework.boot.web.client.RestTemplateBuilder;

@Slf4j
public class A720yunService {


    /**
     * Upper bound for the level probes: levels 1 to maxLevel - 1 (1 to 9) are tried, and a scene
     * answering 200 for all of them yields 0.
     */
    static int maxLevel = 10;
    /**
     * Holds the project page URL for the whole run; it is written once in main and read as the
     * referer header.
     */
    static String originalUrl;

    /**
     * Needs args[0]; running with no argument throws ArrayIndexOutOfBoundsException before
     * anything is fetched.
     */
    public static void main(String[] args) throws JSONException, IOException {

        // 创建一个Yun720Service实例
        Yun720Service yun720Service = new Yun720Service(new RestTemplateBuilder());

        //获取web VR 项目的URL
        String urlString = (args[0]);
        // Assigned before dispatch because every request built in this class reads it as referer.
        originalUrl = urlString;
        // "/t/" is tested first, so a URL containing both "/t/" and "/vr/" goes to downloadTLink(). A URL
        // containing neither does nothing.
        if (urlString.contains("/t/")) {
            downloadTLink(yun720Service, urlString);
        } else if (urlString.contains("/vr/")) {
            // Inside the "/vr/" branch, "/roma." selects the config.json layout; every other
            // "/vr/" page is parsed from its inline script.
            if (urlString.contains("/roma.")) {
                downloadRomaLink(yun720Service, urlString);
            } else {
                downloadVrLink(yun720Service, urlString);
            }
        }

    }

    /**
     * Builds the config URL by plain concatenation, so a page URL ending in "/" gives
     * ".../config.json" and one without a trailing slash gives a joined last segment.
     */
    private static void downloadRomaLink(Yun720Service yun720Service, String urlString) throws IOException, JSONException {
        //获取Json的URL
        String jsonUrl = urlString + "config.json";
        //请求配置内容
        String response = MyUtils.fetchUrlContent(jsonUrl);
        JSONObject jsonObject = new JSONObject(response);
        String name = jsonObject.getJSONObject("data").getString("name");
        // Each element of data.panos must have "name" and "url"; a missing key throws
        // JSONException out of this method and main.
        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("panos");
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String picName = jsonArray.getJSONObject(i).getString("name");
            String picUrl = jsonArray.getJSONObject(i).getString("url");

            SceneItem sceneItem = new SceneItem();
            sceneItem.setName(picName);
            sceneItem.setUrl(picUrl);
            sceneItem.setProjectName(name);
            // Scene index is 1-based and later becomes the prefix of the saved view name.
            sceneItem.setSceneIndex(i + 1);
            sceneItems.add(sceneItem);
        }
        log.info("sceneItems:{}", sceneItems);
        // This path sets no level or CDN and skips checkLevel, so it always takes the tiled
        // download and leaves level detection to downloadSceneImages.
        downloadSceneImages(yun720Service, sceneItems);
    }

    /**
     * Fetches the page, finds the first script containing "window.data", extracts a JSON path from
     * it, fetches that JSON from one of two hosts, and turns its scenes into SceneItems.
     */
    private static void downloadVrLink(Yun720Service yun720Service, String urlString) {
        try {
            String response = fetchUrlContent(urlString);

            // 将响应内容解析为HTML文档
            Document htmlDoc = Jsoup.parse(response);
            // 查找所有的<script>标签
            Elements scripts = htmlDoc.select("script");
            // Stays empty when no script contains "window.data"; then both regexes fail, productId
            // stays empty and the method returns early.
            String scriptData = "";
            // 遍历<script>标签
            for (Element script : scripts) {
                // 检查<script>标签内部是否包含"window.data"
                if (script.html().contains("window.data")) {
                    scriptData = script.html();
                    break; // 找到后立即退出循环
                }
            }

            // Lazily captures the value of the first "json" key, e.g. "json":"a/b.json" gives
            // a/b.json, stopping at the next double quote.
            String pattern = "json\":\"(.*?)\"";
            Pattern patternCompile = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher matcherCompile = patternCompile.matcher(scriptData);
            String productId = "";
            // 使用捕获组提取JSON路径
            if (matcherCompile.find()) {
                productId = matcherCompile.group(1);
            } else {
                // 使用正则表达式提取变量值
                String regex = "window\\.json\\s*=\\s*\"([^\"]+)\";";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(scriptData);

                // 如果找到匹配项，则打印变量值
                if (m.find()) {
                    String jsonValue = m.group(1); // 获取捕获的JSON值
                    productId = jsonValue;
                    log.info("Extracted JSON URL: " + jsonValue);
                }
            }

            // 检查JSON路径是否为空
            if (productId.isEmpty()) {
                log.warn("未从页面中提取到有效的JSON路径");
                return;
            }

            // 尝试使用不同的域名前缀访问JSON数据
            String[] domainPrefixes = {"ssl-player2.720static.com", "player-t.720static.com"};
            String jsonData = null;
            String finalJsonUrl = ""; // 用于记录最终使用的JSON URL
            for (String domainPrefix : domainPrefixes) {
                try {
                    // 构建使用当前域名前缀的URL
                    finalJsonUrl = "https://" + domainPrefix + "/" + productId;
                    log.info("尝试请求JSON URL: " + finalJsonUrl);
                    jsonData = fetchUrlContent(finalJsonUrl);
                    log.info("成功从 " + domainPrefix + " 获取JSON数据");
                    break; // 成功获取数据后退出循环
                } catch (IOException e) {
                    log.warn("使用 " + domainPrefix + " 请求失败: " + e.getMessage());
                    // 如果是最后一个域名前缀也失败了，则抛出异常
                    if (domainPrefix.equals(domainPrefixes[domainPrefixes.length - 1])) {
                        throw new IOException("所有域名前缀请求均失败，最终URL: " + finalJsonUrl, e);
                    }
                    // 继续尝试下一个域名前缀
                }
            }
            // 解析JSON数据
            JSONObject jsonObject = new JSONObject(jsonData);
            String projectName = jsonObject.getString("name");
            projectName = MyUtils.checkName(projectName);
            JSONArray scenes = jsonObject.getJSONArray("scenes");
            List<SceneItem> sceneItems = parseScenes(projectName, scenes);
            // Decided by probing the first scene alone; an empty scenes array makes checkLevel
            // throw IndexOutOfBoundsException, which the catch below does not handle.
            boolean isTileImage = checkLevel(sceneItems);
            if (isTileImage) {
                log.info("瓦片图 层级：{}", isTileImage);
                downloadSceneImages(yun720Service, sceneItems);
            } else {
                log.info("非瓦片 六面图");
                downloadMobileImages(yun720Service, sceneItems);

            }

        } catch (IOException | JSONException e) {
            // 处理异常
            log.error("处理URL时发生错误: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one SceneItem per element of the scenes array, with its url set to the scene path
     * plus "/imgs/", e.g. "/prod/x" gives "/prod/x/imgs/".
     */
    private static List<SceneItem> parseScenes(String projectName, JSONArray scenes) throws JSONException {
        // 遍历场景数据
        int sceneslength = scenes.length();
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < sceneslength; i++) {
            JSONObject jsonObject = scenes.getJSONObject(i);
            String sceneName = jsonObject.getString("name");
            String path = jsonObject.getString("path");
            // "name", "path", "cdnDomain" and "multires" are all required; with org.json a missing
            // key throws JSONException rather than returning null.
            int cdnDomain = jsonObject.getInt("cdnDomain");
            int level = 0;
            JSONObject multires = jsonObject.getJSONObject("multires");
            // An empty multires object leaves level at 0, which makes downloadSceneImages probe
            // the level over HTTP.
            if (null != multires && multires.keys().hasNext()) {
                level = multires.getInt("level");
            }

            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(sceneName);
            sceneItem.setLevel(level);
            sceneItem.setCdn(cdnDomain);
            sceneItem.setPath(path);
            sceneItem.setUrl(sceneItem.getPath() + "/imgs/");
            sceneItem.setSceneIndex(i + 1);
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }


    /**
     * Reads the page's inline state object, takes the scene groups from product.config.category,
     * derives each scene's image base path and CDN number from thumbnails and the trailing xml
     * text, then downloads tiled or mobile images.
     */
    private static void downloadTLink(Yun720Service yun720Service, String urlString) {
        try {
            String response = fetchUrlContent(urlString);

            //将HTML字符串转换为Document对象
            Document htmlDoc = Jsoup.parse(response);
            Elements script = htmlDoc.select("script[type=text/javascript]:not([src])");
            // Uses the first inline text/javascript script; if there is none, first() returns null
            // and the data() call throws NullPointerException, which the catch below does not
            // handle.
            String scriptData = script.first().data();
            //使用正则表达式从变量中提取字符串
            String regex = "window\\.__INITIAL_STATE__ = (\\{.*?\\});";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(scriptData);
            String extractedJssonString = "";
            if (matcher.find()) {
                //提取到的JSON字符串
                extractedJssonString = matcher.group(1);
            }
            //按'xml'拆分出初始状态JSON和xml部分
            String[] split = extractedJssonString.split("'xml'");
            String nextProjectUrl = "";
            for (String project : split) {
                if (!project.contains("xml")) {
                    extractedJssonString = project;
                } else {
                    nextProjectUrl = project;
                }
            }
            // Together with the next line, keeps the text from the second "{" through the last
            // "}", which drops the outer wrapper object.
            extractedJssonString = extractedJssonString.substring(extractedJssonString.indexOf("{") + 1, extractedJssonString.lastIndexOf("}") + 1);
            extractedJssonString = extractedJssonString.substring(extractedJssonString.indexOf("{"), extractedJssonString.lastIndexOf("}") + 1);

            log.info(extractedJssonString);
            JSONObject jsonObject = new JSONObject(extractedJssonString);
            // category is a string that itself holds JSON: either an array of groups or an object
            // whose "groups" key holds that array.
            String category = jsonObject.getJSONObject("product").getJSONObject("config").getString("category");
            JSONArray jsonArray;
            if (category.startsWith("[")) {
                jsonArray = new JSONArray(category);
            } else {
                JSONObject categoryJSON = new JSONObject(category);
                jsonArray = categoryJSON.getJSONArray("groups");
            }
            log.info("length: " + jsonArray.length());
            //获取项目名称
            String projectName = extractProjectName(response);
            log.info(projectName);

            // 解析Json数据
            List<SceneItem> sceneItems = parseProjectData(jsonArray);
            for (SceneItem sceneItem : sceneItems) {
                sceneItem.setProjectName(projectName);
                String thumb = sceneItem.getThumb();
                log.info(String.valueOf(sceneItem));
                // When the thumbnail path contains "<id>/imgs", the real folder id is looked up in
                // the xml text as "<panoId>/<digits>/imgs"; e.g. thumb "/p/123/imgs/t.jpg" with
                // "7/45/imgs" present for panoId 7 gives "/p/123/45/".
                if (thumb.contains(sceneItem.getId() + "/imgs")) {
                    log.info(String.valueOf(sceneItem));
                    String secondIdRegex = sceneItem.getPanoId() + "/(\\d+)/imgs";
                    Pattern secondIdPattern = Pattern.compile(secondIdRegex, Pattern.DOTALL);
                    Matcher secondIdMatcher = secondIdPattern.matcher(nextProjectUrl);
                    if(secondIdMatcher.find()){
                        String secondId = secondIdMatcher.group(1);
                        int imags = thumb.lastIndexOf("imgs");
                        thumb = thumb.substring(0, imags) + secondId + "/";
                        sceneItem.setUrl(thumb);
                    }else {
                        // Without a second id, the base becomes the thumbnail cut just before its
                        // last "imgs", e.g. "/p/123/".
                        int imags = thumb.lastIndexOf("imgs");
                        thumb = thumb.substring(0, imags);
                        sceneItem.setUrl(thumb);
                    }

                } else {
                    int imags = thumb.lastIndexOf("imgs");
                    // A thumbnail without "imgs" is skipped, so this item's url is not set here
                    // and removeIf below drops it if the url is null.
                    if (imags < 0) {
                        continue;
                    }
                    thumb = thumb.substring(0, imags);
                    sceneItem.setUrl(thumb);
                }
                // 查找cdnDomain
                String cdnRegex = "cdnDomain(\\d+)%" + sceneItem.getUrl();
                Pattern p4 = Pattern.compile(cdnRegex, Pattern.DOTALL);
                Matcher m4 = p4.matcher(nextProjectUrl);

                if (m4.find()) {
                    int cdnDomain = Integer.parseInt(m4.group(1));
                    sceneItem.setCdn(cdnDomain);
                } else {
                    // With no match the CDN is left unset, and the image URLs below still use
                    // whatever getCdn returns.
                    log.info("Cdn出错");
                }
                String url = sceneItem.getUrl();
                // Re-appends "imgs/", so "/p/123/45/" becomes "/p/123/45/imgs/", the same shape
                // parseScenes builds.
                sceneItem.setUrl(url + "imgs/");
            }

            // Runs after the loop so items skipped by continue are removed before checkLevel reads
            // the first element.
            sceneItems.removeIf(item -> item.getUrl() == null);
            boolean b = checkLevel(sceneItems);
            if(b){
                downloadSceneImages(yun720Service, sceneItems);
            }else {
                downloadMobileImages(yun720Service, sceneItems);
            }
            log.info("{} 下载完成", projectName);
        } catch (IOException | JSONException e) {
            // 处理异常
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Downloads one mobile-face image per scene by passing level -1, which makes createImageUrl
     * build the mobile_f.jpg URL.
     */
    private static void downloadMobileImages(Yun720Service yun720Service, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            int cdn = sceneItem.getCdn();
            DownloadRequest downloadRequest = createDownloadRequest(cdn, sceneItem, sceneItem.getProjectName(), -1);
            log.info("提交任务到线程池: " + sceneItem.getName());
            futures.add(downloadAsync(yun720Service, downloadRequest));
            try {
                // Spaces task submissions one second apart; an interrupt is printed and the loop
                // goes on without restoring the interrupt flag.
                Thread.sleep(1000); // 暂停1秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Waits for every download. Checked errors are caught and printed inside downloadAsync, so they
        // do not fail this join.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Probes level-1 front-face tile 1 of the first scene under two naming schemes ("1_1" and
     * "01_01") and returns true if either answers 200; the second request is only sent when the
     * first fails.
     */
    private static boolean checkLevel(List<SceneItem> sceneItems) throws IOException {
        String mobileUrl1 = "https://ssl-panoimg" + sceneItems.get(0).getCdn() + ".720static.com" + sceneItems.get(0).getUrl() + "f/l1/1/l1_f_1_1.jpg";
        String mobileUrl2 = "https://ssl-panoimg" + sceneItems.get(0).getCdn() + ".720static.com" + sceneItems.get(0).getUrl() + "f/l1/01/l1_f_01_01.jpg";
        return MyUtils.fetchUrlCode(mobileUrl1) == 200 || MyUtils.fetchUrlCode(mobileUrl2) == 200;
    }

    /**
     * For each scene, uses its stored level or probes one when it is 0, and submits a download
     * only when the level is positive; scenes that stay at 0 are skipped without a log entry.
     */
    private static void downloadSceneImages(Yun720Service yun720Service, List<SceneItem> sceneItems) throws IOException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            int cdn = sceneItem.getCdn();
            int level = sceneItem.getLevel();
            if (level == 0) {
                level = checkImageUrls(sceneItem);
            }
            if (level > 0) {
                log.info(sceneItem.getName() + " 级数：" + level);
                DownloadRequest downloadRequest = createDownloadRequest(cdn, sceneItem, sceneItem.getProjectName(), level);
                log.info("提交任务到线程池: " + sceneItem.getName());
                futures.add(downloadAsync(yun720Service, downloadRequest));
            }
        }
        // Blocks until every submitted download finishes; with an empty futures list it returns at
        // once.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Runs the download on the common ForkJoinPool; checked exceptions are printed, while an
     * unchecked one completes the future exceptionally and makes the caller's join throw
     * CompletionException.
     */
    private static CompletableFuture<Void> downloadAsync(Yun720Service yun720Service, DownloadRequest downloadRequest) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                // 调用下载方法
                yun720Service.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
        return future;
    }

    /**
     * 检查场景中的图片URL是否有效，并返回最大的级别
     *
     * @param sceneItem 场景项对象，包含场景的CDN域名和图片基础路径
     * @return 返回有效图片的最大级别，如果没有找到有效图片则返回0
     */
    private static int checkImageUrls(SceneItem sceneItem) {
        // Only urls containing "prod" or "roma" are probed, first with createImageUrl's layout and
        // then with MyUtils.createIntUrl's; "matrix" urls and all others return 0 and are not
        // downloaded.
        int level = 0;
        String url = sceneItem.getUrl();
        if ((null != url && url.contains("prod")) || url.contains("roma")) {
            level = checkStringLevel(sceneItem);
            if (level == 0) {
                level = checkIntLevel(sceneItem);
            }

        } else if (null != url && url.contains("matrix")) {
            log.info("矩阵图");
        }
        return level;
    }

    /**
     * Requests level j = 1, 2, … until a response is not 200 or an exception occurs, then returns
     * j - 1; e.g. 200 for levels 1 and 2 and 404 for level 3 gives 2, and a failure at level 1
     * gives 0.
     */
    private static int checkIntLevel(SceneItem sceneItem) {
        for (int j = 1; j < maxLevel; j++) {
            try {
                String testUrl = MyUtils.createIntUrl(sceneItem.getCdn(), sceneItem.getUrl(), j);
                // 请求测试地址，检查该级别图片是否存在
                HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
                // The short connect timeout (500 ms) and 3 s read timeout make a slow host count
                // as a missing level instead of blocking.
                connection.setConnectTimeout(500);
                connection.setReadTimeout(3000);
                connection.setRequestProperty("referer", originalUrl);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // 如果服务器返回状态码200，表示图片存在
                if (responseCode == 200) {
                    continue;
                } else {
                    // 如果服务器返回其他状态码，表示图片不存在
                    return j - 1;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                return j - 1;
            }
        }
        // Reached only when levels 1 through 9 all answered 200, and it reports 0 instead of 9.
        return 0;
    }

    /**
     * Same stop-at-first-failure walk as checkIntLevel, built with createImageUrl and using a 1 s
     * read timeout; any exception likewise returns j - 1.
     */
    private static int checkStringLevel(SceneItem sceneItem) {
        for (int j = 1; j < maxLevel; j++) {
            String testUrl = null;
            try {
                testUrl = createImageUrl(sceneItem.getCdn(), sceneItem.getUrl(), j);
                log.info("测试String级数 {} Url: " + testUrl, j);
                HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
                connection.setConnectTimeout(500);
                connection.setReadTimeout(1000);
                connection.setRequestProperty("referer", originalUrl);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // 如果服务器返回状态码200，表示图片存在
                if (responseCode == 200) {
                    continue;
                } else {
                    // 如果服务器返回其他状态码，表示图片不存在
                    return j - 1;
                }
            } catch (Exception e) {
                return j - 1;
            }
        }
        return 0;
    }

    /**
     * 生成图片URL
     * 该方法根据提供的CDN编号、场景基础路径和级别构建图片的完整URL
     *
     * @param cdn       CDN编号，用于选择不同的CDN服务器
     * @param sceneUrl 场景图片的基础路径
     * @param level     图片的级别，-1 表示手机端六面图
     * @return 返回生成的图片URL
     */
    private static String createImageUrl(int cdn, String sceneUrl, int level) {
        // Level -1 selects the single mobile front-face image under the scene url.
        if (level == -1) {
            return "https://ssl-panoimg" + cdn +
                    ".720static.com" + sceneUrl + "mobile_f.jpg";
        }
        // Builds the URL of tile 01_01 at the given level; e.g. CDN 3, url "/prod/x/imgs/", level
        // 2 gives the CDN host numbered 3 followed by "/prod/x/imgs/f/l2/01/l2_f_01_01.jpg".
        // Matrix urls have no "f/" face folder.
        if (sceneUrl.contains("matrix")) {
            return "https://ssl-panoimg" + cdn +
                    ".720static.com" + sceneUrl + "l" + level + "/01/l" + level + "_f_01_01.jpg";
        } else if (sceneUrl.contains("roma")) {
            // Roma scene urls are already absolute, so the CDN number is ignored and only a
            // trailing "preview.jpg" is removed.
            return sceneUrl.replace("preview.jpg", "") + "f/l" + level + "/01/l" + level + "_f_01_01.jpg";
        } else {
            return "https://ssl-panoimg" + cdn +
                    ".720static.com" + sceneUrl + "f/l" + level + "/01/l" + level + "_f_01_01.jpg";
        }

    }


    /**
     * Parameter i is the level passed to createImageUrl, or -1 for the mobile image; the view name
     * is the scene index, "_" and the checked scene name.
     */
    private static DownloadRequest createDownloadRequest(int cdn, SceneItem sceneItem, String projectName, int i) {
        DownloadRequest downloadRequest = new DownloadRequest();
        String viewName = sceneItem.getSceneIndex() + "_" + MyUtils.checkName(sceneItem.getName());
        downloadRequest.setViewName(viewName);
        String url = createImageUrl(cdn, sceneItem.getUrl(), i);
        downloadRequest.setUrl(url);
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    /**
     * Flattens the groups into scenes named "<group title>_<scene name>"; sceneIndex is the
     * 1-based group position, so all scenes of one group share an index, e.g. two scenes in group
     * "1F" both get index 1.
     */
    private static List<SceneItem> parseProjectData(JSONArray jsonArray) throws JSONException {
        // 遍历楼层数据
        int floorslength = jsonArray.length();
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < floorslength; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String floorName = jsonObject.getString("title");
            JSONArray scenes = jsonObject.getJSONArray("scenes");
            int viewNum = scenes.length();
            log.info(floorName + " 场景数量: " + viewNum);
            // 遍历场景数据
            for (int j = 0; j < viewNum; j++) {
                String viewName = scenes.getJSONObject(j).getString("name");
                int panoId = scenes.getJSONObject(j).getInt("panoId");
                // "name", "panoId", "thumb" and "id" are required on every scene; panoId must be
                // numeric, since getInt throws JSONException otherwise.
                String thumb = scenes.getJSONObject(j).getString("thumb");
                String id = scenes.getJSONObject(j).getString("id");

                SceneItem sceneItem = new SceneItem();
                sceneItem.setName(floorName + "_" + viewName);
                sceneItem.setId(id);
                sceneItem.setThumb(thumb);
                sceneItem.setPanoId(panoId);
                sceneItem.setSceneIndex(i + 1);
                sceneItems.add(sceneItem);
            }
        }
        return sceneItems;
    }

    /**
     * Sends a GET with originalUrl as referer and returns the body decoded as UTF-8; for an HTTP
     * error status getInputStream throws IOException, which the callers use to try another host or
     * to stop.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        log.info("GET请求：" + urlString);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("referer", originalUrl);
        connection.connect();
        // Lines are concatenated without separators. The stream is decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * Returns the text of the first <title> element, including any whitespace, or null when the
     * page has none.
     */
    private static String extractProjectName(String responseContent) {
        // 定义正则表达式模式，这里假设项目名称位于<title></title>标签之间
        String regex = "<title>(.*?)</title>";
        // 调用通用的正则表达式匹配方法
        return extractContentByRegex(responseContent, regex);
    }

    /**
     * The regex must contain at least one capturing group; the method returns group 1 of the first
     * match, searched with DOTALL so the match may span lines.
     */
    private static String extractContentByRegex(String responseContent, String regex) {

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

        // 创建 Matcher 对象
        Matcher matcher = pattern.matcher(responseContent);

        // 查找匹配项
        if (matcher.find()) {
            return matcher.group(1); // 返回捕获组中的内容
        } else {
            log.info("正则表达式未匹配，请检查模式和HTML内容。");
            return null;
        }
    }


}
