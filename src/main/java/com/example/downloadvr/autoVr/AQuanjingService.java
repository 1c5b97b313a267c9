/*
 * Visits a fixed range of topic pages and, for each one, downloads its panorama images and logs a
 * tally of levels. main reads each page's title as the project name. parseScenes turns every
 * thumbnail in the result table into a SceneItem: getUrl derives a tile URL from the thumbnail's
 * src, and getViewName fetches a detail page to get a name. downloadSceneImages waits for all of a
 * page's downloads before main moves on, and the JVM is ended explicitly at the end.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.QuanjingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AQuanjingService {

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        QuanjingService quanjingService = new QuanjingService();
        String url = "https://vr.quanjing.com/topic/118";
        // Topics 150 to 159 are visited in turn. When an IOException is logged, sceneItems is
        // still the empty list, so the tally logs a total of 0.
        for (int j = 150; j < 160 ; j++) {
            url = "https://vr.quanjing.com/topic/" + j;

            List<SceneItem> sceneItems = new ArrayList<>();
            String projectName = "";
            try {
                // 获取HTML内容
                String response = MyUtils.fetchUrlContent(url);
                // 获取项目名称
                projectName = getProjectName(response);
                // 解析场景
                sceneItems = parseScenes(response);
                log.info(String.valueOf( sceneItems.size() ));
                if(sceneItems.size() == 0){
                    continue;
                }
                // 在AQuanjingService的main方法中调用下载图片的函数
                downloadSceneImages(quanjingService, sceneItems);
            } catch (IOException e) {
                log.info("处理URL时发生错误: " + e.getMessage());
                e.printStackTrace();
            }

            int count = 0;
            for (SceneItem sceneItem : sceneItems) {
                String url1 = sceneItem.getUrl();
                // getUrl ends each URL in l<level>_f_1_1.jpg, so for example .../l3_f_1_1.jpg adds
                // 3.
                int i = url1.lastIndexOf("/");

                // 取最后一个"/"后第二个字符作为级数
                int level = Integer.parseInt(url1.substring(i + 2, i + 3));
                count = count + level;

                log.info(sceneItem.getName()+"级数: "+level);

            }

            log.info("{},图量: {}, 总数: {}", projectName, sceneItems.size(), count);
            log.info(String.valueOf(j));
        }
        // QuanjingService's pool threads are not daemons and are never shut down, so end the run here.
        System.exit(0);
    }

    /**
     * Jsoup joins the text of the title elements with spaces and leaves it unsanitized.
     * parseScenes cleans its own copy, so the name that main logs can differ from the items'
     * project name.
     */
    private static String getProjectName(String response) {
        Document body = Jsoup.parse(response);
        Elements select = body.head().select("title");
        return select.text();
    }

    private static List<SceneItem> parseScenes(String response) throws IOException {
        List<SceneItem> sceneItems = new ArrayList<>();
        Document body = Jsoup.parse(response);
        Elements select = body.head().select("title");

        String projectName = select.text();

        // 移除非字母、数字和中文的字符
        projectName = projectName.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", "");

        // getViewName makes one extra request per img, so n thumbnails cost n requests before any
        // download starts.
        Elements elements2 = body.select("#_ResultTable").select("img");

        if (elements2.size() == 0) {
            return sceneItems;
        }
        for (Element element : elements2) {
            String src = element.attr("src");

            String url = getUrl(src);
            String viewName = getViewName(src);
            // null means the detail page had no title or heading, and such thumbnails are skipped.
            if (null == viewName) {
                continue;
            }

            // An empty heading falls back to the first seven characters of the project name:
            // "ABCDEFGHIJ" gives "ABCDEFG".
            if ("".equals(viewName)) {
                viewName = projectName.substring(0, Math.min(7, projectName.length()));
            }
            viewName = viewName.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", "");
            SceneItem sceneItem = new SceneItem();
            sceneItem.setUrl(url);
            sceneItem.setName(viewName);
            sceneItem.setProjectName(projectName);

            sceneItems.add(sceneItem);
        }

        return sceneItems;
    }

    /**
     * For .../12345.jpg, viewId keeps its leading slash as "/12345". The method returns null when
     * the page has no title, or when there is no .cont_lef element with an h3.
     */
    private static String getViewName(String src) throws IOException {
        int i = src.lastIndexOf(".");
        String substring = src.substring(0, i);
        int i1 = substring.lastIndexOf("/");
        String viewId = substring.substring(i1);

        String viewNameUrl = "https://vr.quanjing.com/image/" + viewId;
        String response = MyUtils.fetchUrlContent(viewNameUrl);

        Document parse = Jsoup.parse(response);
        if(null == parse.title() || parse.title().equals("")){
            return null;
        }
        Element first0 = parse.body().select(".cont_lef").first();
        Element first1 = null == first0 ? null : first0.select("h3").first();
        return null == first1 ? null : first1.text();
    }

    /**
     * Given base .../360/abc and a level of 3 from MyUtils.checkIntLevel, the URL becomes
     * .../360/abc/f/l3/1/l3_f_1_1.jpg.
     */
    private static String getUrl(String src) {
        int i = src.lastIndexOf(".");
        String substring = src.substring(0, i).replace("360pic", "360");

        int level = MyUtils.checkIntLevel(substring);
        return substring  + "/f/l"+ level + "/1/l"+ level + "_f_1_1.jpg";
    }

    private static void downloadSceneImages(QuanjingService quanjingService, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int wait = 0;
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setUrl(sceneItem.getUrl());
            downloadRequest.setProjectName(sceneItem.getProjectName());
            downloadRequest.setViewName(sceneItem.getName());

            // 提交任务到线程池
            futures.add(downloadAsync(quanjingService, downloadRequest));
            // 每提交3个任务延迟一次
            wait++;
            // Seven items get two pauses, one after the third submission and one after the sixth.
            if ( wait % 3 == 0) {
                try {
                    Thread.sleep(500); // 延迟500毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        // 等待所有图片下载完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * An unchecked exception completes the future exceptionally, so join rethrows it as
     * CompletionException, and it leaves main before System.exit is reached.
     */
    private static CompletableFuture<Void> downloadAsync(QuanjingService quanjingService, DownloadRequest downloadRequest) {
        return CompletableFuture.runAsync(() -> {
            try {
                quanjingService.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }



}
