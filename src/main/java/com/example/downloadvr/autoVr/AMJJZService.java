/*
 * Downloads the panorama images of one fixed tour page and then logs a tally of levels for each
 * scene. main fetches the page once. extractProjectName reads its title, and extractZsc and
 * extractJsonFromScript both find the same "xml: " path in it: the first turns that path into the
 * base folder for scenes, and the second fetches the scene.xml it points to. parseScenes builds
 * one SceneItem per scenes element. downloadSceneImages hands every item to AkanService on
 * background tasks and waits for all of them before main sums the levels.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.AkanService;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AMJJZService {
    static int maxLevel = 10;
    public static void main(String[] args){

        AkanService akanService = new AkanService();
        String urlString = "https://zfb.csmjzs.com/web/house_mobile.aspx?number=h32024102518404064327664";

        try {
            String response = MyUtils.fetchUrlContent(urlString);
            String projectName = MyUtils.checkName(extractProjectName(response));
            String zsc = extractZsc(response);
            String jsonStr = extractJsonFromScript(response);

            List<SceneItem> sceneItems = parseScenes(projectName, jsonStr, zsc);

            // 在AMJJZService的main方法中调用下载图片的函数
            downloadSceneImages(akanService, sceneItems);

            // Summing starts only once every download has ended, because downloadSceneImages joins
            // all its futures. parseScenes ends every URL in ".tiles/pano_b.jpg", so each of its
            // scenes takes the "tiles/pano" branch and adds 2; five scenes log a total of 10.
            int count = 0;
            for (SceneItem sceneItem : sceneItems) {
                String url = sceneItem.getUrl();
                if(url.contains("tiles/pano")){
                    int i2 = 2;
                    count = count + i2;
                    log.info(sceneItem.getName()+"级数: "+i2);
                } else {
                    int i = url.lastIndexOf("/");

                    // 取最后一个"/"后第二个字符作为级数
                    int level = Integer.parseInt(url.substring(i + 2, i + 3));
                    count = count + level;

                    log.info(sceneItem.getName()+"级数: "+level);
                }

            }

             log.info("总数: {}", count);

        } catch (IOException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }


        /**
         * Each task runs through runAsync with no executor, so it goes to the common ForkJoinPool.
         * The 500 ms pause after each submission means n scenes take about n × 0.5 s just to
         * submit. An interrupt during a pause is printed, and the loop goes on.
         */
        private static void downloadSceneImages(AkanService akanService, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setUrl(sceneItem.getUrl());
            downloadRequest.setProjectName(sceneItem.getProjectName());
            downloadRequest.setViewName(sceneItem.getName());

            // 提交任务到线程池
            log.info("提交任务到线程池: " + sceneItem.getName());

            futures.add(downloadAsync(akanService, downloadRequest));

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

    /**
     * Checked and unchecked failures are both caught inside the task, so every future completes
     * normally and the join never throws because one image failed.
     */
    private static CompletableFuture<Void> downloadAsync(AkanService akanService, DownloadRequest downloadRequest) {
        return CompletableFuture.runAsync(() -> {
            try {
                akanService.downloadImage(downloadRequest);
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * The scene.xml text goes through Jsoup's HTML parser, which still finds its scenes elements
     * and their attributes. The name attribute is used twice: with name "s1", the URL is zsc +
     * "s1/s1.tiles/pano_b.jpg".
     */
    private static List<SceneItem> parseScenes(String projectName, String bodyAkan, String zsc) {
        List<SceneItem> sceneItems = new ArrayList<>();
        Document body = Jsoup.parse(bodyAkan);
        Elements scenesElements = body.select("scenes");
        for (Element scenes : scenesElements) {
            // $name 代表路径 $scene_name 代表场景名字
            String url = scenes.attr("name");
            String viewName = scenes.attr("scene_name");

            SceneItem sceneItem = new SceneItem();
            sceneItem.setName(viewName);
            sceneItem.setProjectName(projectName);
            sceneItem.setUrl(zsc + url  +"/"+ url +".tiles/pano_b.jpg");

            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }

    //获取项目名称
    private static String extractProjectName(String responseContent) {
        // 使用正则表达式查找title标签内容
        String regex = "<title>(.*?)</title>";
        return extractContentByRegex(responseContent, regex);
    }

    /**
     * Given xml: "/a/b/scene.xml", the cut from "xml: " to "scene.xml" is xml: "/a/b/, and
     * dropping six characters (the five of "xml: " plus the quote) leaves /a/b/. The fetched
     * address is then the fixed site root + /a/b/scene.xml. A page without "xml: " makes
     * substring(-1) throw StringIndexOutOfBoundsException, which main's catch does not handle.
     */
    private static String extractJsonFromScript(String responseContent) throws IOException {
        // 截取"xml: "之后到scene.xml之前的路径，拼出scene.xml地址并获取其内容
        int i = responseContent.indexOf("xml: ");
        String substring = responseContent.substring(i);

        int i1 = substring.indexOf("scene.xml");

        String url = substring.substring(0, i1);
        url = "https://zfb.csmjzs.com"+ url.substring(6) + "scene.xml";

        return MyUtils.fetchUrlContent(url);
    }

    /**
     * Uses the same cut as extractJsonFromScript but ends with "scene/", so /a/b/ yields the site
     * root + /a/b/scene/.
     */
    private static String extractZsc(String responseContent) throws IOException {
        int i = responseContent.indexOf("xml: ");
        String substring = responseContent.substring(i);

        int i1 = substring.indexOf("scene.xml");

        String url = substring.substring(0, i1);
        String zsc = "https://zfb.csmjzs.com"+ url.substring(6) +  "scene/";

        return zsc;
    }

    /**
     * With DOTALL, the lazy group can span line breaks, and only the first match is returned. On
     * no match, main passes the null straight into MyUtils.checkName.
     */
    private static String extractContentByRegex(String responseContent, String regex) {
        // 正则表达式模式
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(responseContent);
        // 如果找到匹配项，则返回第一个捕获组的内容
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            log.info("正则表达式未匹配，请检查模式和HTML内容。");
            return null;
        }
    }
}
