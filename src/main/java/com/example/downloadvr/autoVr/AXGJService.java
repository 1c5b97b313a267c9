/*
 * Reads a saved JSON response body from a text file. Each entry of
 * webAlbumInfo.webAlbumPictureInfoList becomes a SceneItem carrying the album's colTitle as its
 * project name, and each item is handed to XGJService.downloadImage as an asynchronous task. Tasks
 * are submitted 500 ms apart with a 1-based sequence number, and main waits for all of them before
 * returning.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.XGJService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理XGJ VR的点位
 * 读取BodyXGJ.txt文件中捕获的XGJ VR网络响应体
 * 并利用XGJService类来处理点位下载
 */
@Slf4j
public class AXGJService {

    public static void main(String[] args) throws JSONException, IOException {
        XGJService xgjService = new XGJService();

        String filePath = "src/main/resources/static/BodyXGJ.txt";
        String bodyXGJ = getResponse(filePath);
        //解析出所有点位信息
        List<SceneItem> sceneItems = parseScenes(bodyXGJ);
        //多线程下载所有点位
        downloadSceneImages(xgjService, sceneItems);
    }

    private static void downloadSceneImages(XGJService xgjService, List<SceneItem> sceneItems) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int seq = 1;
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = new DownloadRequest();
            // The face URL is derived from the thumbnail URL by replacing every /thumb with
            // /pano_f, so a link ending /thumb.jpg becomes one ending /pano_f.jpg.
            downloadRequest.setUrl(sceneItem.getThumb().replace("/thumb", "/pano_f"));
            downloadRequest.setProjectName(sceneItem.getProjectName());
            downloadRequest.setViewName(sceneItem.getName());
            log.info("提交任务到线程池: " + sceneItem.getName());
            futures.add(downloadAsync(xgjService, downloadRequest, seq));
            seq++;
            //每次提交任务后暂停 500 毫秒
            try {
                // Spaces out submissions, so 20 scenes take about 10 s just to queue.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is printed, and the loop carries on with the next scene.
                e.printStackTrace();
            }
        }
        // Blocks main until every scene task has finished.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static CompletableFuture<Void> downloadAsync(XGJService xgjService, DownloadRequest downloadRequest, int sceneSeq) {
        // No executor is passed, so the tasks run on the common ForkJoinPool. Checked and runtime
        // exceptions from downloadImage are printed inside the task, so each future completes
        // normally.
        return CompletableFuture.runAsync(() -> {
            //调用下载图片方法
            try {
                xgjService.downloadImage(downloadRequest, sceneSeq);
            } catch (ExecutionException | InterruptedException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    private static List<SceneItem> parseScenes(String bodyXGJ) throws JSONException {

        List<SceneItem> sceneItems = new ArrayList<>();
        //点位体转化json对象
        JSONObject jsonObject = new JSONObject(bodyXGJ);
        // getJSONObject and getString throw JSONException on a missing key, and that exception
        // propagates out of main.
        String projectName = jsonObject.getJSONObject("webAlbumInfo").getString("colTitle");
        JSONArray jsonArray = jsonObject.getJSONObject("webAlbumInfo").getJSONArray("webAlbumPictureInfoList");
        for (int i = 0; i < jsonArray.length(); i++) {
            String picTitle = jsonArray.getJSONObject(i).getString("picTitle");
            String thumbUrl = jsonArray.getJSONObject(i).getString("thumbUrl");
            SceneItem sceneItem = new SceneItem();
            sceneItem.setThumb(thumbUrl);
            sceneItem.setName(picTitle);
            sceneItem.setProjectName(projectName);
            sceneItems.add(sceneItem);
        }
        return sceneItems;

    }

    private static String getResponse(String filePath) throws IOException {
        StringBuilder contentBuilder = new StringBuilder();
        // FileReader uses the platform default charset. A missing or unreadable file throws
        // IOException out of main.
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                // Rejoins the lines with \n so the JSON text keeps its line structure.
                contentBuilder.append(currentLine).append("\n");
            }
        }
        String content = contentBuilder.toString();
        return content;
    }
}
