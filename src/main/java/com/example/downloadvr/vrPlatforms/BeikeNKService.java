/*
 * Downloads every JPEG tile listed in a panorama's remote config, merges them with
 * MyUtils.halfToSphere, and passes the request's coordinates to MyUtils.buildPhoto. downloadImage
 * takes an id and a project number from the request URL and fetches the config JSON. It parses the
 * config into a ProjectInfo, whose title and view name form the file names, and a list of
 * ImageInfo. Downloading runs as one async task that blocks on its own thread pool, and the merge
 * is chained after it while the caller waits. Tile failures are only printed, so the merge runs
 * even when tiles are missing.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
public class BeikeNKService {


    // 常量配置
    private static final String BASE_URL = "https://img.ljcdn.com/";

    /**
     * Size of the pool each downloadImages call creates, so at most eight tiles download at once.
     */
    private static final int THREAD_POOL_SIZE = 8;
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * Sent with every tile request, together with the 30-second connect and 60-second read limits
     * above.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36";

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        String oldUrl = downloadRequest.getUrl();

        String viewName = downloadRequest.getViewName();
        String projectName = downloadRequest.getProjectName();

        String location = downloadRequest.getLocation();

        // Location must be latitude,longitude, for example 31.2,121.4. Without a comma, split1[1]
        // throws; this happens before the try, so that exception is not wrapped.
        String[] split1 = location.split(",");
        double latitude = Double.parseDouble(split1[0]);
        double longitude = Double.parseDouble(split1[1]);
        // 处理URL可能包含查询参数的情况
        if (oldUrl.contains("?")) {
            // Drops the query so the last path segments are clean; for example, .../abc/123?x=1
            // becomes .../abc/123.
            oldUrl = oldUrl.split("\\?")[0];
        }

        String[] split = oldUrl.split("/");
        // From .../abc/123 this yields id 123 and projectNum abc, so the URL needs at least two
        // segments.
        String id = split[split.length - 1];
        String projectNum = split[split.length - 2];

        // Everything below depends on this response. It is requested before the try, so its
        // failures go straight to the caller.
        String jsonResponse = MyUtils.fetchUrlContent("https://mr.ke.com/api/config/getConfig?id=" + id + "&projectNum=" + projectNum);

        try {
            // 解析JSON响应
            JSONObject root = new JSONObject(jsonResponse);

            // 解析项目信息（包含viewName）
            ProjectInfo projectInfo = parseProjectInfo(root);

            // 解析图片信息
            List<ImageInfo> imageInfos = parseImageInfos(root);

            // 创建下载目录
            String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // The request's viewName names this folder and the merge, while tile files use the
            // view title from the config, and the two can differ.
            Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + projectName, "瓦片_" + viewName);
            // A view or project name that climbs out of the download path aborts before any
            // directory is created.
            if (!projectFolderPath.toAbsolutePath().normalize().startsWith(Paths.get(downloadRequest.getDownloadPath()).toAbsolutePath().normalize())) {
                throw new IOException("Path is outside the download folder: " + projectFolderPath);
            }
            Files.createDirectories(projectFolderPath);

            // 创建下载任务列表
            List<CompletableFuture<Void>> futures = new ArrayList<>();

            // 提交下载任务
            CompletableFuture<Void> future = CompletableFuture.runAsync(() ->
                    downloadImages(projectFolderPath, projectInfo, imageInfos));
            // The list holds only this one task, which itself waits for every tile.
            futures.add(future);

            // 等待所有下载任务完成后再进行合并操作
            CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenRunAsync( () -> {
                        // Starts only after downloadImages returns, that is, once its pool has
                        // finished or its one-hour wait has run out.
                        Path path = MyUtils.halfToSphere(projectFolderPath, viewName);
                        try {
                            MyUtils.buildPhoto(path.toString(), latitude, longitude);
                        } catch (IOException | ImageReadException e) {
                            // Wrapped so the lambda compiles. get() then reports the failure as
                            // ExecutionException, which the first catch rethrows unchanged.
                            throw new RuntimeException(e);
                        } catch (ImageWriteException e) {
                            throw new RuntimeException(e);
                        }
                    });

            // 等待合并操作完成
            mergeFuture.get();

        } catch (IOException | ExecutionException | InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as a nonzero errno or a missing JSON key, are printed and
            // wrapped in IOException.
            e.printStackTrace();
            throw new IOException(e);
        }
    }
    // 项目信息类（包含viewName）
    static class ProjectInfo {
        String projectName;
        String viewName;

        ProjectInfo(String projectName, String viewName) {
            this.projectName = projectName;
            this.viewName = viewName;
        }
    }

    // 图片信息类
    static class ImageInfo {
        String url;       // 图片URL路径
        String location;  // 图片位置标识 (如 jpeg_00)
        long size;        // 图片大小（字节）

        ImageInfo(String url, String location, long size) {
            this.url = url;
            this.location = location;
            this.size = size;
        }
    }

    // 解析项目信息（包含viewName）
    private static ProjectInfo parseProjectInfo(JSONObject root) throws Exception {
        // A nonzero errno stops parsing with the server's errmsg, which downloadImage turns into
        // an IOException.
        if (root.getInt("errno") != 0) {
            throw new Exception("API响应错误: " + root.getString("errmsg"));
        }

        JSONObject data = root.getJSONObject("data");
        String projectName = data.getString("title");

        // 从vision标签中提取viewName
        String viewName = "未知视图";
        JSONArray tags = data.getJSONArray("tag");

        // Takes the title of the first entry of the first vision tag with non-empty data; if there
        // is no such tag, the default name stays.
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            if ("vision".equals(tag.getString("type")) && tag.has("data")) {
                JSONArray visionData = tag.getJSONArray("data");
                if (visionData.length() > 0) {
                    JSONObject firstVision = visionData.getJSONObject(0);
                    viewName = firstVision.getString("title");
                    break;
                }
            }
        }

        return new ProjectInfo(projectName, viewName);
    }

    // 解析图片信息
    private static List<ImageInfo> parseImageInfos(JSONObject root) throws Exception {
        List<ImageInfo> imageInfos = new ArrayList<>();
        JSONObject data = root.getJSONObject("data");

        // 只处理JPEG
        if (data.has("jpeg")) {
            // Only the jpeg array is read. Without it the list is empty and no tiles download, yet
            // the merge is still called.
            JSONArray jpegArray = data.getJSONArray("jpeg");
            for (int i = 0; i < jpegArray.length(); i++) {
                JSONObject item = jpegArray.getJSONObject(i);
                String url = item.getString("url");
                long size = item.getLong("size");
                // The index padded to two digits; for example, index 9 gives jpeg_09, so file
                // names sort in array order up to index 99.
                String location = String.format("jpeg_%02d", i);
                imageInfos.add(new ImageInfo(url, location, size));
            }
        }

        return imageInfos;
    }

    // 多线程下载方法（文件名格式：项目名_视图名_jpeg_序号.jpg）
    private static void downloadImages(Path viewPath, ProjectInfo projectInfo, List<ImageInfo> imageInfos) {
        // A new pool for each call, shut down below; execute queues every tile at once and
        // returns.
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        for (ImageInfo imageInfo : imageInfos) {
            executor.execute(() -> {
                // Config URLs are relative and get the fixed host prefix.
                String fullUrl = BASE_URL + imageInfo.url;
                // 格式示例: 项目名_视图名_jpeg_09.jpg
                String fileName = String.format("%s_%s_%s.jpg",
                        sanitizeFilename(projectInfo.projectName),
                        sanitizeFilename(projectInfo.viewName),
                        imageInfo.location);
                // Example: project A:B, view hall and index 9 give A_B_hall_jpeg_09.jpg.
                Path outputPath = viewPath.resolve(fileName);

                try {
                    URL url = new URL(fullUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);

                    int responseCode = connection.getResponseCode();
                    // Tiles that answer with anything other than 200 are skipped with a message
                    // and no file.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        System.err.println("下载失败: " + fullUrl + " - HTTP " + responseCode);
                        return;
                    }

                    // 记录文件大小
                    long fileSize = connection.getContentLengthLong();

                    try (InputStream in = new BufferedInputStream(connection.getInputStream());
                         FileOutputStream fos = new FileOutputStream(outputPath.toFile())) {

                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        long totalBytesRead = 0;

                        while ((bytesRead = in.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                        }

                        // 验证文件大小
                        if (fileSize > 0 && totalBytesRead != fileSize) {
                            System.err.println("文件大小不匹配: " + fileName +
                                    " (预期: " + fileSize + "字节, 实际: " + totalBytesRead + "字节)");
                        } else if (imageInfo.size > 0 && totalBytesRead != imageInfo.size) {
                            System.err.println("JSON大小不匹配: " + fileName +
                                    " (JSON: " + imageInfo.size + "字节, 实际: " + totalBytesRead + "字节)");
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a timeout, is printed and swallowed, so neither this
                    // task nor the outer future fails.
                    System.err.println("下载出错 [" + fileName + "]: " + e.getMessage());
                }
            });
        }

        executor.shutdown();
        try {
            // Waits at most one hour. On timeout the unfinished downloads keep running while
            // downloadImages returns and the merge starts.
            if (!executor.awaitTermination(1, TimeUnit.HOURS)) {
                System.err.println("部分下载任务超时未完成");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns normally, so the merge still follows.
            Thread.currentThread().interrupt();
            System.err.println("下载线程被中断");
        }
    }

    // 清理文件名中的非法字符
    private static String sanitizeFilename(String filename) {
        // Replaces \ / : * ? " < > | with underscores, collapses whitespace runs to one space and
        // trims; for example, " A:B  c " becomes "A_B c".
        return filename.replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", " ") // 允许空格，但替换多个空格为单个空格
                .trim();
    }

}
