/*
 * Fetches one Realsee/Beike page over HTTP and takes the sanitized `<title>` text as the project
 * name. It pulls the JSON kept inside an HTML comment of the `state-page-config` script and reads
 * the array at firstscreen.defaultWork.panorama.list. Each entry is mapped to a BeikeDo holding an
 * index and six face URLs. Only each entry's "down" URL is then downloaded through RealseeService
 * on a 12-thread pool. Each step consumes the previous step's output, and main runs them in
 * sequence.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.autoVrDo.BeikeDo;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.RealseeService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

/**
 * @Description: 贝壳全量下载
 */
@Slf4j
public class ABeiKeHXService {

    /**
     * The RestTemplate must be set on RealseeService before any download runs. IO and JSON errors
     * and interrupts are logged. Anything else, including the RuntimeExceptions thrown when the
     * page data is missing, is rethrown wrapped.
     */
    public static void main(String[] args) {
        RealseeService realseeService = new RealseeService();
        RestTemplate restTemplate = new RestTemplateBuilder().build();
        realseeService.setRestTemplate(restTemplate);

        String urlString = "https://open.realsee.com/ke/roRa3x0OKLP3VPjX/wy1O9qWYl6zuPhRhmTpayQ2FoJEv3gGV/#lianjia";

        try {
            // 1.发送GET请求到贝壳服务地址
            String response = fetchUrlContent(urlString);
            log.info("response" + response);

            // 2.提取项目名称
            String projectName = extractProjectName(response);

            // extractProjectName returns null when the page has no `<title>`, so this then logs
            // "projectNamenull".
            log.info("projectName" + projectName);

            // 3.提取关键数据
            String jsonStr = extractPanoramaListJson(response);
            log.info("jsonStr" + jsonStr);


            // 4.解析数据
            List<BeikeDo> beikeDos = parseProjectData(jsonStr);

            // 5.下载场景图片
            downloadSceneImages(projectName, realseeService, beikeDos);

        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            log.info("下载图片时发生错误: " + e.getMessage());
            e.printStackTrace();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @description: 发送GET请求到贝壳服务地址
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        // getInputStream throws IOException for an HTTP error status, which main catches and logs.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so the page becomes one line. For example,
                // "<title>\nX</title>" becomes "<title>X</title>".
                response.append(line);
            }
            return response.toString();
        }

    }

    /**
     * @description: 提取项目名称
     */
    private static String extractProjectName(String responseContent) {
        String regex = "<title>(.*?)</title>";
        return extractContentByRegex(responseContent, regex, true);
    }

    /**
     * Returns group 1 of the first match, or null when nothing matches. With beTitle set, it keeps
     * only ASCII letters, digits and CJK characters U+4E00–U+9FA5, so "阳光花园 3室-2厅" becomes
     * "阳光花园3室2厅".
     */
    private static String extractContentByRegex(String responseContent, String regex, boolean beTitle) {
        // DOTALL lets `.*?` run across line breaks in the matched text.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(responseContent);

        if (matcher.find()) {
            String group = matcher.group(1);
            if (beTitle) {
                // 处理项目名称，移除非字母数字字符
                group = group.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5]", ""); // 保留中文字符
            }
            return group;
        } else {
            log.info("正则表达式未匹配，请检查模式和HTML内容。");
        }
        return null;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * `path()` never returns null, so the chain yields a missing node if any level is absent; both
     * that case and a non-array are turned into RuntimeException. The list comes back as compact
     * JSON text.
     */
    public static String extractPanoramaListJson(String html) throws Exception {
        String fullJson = extractStatePageConfigJson(html);
        if (fullJson == null) {
            throw new RuntimeException("未找到 state-page-config 数据");
        }

        JsonNode root = MAPPER.readTree(fullJson);
        JsonNode listNode = root.path("firstscreen").path("defaultWork")
                .path("panorama").path("list");

        if (listNode.isMissingNode() || !listNode.isArray()) {
            throw new RuntimeException("JSON 路径未找到 panorama.list");
        }

        return listNode.toString(); // 返回 list 数组部分
    }

    private static String extractStatePageConfigJson(String html) {
        // The pattern matches a script tag whose attributes include id="state-page-config",
        // followed by an HTML comment wrapping a brace-delimited object. For example, `<script
        // id="state-page-config"><!-- {"a":{"b":1}} --></script>` yields `{"a":{"b":1}}`, because
        // the lazy match extends to the "}" that directly precedes "-->".
        String regex = "<script[^>]*id=\"state-page-config\"[^>]*>.*?<!--\\s*(\\{.*?\\})\\s*-->.*?</script>";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }


    /**
     * @description: 提取响应中的关键数据
     */
    private static String extractJsonFromScript(String responseContent) {
        // Captures the text between `"list":` and the first following `,"work_c`, so
        // `"list":[1,2],"work_code"` gives `[1,2]`.
        String regex = "\"list\":(.*?),\"work_c";
        return extractContentByRegex(responseContent, regex, false);
    }

    /**
     * @description: 解析数据
     */
    private static List<BeikeDo> parseProjectData(String jsonStr) throws JSONException {
        // getInt and getString throw JSONException when a key is missing or has the wrong type,
        // which aborts the whole parse.
        JSONArray jsonObject = new JSONArray(jsonStr);

        List<BeikeDo> beikeDos = new ArrayList<>();
        for (int i = 0; i < jsonObject.length(); i++) {
            JSONObject obj = jsonObject.getJSONObject(i);
            BeikeDo beikeDo = new BeikeDo();
            beikeDo.setIndex(obj.getInt("index"));
            beikeDo.setDown(obj.getString("down"));
            beikeDo.setLeft(obj.getString("left"));
            beikeDo.setRight(obj.getString("right"));
            beikeDo.setBack(obj.getString("back"));
            beikeDo.setFront(obj.getString("front"));
            beikeDo.setUp(obj.getString("up"));

            beikeDos.add(beikeDo);
        }
        return beikeDos;
    }

    /**
     * @description: 下载场景图片
     */
    private static void downloadSceneImages(String projectName, RealseeService realseeService, List<BeikeDo> beikeDos) throws InterruptedException, IOException {
        // Twelve worker threads are shared by all entries. Task errors are logged inside each
        // task, so one failure does not stop the others.
        ExecutorService executor = Executors.newFixedThreadPool(12); // 创建线程池，可以根据需要调整大小
        for (BeikeDo beikeDo : beikeDos) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setUrl(beikeDo.getDown());
            downloadRequest.setProjectName(projectName);
            // The file's view name is just the entry index, so index 3 becomes "3".
            downloadRequest.setViewName(String.valueOf(beikeDo.getIndex()));

            // 多线程
            executor.submit(() -> {
                try {
                    realseeService.downloadImage(downloadRequest);
                } catch (Exception e) {
                    log.info("下载图片时发生错误: " + e.getMessage());
                    e.printStackTrace();
                }
            });

        }
        // After shutdown, this waits up to an hour; on timeout, shutdownNow interrupts running
        // downloads. The final log reports the number of entries, not the number of successful
        // downloads.
        executor.shutdown(); // 关闭线程池，不再接收新任务
        if (!executor.awaitTermination(1, TimeUnit.HOURS)) { // 设置超时时间，根据需要调整
            executor.shutdownNow(); // 超时后强制关闭线程池
        }
        log.info("下载完毕,总数：{}", beikeDos.size());
    }
}
