/*
 * Reads a JSON response saved in a local file, taking the album title as the project name and each
 * category as a Floor of SceneItems. Repeated picture titles within one category are given numeric
 * suffixes. Every scene is then downloaded by AkanService.downloadImage on a 12-thread pool, with
 * the image URL formed by appending "pano_f.jpg" to the picture's tile path. main runs these steps
 * in order and logs JSON, I/O or interruption errors; a file read error ends it before any
 * parsing.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.AkanService;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.Floor;
import com.example.downloadvr.vrPlatforms.JianE.Project;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class ARifengService {

    static int maxLevel =10;
    public static void main(String[] args) {
        AkanService akanService = new AkanService();
        // Relative to the working directory, so the run must start from the project root to find
        // the file.
        String filePath = "src/main/resources/static/infoRifeng.txt";


        // 使用StringBuilder来存储文件内容
        StringBuilder contentBuilder = new StringBuilder();

        // 使用try-with-resources确保资源被正确关闭
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // A read failure is printed and ends the run before anything is parsed.
            String currentLine;
            // 逐行读取文件
            while ((currentLine = br.readLine()) != null) {
                // 追加每一行到StringBuilder
                contentBuilder.append(currentLine).append("\n");
            }
        } catch (IOException e) {
            // 打印异常信息
            e.printStackTrace();
            // Nothing is parsed or downloaded once the read has failed.
            return;
        }

        // 将StringBuilder的内容转换为字符串
        String mockResponse = contentBuilder.toString();

        try {
            // Both extract methods parse the whole content separately, and each requires
            // params.albumInfo to exist.
            String projectName = extractProjectName(mockResponse);
            JSONArray jsonArray = extractJsonFromScript(mockResponse);
            Project project = parseProjectData(jsonArray);
            // Set after construction because Project is built from the floor list alone.
            project.setProjectName(projectName);
            downloadSceneImages(akanService, project);
        } catch (IOException | JSONException e) {
            log.info("处理URL时发生错误: " + e.getMessage()); // 使用日志框架打印错误信息
            e.printStackTrace();
        } catch (InterruptedException e) {
            log.info("下载图片时发生错误: " + e.getMessage()); // 使用日志框架打印错误信息
            e.printStackTrace();
        }

    }

    /**
     * All tasks are submitted at once, with no pause between them. Each task catches every
     * Exception, so one failed image does not stop the rest. After shutdown, the method waits up
     * to one hour; if tasks are still running then, shutdownNow interrupts them and the method
     * returns without an error.
     */
    private static void downloadSceneImages(AkanService akanService, Project project) throws InterruptedException, IOException {
        ExecutorService executor = Executors.newFixedThreadPool(12); // 创建线程池

        for (Floor floor : project.getFloorList()) {
            for (SceneItem sceneItem : floor.getSon()) {
                DownloadRequest downloadRequest = createDownloadRequest(sceneItem, project.getProjectName());
                executor.submit(() -> {
                    try {
                        akanService.downloadImage(downloadRequest);
                    } catch (Exception e) {
                        log.info("下载图片时发生错误: " + e.getMessage()); // 使用日志框架打印错误信息
                        e.printStackTrace(); // 打印异常堆栈信息
                    }
                });

            }
        }


        executor.shutdown();
        if (!executor.awaitTermination(1, TimeUnit.HOURS)) { // 等待所有任务完成，最多等待1小时
            executor.shutdownNow();
        }
    }

    /**
     * No separator is inserted: a previewPath of "x/" gives "x/pano_f.jpg", while "x" gives
     * "xpano_f.jpg".
     */
    private static String createImageUrl(String previewPath) {
        return previewPath + "pano_f.jpg";
    }

    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(createImageUrl(sceneItem.getPath()));
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    /**
     * Each category becomes a Floor built from colId, categoryName and its parsed pictureList,
     * keeping the array order.
     */
    private static Project parseProjectData(JSONArray jsonStr) throws JSONException {
        List<Floor> floors = new ArrayList<>();
        for (int i = 0; i < jsonStr.length(); i++) {
            JSONObject obj = jsonStr.getJSONObject(i);
            List<SceneItem> sceneItems = parseSceneItems(obj.getJSONArray("pictureList"));
            floors.add(new Floor(obj.getString("colId"), obj.getString("categoryName"), sceneItems));
        }
        return new Project(floors);
    }

    /**
     * Counts are kept per original title and reset on each call, so the same name can appear in
     * different floors. Example: titles A, A, B, A become A, A2, B, A3. The first occurrence keeps
     * no suffix and the second gets 2, because count + 1 is appended.
     */
    private static List<SceneItem> parseSceneItems(JSONArray sonArray) throws JSONException {
        List<SceneItem> sceneItems = new ArrayList<>();
        HashMap<String, Integer> nameCountMap = new HashMap<>();

        for (int j = 0; j < sonArray.length(); j++) {
            JSONObject sonObj = sonArray.getJSONObject(j);
            String originalName = sonObj.getString("picTitle");
            String name = originalName;
            int count = nameCountMap.getOrDefault(originalName, 0);

            // 如果名字已经存在，则添加数字以确保唯一性
            if (count > 0) {
                name += "" + (count + 1);
            }

            count++;
            nameCountMap.put(originalName, count);

            SceneItem sceneItem = new SceneItem();
            sceneItem.setName(name);
            // tilePath is later turned into the download URL by createImageUrl.
            sceneItem.setPath(sonObj.getString("tilePath"));
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }


    private static String extractProjectName (String responseContent) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseContent);
        return jsonObject.getJSONObject("params").getJSONObject("albumInfo").getString("colTitle");
    }
    /**
     * Returns the category array that parseProjectData turns into floors.
     */
    private static JSONArray extractJsonFromScript(String responseContent) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseContent);
        return jsonObject.getJSONObject("params").getJSONObject("albumInfo").getJSONArray("categoryList");
    }

}
