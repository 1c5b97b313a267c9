/*
 * Downloads every scene of one Airpano tour in turn. main takes the tour id from the page URL,
 * fetches tour_hi.xml from the airpano.org.cn host, and reads the English project name from
 * tourSettings and each scene's folder and English title. It then builds a "_r.jpg" URL under the
 * airpano.ru host for each folder and passes it to AirpanoService.downloadImage, pausing 30
 * seconds after each successful call.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.vrPlatforms.AirpanoService;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class AAirpanoService {

    private static final String ruFilesPrefix = "https://www.airpano.ru//files/";
    private static final String panosHiPath = "/panos/hi/";
    private static final String panoFileSuffix = "/_r.jpg";
    private static final String orgFilesPrefix = "https://airpano.org.cn//files/";
    private static final String tourXmlSuffix = "/tour_hi.xml";

    public static void main(String[] args) throws IOException {
        AirpanoService airpanoService = new AirpanoService();
        String url = "https://airpano.org.cn/360photo/maldives-07-2022/";

        // Takes the last non-empty path segment. The sample URL splits into "https:", "",
        // "airpano.org.cn", "360photo", "maldives-07-2022", so the id is "maldives-07-2022", and
        // the trailing slash does not change it.
        String projectId = Arrays.stream(url.split("/"))
                .filter(part -> !part.equals(""))
                .reduce((first, second) -> second)
                .orElse(null);

        String response = fetchUrlContent(orgFilesPrefix + projectId + tourXmlSuffix);
        // 使用 Jsoup 解析 HTML
        Document htmlDoc = Jsoup.parse(response);
        // 提取 "tourSettings" 标签
        Element tourSettings = htmlDoc.select("tourSettings").first();
        String projectName = tourSettings.attr("eng");
        Elements scenesWithFolder = htmlDoc.select("scene");
        // Keyed by folder, so a repeated folder keeps only the last title; HashMap iteration order
        // also means scenes are downloaded in no particular order.
        Map<String, String> map = new HashMap<>();
        for (Element scene : scenesWithFolder) {
            String viewId = scene.attr("folder");
            String titleeng = scene.attr("titleeng");
            map.put(viewId, titleeng);
        }
        map.forEach((viewId, titleEng) -> {
            String viewUrl = ruFilesPrefix + projectId + panosHiPath + viewId + panoFileSuffix;
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.setProjectName(projectName);
            downloadRequest.setUrl(viewUrl);
            downloadRequest.setViewName(viewId + "_" + titleEng);
            // Any checked or runtime failure for one scene is printed and the loop moves on,
            // skipping that scene's 30-second pause.
            try {
                airpanoService.downloadImage(downloadRequest);
                Thread.sleep(30000);
            } catch (InterruptedException | IOException | RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Lines are appended without separators, so line breaks are lost, and bytes are decoded with
     * the platform default charset; an error status makes getInputStream throw IOException.
     */
    private static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
}
