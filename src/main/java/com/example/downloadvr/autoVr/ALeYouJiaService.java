/*
 * Downloads every viewpoint of one house from the viewer link in main. vr reads the house id from
 * the link's m parameter and fetches three documents in order: house info for the title,
 * version.txt for the model version, and settings.txt for the list of viewpoints. It builds one
 * SceneItem per point, with a 2048 image URL that depends on both the id and the version.
 * downloadSceneImages submits each item to LeYouJiaService.downloadImage on the common pool, three
 * seconds apart, and waits for all of them. Only after that does vr ask D663Service.checkImageUrls
 * for each scene's level and log the sum.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.LeYouJiaService;
import com.example.downloadvr.vrPlatforms.liuliuquanjing.D663Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class ALeYouJiaService {
    
    public static void main(String[] args) {
        LeYouJiaService leYouJiaService = new LeYouJiaService();
        String url = "https://beyond.3dnest.cn/leyoujia/?m=c14c08ac_0Vu4_b6f9&housetype=1&statistical_userid=12b1c9ba-ebb3-5941-0464-562243729560&source=pc_zf";
        
        // Only links containing "leyoujia" are processed. Any other link makes main do nothing.
        if (url.contains("leyoujia")) {
            vr(leYouJiaService, url);
        }
       

    }
    private static void vr(LeYouJiaService leYouJiaService, String url) {
        try {
            String m = null;
            // Splitting on "m=" leaves the id at the start of a later piece, and the text before
            // its first "&" is taken. For the sample link this is the value between "m=" and
            // "&housetype". If m is the last parameter, with no "&" after it, m stays null.
            String[] split = url.split("m=");
            for (String s : split) {
                if (s.contains("&")) {
                    String[] split1 = s.split("&");
                    m = split1[0];
                }
            }
            String house_info = "https://collect.leyoujia.com/vr/vr-house-info?vrId="+m;
            String vr_house_info = MyUtils.fetchUrlContent(house_info);
            // Parsing starts at the last '{' in the response, so "title" must sit inside that
            // last-opened object.
            int i = vr_house_info.lastIndexOf("{");
            String jsonText =  vr_house_info.substring(i);
            JSONObject houseInfo = new JSONObject(jsonText);
            String projectName = houseInfo.getString("title");
            // The version must be fetched first because it forms part of the settings and image
            // paths.
            String versionUrl="https://modelcdn2.3dnest.cn/"+m+"/version.txt";
            String html = MyUtils.fetchUrlContent(versionUrl);
            JSONObject versionJson = new JSONObject(html);
            String version = versionJson.getString("version");
            String dataUrl="https://infocdn2.3dnest.cn/"+m+"/"+version+"/settings.txt";
            String s = MyUtils.fetchUrlContent(dataUrl);
            JSONObject dataJsonObject = new JSONObject(s);
            // Each point in locations.points becomes one scene, named by its locationid.
            JSONArray jsonArray = dataJsonObject.getJSONObject("locations").getJSONArray("points");
            List<SceneItem> sceneItems = parseScenes(projectName, jsonArray, m, version);
            downloadSceneImages(leYouJiaService, sceneItems);
            int count = 0;
            for (SceneItem sceneItem : sceneItems) {
                String name = sceneItem.getName();
                String oldUrl = sceneItem.getUrl();
                // Levels are checked one scene at a time, after every download has finished.
                int level = D663Service.checkImageUrls(oldUrl);
                // The total adds up per-scene levels, so three scenes at levels 2, 3 and 3 give 8.
                count += level;
                log.info("{} 级别： {}",name,level);
            }
            log.info("{} 全景图数量：{} 级别总量: {}",projectName,jsonArray.length(),count);
        } catch (IOException | JSONException | InterruptedException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
    private static List<SceneItem> parseScenes(String projectName, JSONArray scenes, String m, String version) throws JSONException {
        int sceneslength = scenes.length();
        log.info(String.valueOf(sceneslength));
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < sceneslength; i++) {
            JSONObject jsonObject = scenes.getJSONObject(i);
            String sceneName = jsonObject.getString("locationid");
            // Each URL points to the "_0" image in the pc/2048 folder for that location, with an
            // empty query after "?".
            String upUrl="https://modelcdn2.3dnest.cn/"+m+"/"+version+"/locations/pc/2048/"+sceneName+"_0.jpg?";
                SceneItem sceneItem = new SceneItem();
                sceneItem.setProjectName(projectName);
                sceneItem.setName(sceneName);
                sceneItem.setUrl(upUrl);
                sceneItems.add(sceneItem);
        }
        return sceneItems;
    }
   

    private static void downloadSceneImages(LeYouJiaService leYouJiaService, List<SceneItem> sceneItems) throws IOException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (SceneItem sceneItem : sceneItems) {
           
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem, sceneItem.getProjectName());
            // The pause comes before each submission, so ten scenes take at least thirty seconds
            // just to queue.
            Thread.sleep(3000);
            futures.add(downloadAsync(leYouJiaService, downloadRequest));
        }
        // downloadAsync swallows checked exceptions, so join fails only on unchecked ones.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Sets only URL, view name and project name. The download path is left at whatever
     * DownloadRequest starts with.
     */
    private static DownloadRequest createDownloadRequest(SceneItem sceneItem, String projectName) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(sceneItem.getUrl());
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectName);
        return downloadRequest;
    }

    /**
     * Runs on the common ForkJoinPool. Checked exceptions are printed, and the future still
     * completes normally.
     */
    private static CompletableFuture<Void> downloadAsync(LeYouJiaService leYouJiaService, DownloadRequest downloadRequest) {
        return CompletableFuture.runAsync(() -> {
            try {
                leYouJiaService.downloadImage(downloadRequest);
            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        });
    }
}
