/*
 * Downloads every scene of a panorama work whose link is passed as the first program argument.
 * main picks a parser from the link path: /view pulls JSON embedded in the page, /dealinfo scrapes
 * styled divs, and /iframe reads the same kind of divs from a local file. Each parser returns a
 * Project with one Floor of SceneItems that carry a name and a preview path. downloadSceneImages
 * then flattens the scenes and probes a tile level once, on the first scene. It builds a tile URL
 * per scene, submits each one to JianEService.downloadImageAsync and blocks until every future
 * returns, with elapsed-time log lines marking each phase.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.Floor;
import com.example.downloadvr.vrPlatforms.JianE.JianEService;
import com.example.downloadvr.vrPlatforms.JianE.Project;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AJianEService {

    // 最大层级
    private static final int MAX_LEVEL = 10;
    // 统一写死的 div 数据文件路径
    private static final String FILE_PATH = "src/main/resources/static/divJianE.txt";

    public static void main(String[] args) {
        long runStarted = System.nanoTime();
        // Returns before JianEService is created, so the finally block below is never reached
        // without a service to shut down.
        if (args == null || args.length == 0) {
            log.error("[建E测速] 请在 Program arguments 中填写作品链接");
            return;
        }
        log.info("[建E测速] RUN_START processors={} maxHeapMB={} thread={}",
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().maxMemory() / 1024 / 1024,
                Thread.currentThread().getName());

        JianEService jianEService = new JianEService();
        String urlString = args[0];

        try {
            long parseStarted = System.nanoTime();
            Project project;
            // The checks run in this order, so a link containing both "/view" and "/dealinfo" is
            // handled as /view.
            if (urlString.contains("/view")) {
                project = getViewProject(urlString);
            } else if (urlString.contains("/dealinfo")) {
                project = getDealinfoProject(urlString);
            } else if (urlString.contains("/iframe")) {
                // An /iframe link is not fetched at all. Its scenes come only from FILE_PATH.
                project = handleIframeProject();
            } else {
                log.error("不支持的URL格式");
                return;
            }
            log.info("[建E测速] PARSE_END project={} elapsedMs={}", project.getProjectName(), elapsedMs(parseStarted));

            downloadSceneImages(jianEService, project);

        } catch (Exception e) {
            // Catches every failure of parsing and downloading. That includes JSONException and
            // the CompletionException thrown by join when any scene download fails.
            log.error("[建E测速] RUN_ERROR elapsedMs=" + elapsedMs(runStarted), e);
        } finally {
            // The download pool is shut down so the run can end; queued merges still finish.
            jianEService.shutdown();
            log.info("[建E测速] MAIN_RETURN elapsedMs={}；仅代表下载调度结束，最终合成请查看 MERGE_CALL_RETURN", elapsedMs(runStarted));
        }
    }

    /**
     * Integer division truncates, so 2,999,999 ns is logged as 2 ms.
     */
    private static long elapsedMs(long started) {
        return (System.nanoTime() - started) / 1_000_000;
    }

    /*───────────────── 读取本地文件 ─────────────────*/
    private static String getResponse(String filePath) throws IOException {
        // Re-appends "\n" after every line, the last one included, so line endings come out as
        // "\n" whatever the file used.
        StringBuilder content = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }

    /*───────────────── 正则辅助 ─────────────────*/
    private static String extractContentByRegex(String content, String regex) {
        // DOTALL lets .*? span line breaks, and only the first match is used. Without a match the
        // result is "", not null, so a page with no title yields an empty project name.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        return matcher.find() ? matcher.group(1) : "";
    }

    /*───────────────── 处理 /dealinfo 类型作品 ─────────────────*/
    private static Project getDealinfoProject(String urlString) throws IOException {
        String response = MyUtils.fetchUrlContent(urlString);
        String projectName = extractContentByRegex(response, "<title>(.*?)</title>");
        List<SceneItem> sceneItems = extractDealinfoScript(response);

        List<Floor> floors = Collections.singletonList(
                new Floor(projectName, projectName, sceneItems));

        return new Project(projectName, floors);
    }

    private static List<SceneItem> extractDealinfoScript(String content) {
        List<SceneItem> sceneItems = new ArrayList<>();
        // Keeps divs whose inline style mentions background-image, width and height. Each must
        // also mention "tiles" to become a scene.
        Elements elements = Jsoup.parse(content).select("div[style*=background-image][style*=width][style*=height]");

        for (Element element : elements) {
            String style = element.attr("style");
            if (style.contains("tiles")) {
                String url = style.replaceAll(".*url\\(\"?(.*?)\"?\\).*", "$1");
                String path = url.substring(0, url.lastIndexOf("/"));
                // The scene name is the text of the nested non-editable div, or empty when that
                // div is absent.
                String title = element.select("div[contenteditable=false]").text();
                SceneItem item = new SceneItem();
                item.setName(title);
                item.setPreview(path);
                sceneItems.add(item);
            }
        }

        return sceneItems;
    }

    /*───────────────── 处理 /iframe 类型作品 ─────────────────*/
    private static Project handleIframeProject() throws IOException {
        String content = getResponse(FILE_PATH);        // 直接读写死的 div 文件
        List<SceneItem> sceneItems = extractDealinfoScript(content);

        // The project name and the floor name are fixed, because no page is fetched for this link
        // type.
        return new Project("iframe项目",
                Collections.singletonList(new Floor("默认", "默认", sceneItems)));
    }

    /*───────────────── 处理 /view 类型作品 ─────────────────*/
    private static Project getViewProject(String urlString) throws IOException, JSONException {
        // 1. 拉页面
        String html = MyUtils.fetchUrlContent(urlString);

        // 2. 标题
        String projectName = extractContentByRegex(html, "<title>(.*?)</title>");
        // 3. 抽 JSON
        String jsonStr = extractResponseJson(html);
        // A null here means the page lacks the escaped response marker, and the run ends in main's
        // catch block.
        if (jsonStr == null || jsonStr.isEmpty()) {
            throw new JSONException("response JSON 提取失败");
        }

        // 4. 解析
        return parseProjectData(jsonStr, projectName);
    }

    /* ---- 工具：把 html 里 "{..." 一直到匹配的 '}' 截出来 ---- */
    private static String extractResponseJson(String html) {
        // The page carries the JSON as an escaped string, so the marker is matched with literal
        // backslashes before its quotes.
        String startFlag = "{\\\"response\\\":{";
        int start = html.indexOf(startFlag);
        if (start == -1)
            return null;

        // Counting starts at 1 for the brace that opens "response". The loop stops when that
        // object closes, and the outer object's brace is closed by the "}" appended below. For
        // example, {\"response\":{\"data\":{}}} is cut to {\"response\":{\"data\":{}}, unescaped,
        // and closed to {"response":{"data":{}}}. If no closing brace is found, end stays just
        // past the marker.
        int braceCount = 1;
        int end = start + startFlag.length();
        for (int i = end; i < html.length(); i++) {
            char c = html.charAt(i);
            // A backslash skips the character after it, so escaped quotes and escaped braces do
            // not change the count.
            if (c == '\\') {
                i++;
                continue;
            }
            if (c == '{')
                braceCount++;
            if (c == '}' && --braceCount == 0) {
                end = i + 1;
                break;
            }
        }
        return html.substring(start, end)
                .replace("\\\"", "\"") + "}";
    }

    /* ---- 真正解析 data > scenelist > list ---- */
    private static Project parseProjectData(String jsonStr, String projectName) throws JSONException {
        // getJSONObject throws JSONException when "response" or "data" is missing. A missing
        // scenelist only leaves the scene list empty.
        JSONObject data = new JSONObject(jsonStr).getJSONObject("response").getJSONObject("data");
        List<SceneItem> sceneItems = new ArrayList<>();

        JSONArray scenelist = data.optJSONArray("scenelist");
        if (scenelist != null) {
            int totalGroup = scenelist.length(); // 只有 1 组时不加前缀
            for (int i = 0; i < scenelist.length(); i++) {
                JSONObject floor = scenelist.getJSONObject(i);
                String groupName = floor.optString("name", "未命名分组");
                JSONArray list = floor.optJSONArray("list");
                if (list == null)
                    continue;

                for (int j = 0; j < list.length(); j++) {
                    JSONObject scene = list.getJSONObject(j);
                    SceneItem item = new SceneItem();

                    String sceneName = scene.optString("name", "未命名场景");
                    // With two groups named "1F" and "2F", a scene "Living" in the first becomes
                    // "1F - Living". With one group it stays "Living".
                    item.setName(totalGroup == 1 ? sceneName : groupName + " - " + sceneName);

                    // 预览图
                    String path = scene.optString("path", "");
                    // path is joined straight to the thumb host, so it must already end with its
                    // separator. Without a path, optString falls back to the scene's own preview,
                    // or "" when that is absent too.
                    String preview = path.isEmpty()
                            ? scene.optString("preview")
                            : "https://vrpic.justeasy.cn/thumb/" + path + "thumb.jpg";
                    item.setPreview(preview);

                    sceneItems.add(item);
                }
            }
        }
        log.info("解析完成，共提取 {} 个场景", sceneItems.size());

        // All groups go into one floor. The group survives only as a prefix in the scene names.
        List<Floor> floors = Collections.singletonList(
                new Floor(projectName, projectName, sceneItems));

        return new Project(projectName, floors);
    }

    /*───────────────── 下载场景图片 ─────────────────*/
    private static void downloadSceneImages(JianEService jianEService, Project project) {
        List<SceneItem> allScenes = new ArrayList<>();
        for (Floor floor : project.getFloorList()) {
            allScenes.addAll(floor.getSon());
        }
        if (allScenes.isEmpty()) {
            log.error("无场景可下载");
            return;
        }

        /* 2. 获取项目有效级别（首个可用级别） */
        long probeStarted = System.nanoTime();
        // Only the first scene is probed, and the level it gives is used for every scene.
        int projectLevel = getProjectValidLevel(allScenes.get(0));
        log.info("[建E测速] PROBE_END scenes={} selectedL={} elapsedMs={}；本入口选择首个可用级别，并非最高级别",
                allScenes.size(), projectLevel, elapsedMs(probeStarted));
        log.info("✅ 项目统一有效级别：{}（所有场景复用）", projectLevel);

        /* 3. 并发下载 */
        int digits = String.valueOf(allScenes.size()).length();
        List<CompletableFuture<Void>> downloadFutures = new ArrayList<>();

        for (int i = 0; i < allScenes.size(); i++) {
            SceneItem scene = allScenes.get(i);
            String indexPrefix = String.format("%0" + digits + "d", i + 1);
            String viewName = indexPrefix + "_" + scene.getName();

            DownloadRequest req = new DownloadRequest();
            req.setProjectName(project.getProjectName());
            req.setViewName(viewName);
            // Level 0 means no probe succeeded, and the preview path itself goes into the request
            // instead of a tile URL.
            req.setUrl(projectLevel > 0
                    ? createImageUrl(scene.getPreview(), projectLevel)
                    : scene.getPreview());

            // The start time is taken inside the loop, so each completion log measures from that
            // scene's own submission.
            long sceneStarted = System.nanoTime();
            log.info("[建E测速] SCENE_SUBMIT scene={} selectedL={}", viewName, projectLevel);
            downloadFutures.add(jianEService.downloadImageAsync(req)
                    .whenComplete((v, e) -> {
                        log.info("[建E测速] DOWNLOAD_FUTURE_RETURN scene={} elapsedMs={} exceptional={}（不代表2:1文件完成）",
                                viewName, elapsedMs(sceneStarted), e != null);
                        if (e != null)
                            log.error("下载失败: {}", viewName, e);
                        else
                            log.info("下载成功: {}", viewName);
                    }));
        }

        // Blocks main until every returned future has completed. Only then can the finally block
        // in main shut the service down.
        CompletableFuture.allOf(downloadFutures.toArray(new CompletableFuture[0])).join();
        log.info("[建E测速] ALL_DOWNLOAD_FUTURES_RETURN；合成队列可能仍在运行，请继续观察 MERGE_CALL_RETURN");
    }

    /* ───── 单场景探测逻辑，仅对首个场景执行一次 ───── */
    private static int getProjectValidLevel(SceneItem firstScene) {
        // Tries levels upward from 1 and returns the first one whose HEAD request answers exactly
        // 200. This is the lowest working level, not the highest.
        String preview = firstScene.getPreview();
        for (int level = 1; level <= MAX_LEVEL; level++) {
            long requestStarted = System.nanoTime();
            try {
                String testUrl = createImageUrl(preview, level);
                HttpURLConnection conn = MyUtils.openUrlConnection(testUrl);
                conn.setRequestMethod("HEAD");
                // One-second timeouts keep each probe short. A timeout throws, is logged, and
                // moves the loop on to the next level.
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(1000);
                int status = conn.getResponseCode();
                boolean success = (status == 200);
                log.info("[建E测速] LEVEL_HEAD L={} HTTP={} elapsedMs={}", level, status, elapsedMs(requestStarted));
                // The connection is released before a successful level is returned.
                conn.disconnect();
                if (success) {
                    log.info("🎯 找到有效级别：{}（最低可用级别，速度最快）", level);
                    return level;
                }
            } catch (Exception ignored) {
                log.warn("[建E测速] LEVEL_HEAD_ERROR L={} elapsedMs={} error={}",
                        level, elapsedMs(requestStarted), ignored.toString());
            }
        }
        log.warn("未探测到瓦片级别，将使用六面图下载");
        return 0; // 0 表示下载默认六面
    }

    /**
     * A preview already on vrimg.justeasy.cn gets the tile path appended. Any other preview loses
     * its last segment, and the thumb host a /view scene's preview starts with, and is prefixed
     * with that host.
     */
    private static String createImageUrl(String previewPath, int level) {
        if (previewPath.contains("vrimg.justeasy.cn")) {
            return previewPath + "/f/l" + level + "_f_1_1.jpg";
        }
        // For a preview such as the thumb host + "a/b/thumb.jpg" at level 2, the last segment and
        // the host prefix are removed, leaving "a/b". The result is then the tile host +
        // "a/b/f/l2_f_1_1.jpg".
        String basePath = previewPath.substring(0, previewPath.lastIndexOf("/")).replace("https://vrpic.justeasy.cn/thumb/", "");
        return "https://vrimg.justeasy.cn/" + basePath + "/f/l" + level + "_f_1_1.jpg";
    }

}
