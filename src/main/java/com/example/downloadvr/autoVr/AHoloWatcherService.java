/*
 * Downloads eleven panorama views from one sample tile URL. main cuts the URL back to the folder
 * that holds the numbered view folders and appends "p". It then builds one DownloadRequest per
 * view index, from p0 to p10, and passes each one in turn to HoloWatcherService.downloadByLevel,
 * waiting for it to return before starting the next. The private helpers do other jobs: they turn
 * an HTML result table into SceneItems, fetching one name page per image and asking MyUtils for a
 * tile level, and they wrap QuanjingService.downloadImage in a CompletableFuture.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.HoloWatcherService;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.QuanjingService;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
public class AHoloWatcherService {

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {

        HoloWatcherService holoWatcherService = new HoloWatcherService();
       
        String urlString = "https://holo-cdn-prod.holoworld.com.cn/datastore/36f5ecc7-f92a-4a5f-83e4-dcd7cc70aa87/latest/panorama/p1/3_2x2/b1_0.jpg?ver=1740458012735";
        // extractUrl keeps everything up to the third slash from the end. The query string has no
        // slash, so ".../panorama/p1/3_2x2/b1_0.jpg?ver=..." becomes ".../panorama/", and adding
        // "p" gives ".../panorama/p".
        String baseUrl = extractUrl(urlString) + "p";

        // j runs from 0 to 10, giving view folders p0 through p10, each with the same "/3_2x2/"
        // tile folder.
        for (int j = 0; j < 11; j++) {
            String viewName = Integer.toString(j);
            try {
                // 创建 DownloadRequest 请求对象
                DownloadRequest downloadRequest = new DownloadRequest();
                // The date is read on every pass, so all views share one project name unless the
                // run crosses midnight.
                String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                downloadRequest.setProjectName("全息空间" + currentDate);
                downloadRequest.setUrl(baseUrl + j + "/3_2x2/");
                // This is the four-letter text "null", not a null reference.
                downloadRequest.setDownloadPath("null");
                downloadRequest.setViewName(viewName);
                // 调用 downloadByLevel 方法
                holoWatcherService.downloadByLevel(downloadRequest);
            } catch (IOException e) {
                log.info("处理URL时发生错误: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans backwards and counts '/' characters. If the URL has fewer than three, it is returned
     * unchanged.
     */
    private static String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        
        // 从后往前查找
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 3) {
                    position = i;
                    break;
                }
            }
        }
        
        // 如果找到了第三个斜杠的位置，截取到那里
        if (position != -1) {
            return oldUrl.substring(0, position + 1); // +1 是为了包含最后的斜杠
        }
        
        return oldUrl; // 如果没找到，返回原始URL
    }
    /**
     * Returns the text of the head's title element, or an empty string when there is none.
     */
    private static String getProjectName(String response) {
        Document body = Jsoup.parse(response);
        return body.head().select("title").text();
    }
    private static List<SceneItem> parseScenes(String response) throws IOException {
        List<SceneItem> sceneItems = new ArrayList<>();
        Document body = Jsoup.parse(response);
        String projectName = body.head().select("title").text();
  
        projectName = projectName.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", "");
        // Takes every img inside the element with id _ResultTable. With no match, an empty list is
        // returned.
        Elements elements = body.select("#_ResultTable").select("img");
        if (elements.size() == 0) {
           return sceneItems;
        }
        for (Element element : elements) {
            String src = element.attr("src");
            String url = getUrl(src);
           // Each image costs one network request here. A null name means the name page had no
           // title, and that image is skipped.
           String viewName=getViewName(src);
           if (null == viewName) {
                continue;
            }
            if ("".equals(viewName)) {
                // When the name page has an empty h3, the first seven characters of the project
                // title stand in. That title must then be at least seven characters long for
                // substring to succeed.
                viewName=projectName.substring(0, 7);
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
     * The view id is the part of src from its last slash up to its last dot, and it keeps the
     * leading slash. The name is the text of the first h3 inside the first .cont_lef element of
     * the fetched page.
     */
    private static String  getViewName(String src) throws IOException {
        int dotIndex = src.lastIndexOf(".");
        String pathPart = src.substring(0, dotIndex);
        int slashIndex = pathPart.lastIndexOf("/");
        String viewId = pathPart.substring(slashIndex);
        String viewNameUrl = "https://vr.quanjing.com/image/" + viewId;
        String response = MyUtils.fetchUrlContent(viewNameUrl);
        Document doc = Jsoup.parse(response);
        if (doc.title() == null || doc.title().equals("")) {
            return null;
        } 
        return doc.body().select(".cont_lef").first().select("h3").first().text();
    }
    
    /**
     * Drops the file extension, replaces "360pic" with "360", and asks MyUtils.checkIntLevel for a
     * level. At level 3 the result is base + "/f/l3/1/l3_f_1_1.jpg".
     */
    private static String getUrl(String src) {
        int dotIndex = src.lastIndexOf(".");
        String s = src.substring(0, dotIndex);
        s = s.replace("360pic", "360");
        
        int level = MyUtils.checkIntLevel(s);
        return s + "/f/l" + level + "/1/l" + level + "_f_1_1.jpg";
    }
    

    
    /**
     * Runs on the common ForkJoinPool. Checked exceptions are printed and swallowed, so the
     * returned future still completes normally after a failure.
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
