/*
 * Reads a saved HTML page from a local text file, turns each `.scene-img` element into a SceneItem
 * carrying its thumb URL, its title and one project name shared by all items, and downloads one
 * panorama image per scene asynchronously through AkanService. After every download has finished,
 * it sums a one-digit level read from each thumb URL and logs each scene's level and the total.
 * The steps run strictly in order: read, parse, download and wait, then count.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.AkanService;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @Description: 阿坎程序
 */
@Slf4j
public class AAkanService {

    /**
     * Counting starts only after `downloadSceneImages` returns, and that method blocks until every
     * download future has completed.
     */
    public static void main(String[] args) throws JSONException, IOException {

        final AkanService akanService = new AkanService();

        String filePath = "src/main/resources/static/BodyAkan.txt"; // 替换为你的文本文件路径
        String bodyAkan = getResponse(filePath);

        // 解析场景列表
        List<SceneItem> sceneItems = parseScenes(bodyAkan);

        downloadSceneImages(akanService, sceneItems);

        int count = 0;
        // 遍历每个子元素并解析数据
        for (SceneItem sceneItem : sceneItems) {
            String url = sceneItem.getThumb();
            int i = url.lastIndexOf("/");

            // The level is the single character two places after the last slash. A thumb ending in
            // "/x3.jpg" gives 3. A thumb without a level there (".../thumb.jpg") is not counted.
            if (!Character.isDigit(url.charAt(i + 2))) continue;
            // Only one character is read, so a thumb ending in "/x12.jpg" counts as 1, not 12.
            int level = Integer.parseInt(url.substring(i + 2, i + 3));

            count += level;

            log.info(sceneItem.getName() + "级数: " + level);
        }
        log.info("总数: " + count);
    }

    /**
     * @description: 下载场景图片
     */
    private static void downloadSceneImages(AkanService akanService, List<SceneItem> sceneItems) {
        // One future per scene is kept so that all of them can be awaited together at the end.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < sceneItems.size(); i++) {
            SceneItem sceneItem = sceneItems.get(i);
            DownloadRequest downloadRequest = new DownloadRequest();
            // Every "/thumb" in the URL is replaced, so ".../thumb/a.jpg" becomes
            // ".../pano_f/a.jpg".
            downloadRequest.setUrl(sceneItem.getThumb().replace("/thumb", "/pano_f"));
            downloadRequest.setProjectName(sceneItem.getProjectName());
            // `i + 1` is added as an int before the string is joined, so the second scene named
            // "客厅" becomes "2_客厅", a 1-based prefix.
            downloadRequest.setViewName(i + 1 + "_" + sceneItem.getName());

            // 提交下载任务到线程池
            log.info("提交任务到线程池: " + (i + 1) + "_" + sceneItem.getName());
            futures.add(downloadAsync(akanService, downloadRequest));

            // 休眠半秒
            try {
                // Submissions are spaced half a second apart, so submitting 20 scenes takes about
                // 10 seconds. An interrupt is printed, and the loop goes on to the next scene.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

    }

    private static CompletableFuture<Void> downloadAsync(AkanService akanService, DownloadRequest downloadRequest) {
        // No executor is given, so this runs on the common ForkJoinPool. A failure is only
        // printed, and the future still completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                akanService.downloadImage(downloadRequest);
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The project name comes from the first `.val` inside the first `.info` element. If the page
     * has no `.info`, `first()` returns null and the call throws NullPointerException. Each
     * `.scene-img` gives one item, in document order.
     */
    private static List<SceneItem> parseScenes(String bodyAkan) {
        List<SceneItem> sceneItems = new ArrayList<>();
        // 解析响应内容
        Document body = Jsoup.parse(bodyAkan);
        // 获取项目名称
        String projectName = body.select(".info").first().select(".val").first().text();
        // 获取图片
        Elements select1 = body.select(".scene-img");
        // 遍历选定的元素
        for (Element select : select1) {
            // 获取每个scene-img元素中的thumb地址
            String thumb = select.select("img").attr("src");
            // The title is read from the `.scene-img` element itself, not from its `img`; Jsoup
            // returns an empty string when the attribute is absent.
            String viewName = select.attr("title");

            SceneItem sceneItem = new SceneItem();
            sceneItem.setThumb(thumb);
            sceneItem.setName(viewName);
            sceneItem.setProjectName(projectName);
            sceneItems.add(sceneItem);

        }
        return sceneItems;
    }

    /**
     * The whole file is read with the platform default charset. Each line is re-ended with "\n",
     * so the result always ends with a newline unless the file is empty.
     */
    private static String getResponse(String filePath) {
        // 使用 StringBuilder 用于高效构建字符串
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) { // 使用 BufferedReader 进行文件读取
            String currentLine;
            while ((currentLine = br.readLine()) != null) { // 逐行读取文件
                contentBuilder.append(currentLine).append("\n"); // 将每一行追加到 StringBuilder 中
            }
        } catch (IOException e) {
            // A read error is passed on to the caller with the file path.
            throw new UncheckedIOException("Cannot read " + filePath, e); // 捕获并抛出 IOException
        }
        String content = contentBuilder.toString();
        return content; // 返回构建的文件内容字符串

    }

}
