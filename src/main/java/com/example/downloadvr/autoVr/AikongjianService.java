/*
 * Fetches a package's project name and panorama list from two gateway endpoints, builds one image
 * URL per scene and downloads each through DownloadController. vr takes the package number from
 * the last path segment of the link. The user endpoint supplies the project name, and the
 * work_json endpoint supplies vr_code and the scene list. Downloads are submitted 3 s apart and
 * joined. Each scene URL is then checked with D663Service.checkImageUrls, and the returned ints
 * are summed and logged.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadController;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;
import com.example.downloadvr.vrPlatforms.liuliuquanjing.D663Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Slf4j
public class AikongjianService {
    public static void main(String[] args) {
        DownloadController downloadController = new DownloadController();
        String url = "https://realsee.ikongjian.com/vr/PK01424422?sourceNo=890001&platform=60";
        // Only links containing the expected host fragment are processed; any other link ends main
        // without doing anything.
        if (url.contains("ikongjian")) {
            vr(downloadController,url);
        }else {
            return;
        }
    }

    /**
     * 全景抓取
     * 明确项目 -- 标题
     * 明确全景 -- 图片名称 --图片放到明确项目下
     */

    private static void vr(DownloadController downloadController,String url) {
        try {
            if (url.contains("?")){
                int i1 = url.lastIndexOf("?");
                // Drops the query from the last '?', then takes the text after the last '/'.
                // Example: .../vr/ABC123?x=1 gives pkgNo ABC123.
                url = url.substring(0,i1);
            }
            int i3 = url.lastIndexOf("/");
            String pkgNo = url.substring(i3 + 1);
            String userUrl = "https://gateway.ikongjian.com/rsvr-api/api/v1/rs_vr/user?pkgNo="+pkgNo;
            String html = MyUtils.fetchUrlContent(userUrl);
            JSONObject jsonObject = new JSONObject(html);
            // data.addr from the user endpoint becomes the project name for every scene.
            String projectName = jsonObject.getJSONObject("data").getString("addr");
            String dataUrl = "https://gateway.ikongjian.com/rsvr-api/api/v1/rs_vr/work_json?pkgNo=" + pkgNo + "&type=1";
            String s = MyUtils.fetchUrlContent(dataUrl);
            JSONObject dataJsonObject = new JSONObject(s);
            // data holds JSON as a string, so it is parsed a second time into jsonObject1.
            String data = dataJsonObject.getString("data");
            //1 组成 背面地址的
            //2 全景图列表
            JSONObject jsonObject1 = new JSONObject(data);
            String vr_code = jsonObject1.getString("vr_code");
            JSONArray jsonArray = jsonObject1.getJSONObject("panorama").getJSONArray("list");
            // vr_code and pkgNo become part of each scene's image path.
            List<SceneItem> sceneItems = parseScenes(projectName,jsonArray,vr_code,pkgNo);
            log.info(sceneItems.toString());
            downloadSceneImages(downloadController,sceneItems);

            //检测全景数量和缺漏级别
            int count = 0;
            // Runs after all downloads have been joined. The int returned for each scene URL is
            // logged and added to count.
            for (SceneItem sceneItem : sceneItems) {
                String name = sceneItem.getName();
                String oldUrl = sceneItem.getUrl();
                int level = D663Service.checkImageUrls(oldUrl);
                count += level;
                log.info("{} 级别： {}",name,level);
            }
            // Logs the scene count from the list length, which equals the number of built items.
            log.info("{} 全景图数量：{} 级别总量: {}",projectName, jsonArray.length(),count);

        } catch (IOException | JSONException | InterruptedException e) {
            log.info("处理URL时发生错误: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private static List<SceneItem> parseScenes(String projectName,JSONArray scenes,String vr_code,String pkgNo) throws JSONException {
        int sceneslength = scenes.length();
        log.info(String.valueOf(sceneslength));
        List<SceneItem> sceneItems = new ArrayList<>();
        for (int i = 0; i < sceneslength; i++) {
            JSONObject jsonObject = scenes.getJSONObject(i);
            // The scene's index field becomes its view name. The back field is appended to a fixed
            // storage prefix as <pkgNo>/base/<vr_code>/<back>.
            String sceneName = jsonObject.getString("index");
            String back = jsonObject.getString("back");
            String backUrl = "https://ikj-rsvr-prod.oss-cn-beijing.aliyuncs.com/rsVr/"+pkgNo+"/base/"+vr_code+"/"+back;
            SceneItem sceneItem = new SceneItem();
            sceneItem.setProjectName(projectName);
            sceneItem.setName(sceneName);
            sceneItem.setUrl(backUrl);
            sceneItems.add(sceneItem);
        }
        return sceneItems;
    }

    /**
     * 下载场景图片
     */
    private static void downloadSceneImages(DownloadController downloadController, List<SceneItem> sceneItems) throws IOException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (SceneItem sceneItem : sceneItems) {
            DownloadRequest downloadRequest = createDownloadRequest(sceneItem,sceneItem.getProjectName());
            // Sleeps 3 s before every submission, including the first, so 10 scenes take at least
            // 30 s just to submit.
            Thread.sleep(3000);
            futures.add(downloadAsync(downloadController, downloadRequest));
        }
        // A failed download completes its future exceptionally, so this join then throws
        // CompletionException.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    private static DownloadRequest createDownloadRequest(SceneItem sceneItem,String projectNmae) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.setUrl(sceneItem.getUrl());
        downloadRequest.setViewName(sceneItem.getName());
        downloadRequest.setProjectName(projectNmae);
        return downloadRequest;
    }
    private static CompletableFuture<Void> downloadAsync(DownloadController downloadController,
                                                         DownloadRequest downloadRequest) {
        // Runs on the common pool and holds a worker in join until the controller's future
        // finishes; a failure there fails this future too.
        return CompletableFuture.runAsync(() -> downloadController.download(downloadRequest).join());
    }

}
