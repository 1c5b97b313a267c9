/*
 * Downloads the numbered panorama images of one hard-coded 4dkankan scene into a folder named by
 * date. main takes the scene number from the address, fetches the scene name through the getInfo
 * API for the folder name, then probes image URLs 0, 1, 2 and so on in order. Each probe that
 * returns 200 queues an async downloadAndSaveImage. The first non-200 status or IO error stops
 * probing, and main returns after the queued downloads finish.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类负责从指定的网址抓取项目数据并进行下载。它支持并发处理以提高效率，
 * 以及确保下载的文件结构符合需求。
 */
@Slf4j
public class A4dkankanService {

    /**
     * Upper bound on probed image numbers; at Integer.MAX_VALUE it does not limit in practice, so
     * the loop ends at the first failed probe.
     */
    static int maxNumber = Integer.MAX_VALUE;
    /**
     * Appended to the folder name; being empty, it adds nothing.
     */
    private static final String platform = "";

    /**
     * 从固定的场景地址抓取全景图，异步下载并保存到按日期命名的项目目录中。
     *
     * @throws IOException                如果发生 I/O 错误。
     * @throws ExecutionException         如果在执行异步任务时发生错误。
     * @throws InterruptedException       如果线程在等待时被中断。
     */

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException, JSONException {
        String urlString = "https://zfb.4dkankan.com/spc.html?m=zfb-3v638xg6i";
        // The scene number is the text after the last "=", here the value of the m parameter.
        int numStart = urlString.lastIndexOf("=") + 1;
        String sceneNum = urlString.substring(numStart);
        String projectName = getProjectName(sceneNum);

        // 保存异步任务的列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 按日期创建项目文件夹
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The folder is "全景六面图下载/<yyyyMMdd><sceneName><platform>"; the path returned by
        // createDirectoriesWithSuffix, not this one, is where images are written.
        Path projectFolderPath = Paths.get("全景六面图下载", currentDate + projectName + platform); // 创建项目文件夹路径
        Path directoriesWithSuffix = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        for (int j = 0; j < maxNumber; j++) {
            // 修改 URL 的结尾序号
            urlString = "https://zfb.4dage.com/images/images" + sceneNum + "/pan/high/" + j + ".jpg";

            try {
                // 创建 URL 对象
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();


                // Each image URL is requested twice, once here as a status probe and once by the
                // download task.
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode != 200) {
                    if (j == 0) {
                        log.info("序号：" + j + " urlString：" + urlString);
                        log.info("访问无效  响应:" + connection.getResponseCode());
                    }
                    // The post-decrement prints j before lowering it, so a failure at j=5 logs 5,
                    // the number of images 0 to 4 that were queued.
                    log.info("下载完成，数量: " + j--);
                    // 等待已提交的下载任务完成
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    return;
                }

                futures.add(downloadImageAsync(urlString, directoriesWithSuffix, Integer.toString(j)));
                log.info("下载完成，序号：" + j + " urlString：" + urlString);
            } catch (IOException e) {
                log.info("处理URL时发生错误: " + e.getMessage());
                e.printStackTrace();
                // An IO error while probing also stops the run, but only after the downloads
                // already queued complete.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                return;
            }
            // Waits 200 ms between probes.
            Thread.sleep(200);
        }
    }

    private static String getProjectName(String num) throws IOException, JSONException {
        log.info(num);
        String responseBody = MyUtils.fetchUrlContent("https://zfb.4dkankan.com/api/scene/getInfo?num=" + num);
        // 将 JSON 字符串转换为 JSONObject
        JSONObject jsonObject = new JSONObject(responseBody);
        return jsonObject.getJSONObject("data").getString("sceneName");
    }

    private static void downloadAndSaveImage(String newUrl, Path views, String picName) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
                // Saved as "<number>_.jpg", e.g. "0_.jpg", using an 8 KB buffer copy.
                Path minFilePath = views.resolve(picName + "_.jpg");
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192); FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                log.info(newUrl);
                log.info(picName + "访问无效，可能超出瓦片总量  响应:" + connection.getResponseCode());
            }
        } catch (IOException e) {
            // IO failures are logged and swallowed, so the async task still completes normally.
            log.info("Error during download, retrying...", e);
        }
    }

    // 异步下载和保存图片
    private static CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName) {
        // Runs on ForkJoinPool.commonPool(), since no executor is given.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        });
    }

}
