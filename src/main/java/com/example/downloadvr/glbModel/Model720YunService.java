/*
 * Downloads a 3D model by URL into a dated project folder under the request's download path. For a
 * .gltf it also fetches the external buffers and images the model references. downloadModel builds
 * the folder, saves the main file through download, then parses that saved JSON and resolves each
 * relative uri against the model URL. download makes one GET with fixed browser headers and
 * timeouts, accepts only status 200, and copies the body to disk, creating parent folders.
 */
package com.example.downloadvr.glbModel;

import com.example.downloadvr.utils.MyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class Model720YunService {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
    private static final String REFERER = "https://www.720yun.com/vr/de9j5gwtwa5";
    /**
     * Timeouts are in milliseconds: 10 s to connect and 30 s waiting for data.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public void downloadModel(ModelRequest modelRequest) throws IOException {
        String modelUrl = modelRequest.getUrl();
        if (modelUrl == null || modelUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("模型URL不能为空！");
        }
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The folder name is today's date as yyyyMMdd followed by the checked project name. With
        // the default empty downloadPath, the folder is relative to the working directory.
        Path projectFolderPath = Paths.get(modelRequest.getDownloadPath(), "全景六面图下载", currentDate + MyUtils.checkName(modelRequest.getProjectName()));
        URL url = new URL(modelUrl.trim());
        String path = url.getPath();
        // The local file takes the last segment of the URL path as its name.
        Path modelFile = download(url, projectFolderPath.resolve(path.substring(path.lastIndexOf('/') + 1)));
        // The extension test ignores case; any other format is saved as a single file and the
        // method ends.
        if (!path.toLowerCase().endsWith(".gltf")) {
            return;
        }
        // The .gltf names its buffers and images by uri; relative ones lie beside it on the server.
        JSONObject gltf = new JSONObject(Files.readString(modelFile));
        for (String key : new String[]{"buffers", "images"}) {
            JSONArray items = gltf.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                String uri = items.getJSONObject(i).optString("uri", "");
                // Embedded data: uris and absolute URLs are skipped, so only relative uris are
                // fetched.
                if (!uri.isEmpty() && !uri.startsWith("data:") && !uri.contains("://")) {
                    Path target = projectFolderPath.resolve(uri).normalize();
                    // A uri that normalises outside the project folder, such as ../x.bin, is not
                    // downloaded.
                    if (target.startsWith(projectFolderPath.normalize())) {
                        // new URL(url, uri) resolves the uri against the model's own URL, so
                        // textures/a.png is fetched from beside the model and stored under
                        // textures locally.
                        download(new URL(url, uri), target);
                    }
                }
            }
        }
    }

    private Path download(URL url, Path target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Referer", REFERER);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, fails with the
            // code and the URL.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器返回非200状态码：" + responseCode + "（" + url + "）");
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = conn.getInputStream()) {
                // REPLACE_EXISTING lets a repeated download overwrite files from an earlier run.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("已下载：" + target);
            return target;
        } finally {
            conn.disconnect();
        }
    }
}
