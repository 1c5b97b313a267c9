/*
 * Reads a saved HTML page from a local file, turns each ".list" entry into a SceneItem with one
 * panorama image URL, downloads them all through He29Service on CompletableFutures, and then logs
 * tile levels. parseScenes takes the project name from the hidden article's image alt text and
 * calls getTestUrl once per entry. getTestUrl sends a HEAD request for a whole "pano_r.jpg" image
 * and, if that fails, falls back to the first face-"f" tile at the level MyUtils.checkIntLevel
 * gives. downloadSceneImages submits one task every 500 ms and blocks until all finish; main then
 * sums the level digit of each tile URL and exits the JVM.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.He29Service;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.boot.web.client.RestTemplateBuilder;

@Slf4j
public class A9kvrService {
    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        He29Service he29Service = new He29Service(new RestTemplateBuilder());

        // 读取HTML文件内容
        String filePath = "src/main/resources/static/Body9kvr.txt";  // 替换为你的HTML文件路径
        String body9kvr = getResponse(filePath);
        List<SceneItem> sceneItems = parseScenes(body9kvr);

        // 提交异步任务，下载图片
        downloadSceneImages(he29Service, sceneItems);
        // Runs only after downloadSceneImages has joined every task, so the level log comes after
        // all downloads.
        int sum = 0;
        for (SceneItem sceneItem : sceneItems) {
            String url = sceneItem.getUrl();
            int index = url.lastIndexOf("/");
            // Reads one character two places past the last slash. For ".../f/l3/1/l3_f_1_1.jpg"
            // the segment is "l3_f_1_1.jpg", which gives 3; only single-digit levels are read
            // whole. A whole-face url (".../pano_r.jpg") has no level and is not counted.
            if (!Character.isDigit(url.charAt(index + 2))) continue;
            int level = Integer.parseInt(url.substring(index + 2, index + 3));
            sum += level;
            log.info(sceneItem.getName() + "级数: " + level);
        }
        log.info("总数: " + sum);
        // He29Service's pool threads are not daemons and are never shut down, so end the run here.
        System.exit(0);
    }

    /**
     * Keeps document order, with one item per ".list". Each entry costs a network probe in
     * getTestUrl, and an IOException there ends the whole parse. If either article is absent,
     * first() returns null and the next select throws NullPointerException; an entry without
     * ".title" fails the same way at setName.
     */
    private static List<SceneItem> parseScenes(String body9kvr) throws IOException {
        List<SceneItem> sceneItems = new ArrayList<>();
        // 解析HTML
        Document body = Jsoup.parse(body9kvr);

        // 从隐藏的 article 中的图片 alt 获取项目名称
        Element hideDiv = body.select(".article.hide-div").first();
        // Elements.attr returns the alt of the first matching img that has one, or an empty string
        // when none does, so projectName may be empty.
        String projectName = hideDiv.select("img").attr("alt");

        // 获取所有的 .list 场景元素
        Element dataFatherDiv = body.select(".article:not([data-v-5041b31e])").first();
        // Only the first .article without the data-v-5041b31e attribute is searched, so lists in
        // any later article are ignored.
        Elements views = dataFatherDiv.select(".list");

        // 遍历每一个 view 元素
        for (Element view : views) {
            Element title = view.select(".title").first();

            // 根据图片 src 确定可下载的全景地址
            String url = getTestUrl(view);

            SceneItem sceneItem = new SceneItem();
            sceneItem.setUrl(url);
            sceneItem.setName(title.text());
            sceneItem.setProjectName(projectName);
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }

    /**
     * Sleeps 500 ms after each submission, so N scenes take at least N/2 seconds to submit; an
     * interrupt during a sleep is printed and the loop goes on. allOf(...).join() waits for every
     * task, and because downloadAsync swallows checked exceptions, only an unchecked one would
     * surface here, as a CompletionException.
     */
    private static void downloadSceneImages(He29Service he29Service, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            // 提交每一个图片下载任务到线程池
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setUrl(sceneItem.getUrl());
            downloadRequest.setProjectName(sceneItem.getProjectName());
            downloadRequest.setViewName(sceneItem.getName());
            log.info("提交任务到线程池: " + sceneItem.getName());
            CompletableFuture<Void> future = downloadAsync(he29Service, downloadRequest);
            futures.add(future);  // 将任务添加到 futures 列表中

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 等待所有异步任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static CompletableFuture<Void> downloadAsync(He29Service he29Service, DownloadRequest downloadRequest) {
        // runAsync with no executor runs on ForkJoinPool.commonPool. A checked failure is printed
        // and the future still completes normally, so callers cannot tell that it failed.
        return CompletableFuture.runAsync(() -> {
            try {
                he29Service.downloadImage(downloadRequest);
            } catch (IOException | ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Example: src ".../abc/thumb.jpg" gives the probe ".../abc/pano_r.jpg". Only the connect
     * timeout is set, at 200 ms; no read timeout is set, and a connect timeout or other I/O error
     * propagates instead of choosing the fallback.
     */
    private static String getTestUrl(Element view) throws IOException {
        // 从 src 中提取文件夹路径
        String url = view.select("img").first().attr("src");
        int index = url.lastIndexOf("/");
        String testUrl = url.substring(0, index + 1) + "pano_r.jpg";

        HttpURLConnection connection = null;
        // 创建URL对象
        URL panoTest = new URL(testUrl);
        // 创建HttpURLConnection连接对象
        connection = (HttpURLConnection) panoTest.openConnection();
        // 设置请求方法为HEAD
        connection.setRequestMethod("HEAD");
        // 设置连接超时时间，单位为毫秒
        connection.setConnectTimeout(200);

        // 获取服务器响应码
        int responseCode = connection.getResponseCode();

        // 整张全景图不存在时，改用最高级别的切片地址
        if (responseCode != HttpURLConnection.HTTP_OK) {
            testUrl = url.substring(0, index + 1) + "f/";
            int level = MyUtils.checkIntLevel(testUrl);

            // With level 3 this yields ".../abc/f/l3/1/l3_f_1_1.jpg", the format from which main
            // later reads the level.
            testUrl = testUrl + "l" + level + "/1/l" + level + "_f_1_1.jpg";
        }
        return testUrl;
    }

    /**
     * Uses the platform default charset and rejoins lines with "\n"; a read error is rethrown
     * as an UncheckedIOException.
     */
    private static String getResponse(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine).append("\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String body9kvr = contentBuilder.toString();
        return body9kvr;
    }
}
