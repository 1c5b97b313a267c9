/*
 * Downloads the panorama images of one exhibition page under a project name that carries the
 * current date. vr fetches the page, loads the script whose src mentions node_data.js, and pulls
 * out its node_init_data2 object. parseScenes turns that object into one SceneItem per node key,
 * holding its template. addViewName swaps each key for a display name, taken from the
 * node_init_data object in the same script or, for bknode addresses, from a JSON endpoint.
 * downloadMobileImages builds each image URL from the item's path and waits for every download,
 * after which main ends the JVM.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.QnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AQNService {
    public static void main(String[] args){
        QnService qnService = new QnService();
        String baseurl = "https://www.qnshow.com/exhi/v1/index.php?r=3403";

        // 获取当前日期
        LocalDate currentDate = LocalDate.now();
        // 格式化日期
        String currentDateString = currentDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The project name becomes "QN" followed by the eight-digit date, so runs on different
        // days are stored under different project names.
        vr(qnService, baseurl, currentDateString);
        // QnService's pool threads are not daemons and are never shut down, so end the run here.
        System.exit(0);
    }

    private static void vr(QnService qnService, String url, String currentDate) {

        try {
            // 获取HTML内容
            String response = fetchUrlContent(url);

            // 使用Jsoup解析HTML
            Document htmlDoc = Jsoup.parse(response);

            Elements scripts = htmlDoc.select("script");
            // 遍历脚本元素，查找指定的JS文件并获取其内容
            String scriptData = "";
            // Every match overwrites scriptData, so the last matching script wins. With no match,
            // scriptData stays empty and vr stops here.
            for (Element script : scripts) {
                if (script.attr("src").contains("node_data.js")) {
                    scriptData = script.attr("src");
                }
            }
            log.info(scriptData);
            if(!scriptData.isEmpty()){
                // 如果JS文件路径不完整，假设它是相对于当前页面的路径
                if (!scriptData.contains("www")) {
                    scriptData = "https://www.qnshow.com/exhi/v1/"  + scriptData;
                }

                // 使用Jsoup请求JS文件内容
                String jsText = Jsoup.connect(scriptData).ignoreContentType(true).execute().body();

                // 使用正则表达式查找node_init_data2变量
                String regex = "var\\s+node_init_data2\\s*=\\s*(\\{.*?\\});";
                // The lazy group stops at the first "}" that is followed by ";". DOTALL lets it
                // cross the line breaks that the script fetched through Jsoup still contains. The
                // quote swap right after is what lets org.json read the object.
                Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                Matcher matcher = pattern.matcher(jsText);

                if (matcher.find()) {
                    // 获取node_init_data2的值，并去除空格
                    String nodeInitData2Str = matcher.group(1).trim();
                    // 将单引号替换成双引号
                    nodeInitData2Str = nodeInitData2Str.replace("'", "\"");

                    // 解析JSON字符串
                    List<SceneItem> sceneItems = parseScenes("QN"+currentDate, nodeInitData2Str);

                    List<SceneItem> newSceneItems = addViewName(sceneItems, url, jsText);

                    downloadMobileImages(qnService, newSceneItems);
                }
            }
        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 根据MovePoint路径获取场景名称
    private static List<SceneItem> addViewName(List<SceneItem> sceneItems, String url, String jsText) throws JSONException, IOException {

        // For addresses without "bknode", each item's name is still its node key. The key then
        // replaces the template as the path, so createImageUrl builds on the key, and the node's
        // alt text becomes the name. If node_init_data is absent, items keep their template paths
        // and key names.
        if(!url.contains("bknode")){
            // 使用正则表达式匹配获取移动点的路径，然后获取最后的alt属性作为移动点名字
            String regex = "var\\s+node_init_data\\s*=\\s*(\\{.*?\\});";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(jsText);
            if (matcher.find()) {
                String nodeInitDataStr = matcher.group(1).trim().replace("'", "\"");
                nodeInitDataStr = removeInvalidJsonCharacters(nodeInitDataStr);

                // 解析nodeInitDataStr
                JSONObject jsonObject = new JSONObject(nodeInitDataStr);
                for(SceneItem sceneItem: sceneItems){
                    // 根据场景名字获取拍摄路径，然后获取最后的alt属性作为移动点名字
                    String key = sceneItem.getName();
                    sceneItem.setPath(key); // 这里的path不是真正的路径
                    String alt = jsonObject.getJSONObject(key).getString("alt");
                    sceneItem.setName(alt);
                }
            }
            return sceneItems;
        }

        // 截取"?"与第一个"&"之间的参数，拼接到接口地址后
        int l = url.lastIndexOf("?");
        int r = url.indexOf("&");
        String rString = url.substring(l + 1, r);
        url = "https://www.qnshow.com/exhi/z3d_ajax_p.php?no_db=1&file=a_z3dpano&act=z3d_onstart&"+ rString;

        String response = fetchUrlContent(url);
        JSONObject jsonObject = new JSONObject(response);
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject np = data.getJSONObject("np");
        JSONObject nodes_list_data = np.getJSONObject("nodes_list_data");

        // Titles are looked up in data.np.nodes_list_data under the node key that each item still
        // carries as its name.
        for (SceneItem sceneItem : sceneItems) {
            JSONObject getjsonObj = nodes_list_data.getJSONObject(sceneItem.getName());
            String node_title = getjsonObj.getString("node_title");
            sceneItem.setName(node_title);
        }
        return sceneItems;
    }

    /**
     * Characters are cleaned before parsing, and END is removed so it does not become a scene.
     * Every other key must map to an object with a string template, or getString throws
     * JSONException.
     */
    private static List<SceneItem> parseScenes(String projectName, String nodeInitData2Str) throws JSONException {
        List<SceneItem> sceneItems = new ArrayList<>();
        // 解析nodeInitData2Str
        nodeInitData2Str = removeInvalidJsonCharacters(nodeInitData2Str);

        // 创建JSONObject
        JSONObject jsonObject = new JSONObject(nodeInitData2Str);

        // 由于在最后有END，所以做一下移除操作
        jsonObject.remove("END");
        // 使用keys()方法获取所有键的迭代器
        Iterator<String> keys = jsonObject.keys();

        // 遍历键的迭代器
        while(keys.hasNext()) {
            String key = keys.next();
            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(key);

            // Reads "template" directly from the node's object.
            String template = jsonObject.getJSONObject(key).getString("template");
            sceneItem.setPath(template);

            sceneItems.add(sceneItem);
        }

        return sceneItems;
    }

    // 清理非法字符的方法
    private static String removeInvalidJsonCharacters(String nodeInitData2Str) {
        // 使用正则表达式替换掉非法的字符
        return nodeInitData2Str.replaceAll("[^\\x20-\\x7E\\x80-\\uFFFF]", "");
    }

    /**
     * After each submission the loop pauses 500 ms, so n items take about n × 0.5 s to submit, and
     * join then blocks until all tasks finish. downloadAsync catches every Exception, so join does
     * not throw for a failed image.
     */
    private static void downloadMobileImages(QnService qnService, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem, sceneItem.getProjectName());

            // 提交任务到线程池
            log.info("提交任务到线程池: " + sceneItem.getName());

            futures.add(downloadAsync(qnService, downloadRequest));

            // 添加延迟
            try {
                Thread.sleep(500); // 延迟500毫秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // 等待所有图片下载完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static CompletableFuture<Void> downloadAsync(QnService qnService, DownloadRequest downloadRequest) {
        return CompletableFuture.runAsync(() -> {
            try {
                qnService.downloadImage(downloadRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 拼接图片地址
    private static String createImageUrl(String basePath) {
        String substring = "";
        // A path containing "node" uses its first nine characters as a folder: "node12345x" gives
        // nodes/node12345/pano/node12345x/u/l1/01/l1_u_01_01.jpg. Other paths use two characters:
        // "ab12" gives nodes/pano/ab/ab12/a_d.jpg. A shorter path throws
        // StringIndexOutOfBoundsException.
        if(basePath.contains("node")){
            substring = basePath.substring(0, 9);
            return "https://qnshow2022.oss-cn-beijing.aliyuncs.com/nodes/" + substring + "/pano/" + basePath + "/u/l1/01/l1_u_01_01.jpg";
        }
        substring = basePath.substring(0, 2);
        return "https://qnshow2022.oss-cn-beijing.aliyuncs.com/nodes/pano/" + substring + "/" + basePath + "/a_d.jpg";

    }

    /**
     * Only the view name goes through MyUtils.checkName. The project name is used as given, and
     * downloadMobileImages passes the item's own project name.
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(createImageUrl(sceneItem.getPath()));
        downloadRequest.setViewName(MyUtils.checkName(sceneItem.getName()));
        downloadRequest.setProjectName(projectName);

        return downloadRequest;
    }

    /**
     * Lines are concatenated without separators, so line breaks are dropped. The response is
     * decoded as UTF-8.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        // No timeouts are set, so HttpURLConnection's default of none applies. An error status of
        // 400 or above makes getInputStream throw IOException.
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
}
