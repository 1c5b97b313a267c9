/*
 * Turns one preview link into stitched panoramas. main pulls the p query value from the link,
 * posts it to the album info endpoint, reads the first category's picture list and creates a dated
 * root folder. Each picture becomes a view task on a 10-thread pool, and each view fans its six
 * cube faces out to one shared 20-thread pool, so face downloads from all views compete for the
 * same 20 threads. A view is passed to MyUtils.cubeToSphere only once all six face files are on
 * disk at 10240 bytes or more. main blocks until every view task ends, then shuts both pools down.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 纯代码调用版 - 武汉VR全景图下载合成
 * 直接使用预览链接中的 p 参数调用接口获取数据
 * 无需手动复制 JSON！
 * 自动检测并下载全部6个面（带重试）
 * 所有作品保存在同一根目录下
 * 预先创建 2_1全景图 文件夹
 */
@Slf4j
public class AWuhankbService {

    // ====================== 多线程 & 超时配置 ======================
    private static final int MAX_RETRIES = 3;
    /**
     * View tasks block on join while their faces download, so at most 10 views are in flight at
     * once. Faces run on a separate pool, so a waiting view thread never holds a thread that one
     * of its own faces needs.
     */
    private static final int VIEW_THREADS = 10;    // 视角级别线程数
    private static final int FACE_THREADS = 20;    // 面级别线程数（下载）
    private static final int RETRY_DELAY_MS = 500;
    /**
     * 10 * 1024 = 10240 bytes. Both downloadFace and isValidFile treat any face smaller than this
     * as failed.
     */
    private static final long MIN_FILE_SIZE = 10 * 1024; // 最小文件大小 10KB

    // ====================== 只需要改这里 ======================
    private static final String PREVIEW_URL = "https://vr.wuhankb.com/h5/app/jnvr/preview?p=A7ZDl8HPJ%2BjOdKurDE%2FA%2FAzGOHWOmcaaeOvhAmfL2jo8zmH80dkm34NqheQ%2BZRbD"; // 改成你的链接
    // ==========================================================

    public static void main(String[] args) {
        // Declared outside the try so the finally block can shut down whichever pools were
        // created. shutdownExecutor skips the null ones when an early return happens before the
        // pools exist.
        ExecutorService viewExecutor = null;
        ExecutorService faceDownloadExecutor = null;

        try {
            log.info("开始处理预览链接: {}", PREVIEW_URL);

            // 1. 从 URL 提取 p 参数
            String pValue = extractPValue(PREVIEW_URL);
            if (pValue == null || pValue.isEmpty()) {
                log.error("无法提取 p 参数");
                return;
            }
            log.info("提取到 p 参数: {}", pValue);

            // 2. 直接请求接口获取 JSON
            JSONObject albumInfo = fetchAlbumInfo(pValue);
            if (albumInfo == null) {
                log.error("获取相册信息失败");
                return;
            }

            // 3. 提取作品名称（直接获取原始名称，不添加前缀）
            String albumTitle = albumInfo.optString("albumTitle", "未命名作品");

            // 4. 创建统一的根目录（使用日期 + 作品名称）
            String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // sanitizeFileName returns 未命名 for a blank title, so the folder name is never just the
            // date. For example, the title "My Tour" becomes the yyyyMMdd date followed by
            // My_Tour.
            String rootDirName = dateStr + sanitizeFileName(albumTitle);
            Path rootPath = Paths.get("E:\\NEW\\IDEA\\全景六面图下载", rootDirName);
            // createDirectories does nothing if the folder already exists. A rerun on the same day
            // reuses the folder, and downloadFaceWithRetry then skips faces that are already valid
            // there.
            Files.createDirectories(rootPath);

            log.info("作品名称: {}", albumTitle);
            log.info("保存根路径: {}", rootPath);

            // 5. 提取 pictureList
            JSONArray pictures = getPictureList(albumInfo);
            if (pictures == null || pictures.length() == 0) {
                log.error("未找到全景图片列表");
                return;
            }
            log.info("共发现 {} 个全景视角", pictures.length());

            // 6. 初始化线程池
            viewExecutor = Executors.newFixedThreadPool(VIEW_THREADS);
            faceDownloadExecutor = Executors.newFixedThreadPool(FACE_THREADS);

            // 7. 并发处理所有视角（传入固定根目录）
            List<CompletableFuture<Void>> viewFutures = new ArrayList<>();
            
            // 预先创建 2_1全景图 文件夹
            Path panoramaPath = rootPath.resolve("2_1全景图");
            Files.createDirectories(panoramaPath);
            log.info("已创建优先文件夹: 2_1全景图");

            for (int i = 0; i < pictures.length(); i++) {
                JSONObject picture = pictures.getJSONObject(i);
                // viewIndex drives the 001_, 002_ prefix in processView, so two pictures with the
                // same title still get separate folders.
                final int viewIndex = i; // 将编号作为视角索引
                // faceDownloadExecutor is reassigned in this method, so it is not effectively
                // final and cannot be captured by the lambda directly; this copy can be.
                final ExecutorService finalExecutor = faceDownloadExecutor;

                // processView catches its own exceptions, so a failing view only logs an error.
                // Its future still completes normally and does not make allOf fail.
                CompletableFuture<Void> future = CompletableFuture.runAsync(
                    () -> processView(picture, rootPath, finalExecutor, viewIndex, pictures.length()),
                    viewExecutor
                );
                viewFutures.add(future);
            }

            // 等待所有视角完成
            CompletableFuture.allOf(viewFutures.toArray(new CompletableFuture[0])).join();
            log.info("所有视角下载与合成已全部完成！");

        } catch (Exception e) {
            log.error("主流程异常", e);
        } finally {
            // Runs on every exit path, including the early returns, so pool threads never keep the
            // JVM alive after main ends.
            shutdownExecutor(viewExecutor, "视角处理");
            shutdownExecutor(faceDownloadExecutor, "面下载");
        }
    }

    // ====================== 从 URL 提取 p 参数 ======================
    private static String extractPValue(String urlStr) {
        try {
            // Matches p only as a whole query key, after ? or &, up to the next &. The value stays
            // percent-encoded: for ?p=ab%2Bc&x=1 the result is ab%2Bc.
            Pattern pattern = Pattern.compile("[?&]p=([^&]+)");
            Matcher matcher = pattern.matcher(urlStr);
            if (matcher.find()) {
                String p = matcher.group(1);
                log.info("提取到的原始 p 参数: {}", p);
                return p;
            }
        } catch (Exception e) {
            log.warn("提取 p 参数失败", e);
        }
        return null;
    }

    // ====================== 直接调用接口获取 albumInfo ======================
    private static JSONObject fetchAlbumInfo(String pValue) {
        try {
            URL url = new URL("https://vr-api.wuhankb.com/api/main/album/info");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Allows 20 s to connect and 20 s per read. A timeout throws, and the catch below
            // turns it into null.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);

            // 关键请求头
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36");
            conn.setRequestProperty("Referer", "https://vr.wuhankb.com/h5/app/jnvr/preview");
            conn.setRequestProperty("Origin", "https://vr.wuhankb.com");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");

            // p 参数直接使用链接中的原始值，不做重复编码
            String body = "{\"parameter\":\"" + pValue + "\"}";
            // The body is hand-built JSON with the raw p value inside quotes, so the value must
            // contain no quote or backslash characters.
            log.info("发送POST请求 Body: {}", body);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }

            // getResponseCode sends the request. For a non-200 status the body is read from
            // getErrorStream, so the server's error text still gets logged.
            int code = conn.getResponseCode();
            log.info("HTTP状态码: {}", code);

            // 读取响应
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    code == 200 ? conn.getInputStream() : conn.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops the line breaks, which the JSON parser does not need.
                    sb.append(line);
                }
            }

            String resp = sb.toString().trim();
            log.info("接口返回内容: {}", resp);

            if (resp.isEmpty()) {
                log.error("返回内容为空");
                return null;
            }

            JSONObject json = new JSONObject(resp);

            // A missing code field reads as -1 and is rejected. Only code 0 continues.
            if (json.optInt("code", -1) != 0) {
                log.error("接口返回错误: code={}, msg={}", json.optInt("code"), json.optString("msg"));
                return null;
            }

            // 提取 albumInfo（常见结构）
            JSONObject albumInfo = null;
            // Tries data.albumInfo, then result.albumInfo, then a top-level albumInfo. The first
            // non-null one wins.
            if (json.has("data")) {
                albumInfo = json.optJSONObject("data").optJSONObject("albumInfo");
            }
            if (albumInfo == null && json.has("result")) {
                albumInfo = json.optJSONObject("result").optJSONObject("albumInfo");
            }
            if (albumInfo == null) {
                albumInfo = json.optJSONObject("albumInfo");
            }

            if (albumInfo != null) {
                log.info("成功获取 albumInfo！");
                return albumInfo;
            } else {
                log.error("未能找到 albumInfo 节点");
            }

        } catch (Exception e) {
            log.error("调用接口异常", e);
        }
        // Every failure path, including exceptions, ends here with null, and main stops on null.
        return null;
    }

    /**
     * Only the first category's pictureList is used. An empty categoryList gives null, and so does
     * a missing key, because getJSONArray throws and the catch handles it.
     */
    private static JSONArray getPictureList(JSONObject albumInfo) {
        try {
            JSONArray categoryList = albumInfo.getJSONArray("categoryList");
            if (categoryList.length() > 0) {
                return categoryList.getJSONObject(0).getJSONArray("pictureList");
            }
        } catch (Exception e) {
            log.warn("获取 pictureList 失败", e);
        }
        return null;
    }

    // ====================== 处理单个视角 ======================
    private static void processView(
            JSONObject picture,
            Path rootPath,
            ExecutorService faceDownloadExecutor,
            int viewIndex,
            int totalViews
    ) {
        try {
            String viewName = picture.optString("picTitle", "未命名视角");

            // 使用带编号的唯一名称，避免同名文件夹覆盖
            String uniqueViewName = String.format("%03d_%s", viewIndex + 1, sanitizeFileName(viewName));
            Path viewPath = rootPath.resolve(uniqueViewName);
            Files.createDirectories(viewPath);

            // getString throws if tilePath is absent. The catch below logs it, and that view is
            // skipped without affecting the others.
            String tilePath = picture.getString("tilePath");

            log.info("[{}/{}] 开始下载视角: {}", viewIndex + 1, totalViews, uniqueViewName);

            boolean success = downloadAllFaces(
                    tilePath,
                    viewPath,
                    uniqueViewName,
                    faceDownloadExecutor
            );

            if (!success) {
                log.error("[{}/{}] 视角 {} 下载失败", viewIndex + 1, totalViews, uniqueViewName);
                return;
            }

            log.info("[{}/{}] 开始合成: {}", viewIndex + 1, totalViews, uniqueViewName);
            // Runs on the view's own thread, and only after validateAllFaces confirmed all six
            // files.
            MyUtils.cubeToSphere(viewPath, uniqueViewName);
            log.info("[{}/{}] 合成完成", viewIndex + 1, totalViews);

        } catch (Exception e) {
            log.error("处理视角异常", e);
        }
    }

    // ====================== 下载全部6个面 ======================
    private static boolean downloadAllFaces(
            String tilePath,
            Path viewPath,
            String viewName,
            ExecutorService executor
    ) {
        // Order matters here. The array index is the face index, and getFaceFilePath maps the same
        // index to the same letter, so index 2 fetches pano_u.jpg into 2_u.jpg.
        String[] suffixes = {"r", "l", "u", "d", "f", "b"};
        AtomicInteger successCount = new AtomicInteger(0);

        List<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (int i = 0; i < suffixes.length; i++) {
            final int faceIndex = i;
            // tilePath is joined as a plain prefix with no separator added, so it must already end
            // with the slash the URL needs.
            final String imageUrl = tilePath + "pano_" + suffixes[i] + ".jpg";

            CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                boolean success = downloadFaceWithRetry(imageUrl, viewPath, viewName, faceIndex);
                if (success) {
                    // The count only feeds the log line and the retry decision. The method's
                    // result comes from the files on disk.
                    successCount.incrementAndGet();
                }
                return success;
            }, executor);

            futures.add(future);
        }

        // 等待所有面完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        int downloaded = successCount.get();
        log.info("视角 {} 下载完成: {}/6 个面", viewName, downloaded);

        // A second round runs only for faces whose file is still missing or too small, which gives
        // each of them up to 3 more attempts.
        if (downloaded < 6) {
            retryFailedFaces(tilePath, viewPath, viewName, executor, suffixes);
        }

        // Checks the disk rather than successCount, so a face fixed by the retry round still
        // counts.
        return validateAllFaces(viewPath);
    }

    private static void retryFailedFaces(
            String tilePath,
            Path viewPath,
            String viewName,
            ExecutorService executor,
            String[] suffixes
    ) {
        List<CompletableFuture<Void>> retryFutures = new ArrayList<>();

        for (int i = 0; i < suffixes.length; i++) {
            final int faceIndex = i;
            Path filePath = getFaceFilePath(viewPath, viewName, i);

            // A face already on disk at full size is skipped, so a view with 5 good faces queues
            // only 1 retry task.
            if (!isValidFile(filePath)) {
                final String url = tilePath + "pano_" + suffixes[i] + ".jpg";
                retryFutures.add(CompletableFuture.runAsync(
                        () -> downloadFaceWithRetry(url, viewPath, viewName, faceIndex),
                        executor
                ));
            }
        }

        if (!retryFutures.isEmpty()) {
            CompletableFuture.allOf(retryFutures.toArray(new CompletableFuture[0])).join();
        }
    }

    private static boolean validateAllFaces(Path viewPath) {
        int validCount = 0;
        for (int i = 0; i < 6; i++) {
            // getFaceFilePath does not use viewName, so passing null still yields the same paths
            // that the downloads wrote.
            if (isValidFile(getFaceFilePath(viewPath, null, i))) {
                validCount++;
            }
        }
        return validCount == 6;
    }

    private static boolean downloadFaceWithRetry(
            String imageUrl,
            Path viewPath,
            String viewName,
            int faceIndex
    ) {
        Path filePath = getFaceFilePath(viewPath, viewName, faceIndex);

        // Each attempt checks the disk first, so a file left by an earlier run or attempt returns
        // true without a request. Failures wait 500 ms between attempts but not after the last, so
        // 3 failures cost about 1 s of sleep. An exception skips the sleep.
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            try {
                if (isValidFile(filePath)) {
                    return true;
                }

                if (downloadFace(imageUrl, filePath)) {
                    if (isValidFile(filePath)) {
                        return true;
                    } else {
                        // Removes an undersized file so the next attempt downloads it again
                        // instead of finding it.
                        Files.deleteIfExists(filePath);
                    }
                }

                if (attempt < MAX_RETRIES - 1) {
                    Thread.sleep(RETRY_DELAY_MS);
                }

            } catch (Exception e) {
                log.warn("下载异常 [尝试{}/{}]: {}", attempt + 1, MAX_RETRIES, imageUrl);
            }
        }

        return false;
    }

    private static boolean downloadFace(String imageUrl, Path filePath) throws IOException {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        try {
            // Only status 200 is accepted. Any other code returns false, and the caller retries.
            if (connection.getResponseCode() != 200) {
                return false;
            }

            // The temp file is created in the view folder itself, so the later move stays on one
            // file store, as ATOMIC_MOVE needs. A half-written download therefore never appears
            // under the face name.
            Path tempFile = Files.createTempFile(filePath.getParent(), "download_", ".tmp");
            try {
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream fos = new FileOutputStream(tempFile.toFile())) {

                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int bytesRead;

                    while ((bytesRead = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        total += bytesRead;
                    }

                    // A body under 10240 bytes is dropped before the move. Returning from inside
                    // the try-with-resources closes both streams first.
                    if (total < MIN_FILE_SIZE) {
                        Files.deleteIfExists(tempFile);
                        return false;
                    }
                }

                // REPLACE_EXISTING lets a fresh download overwrite an older face file with the
                // same name.
                Files.move(tempFile, filePath, 
                        StandardCopyOption.REPLACE_EXISTING, 
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a short body or an exception.
                Files.deleteIfExists(tempFile);
            }
            return true;

        } finally {
            connection.disconnect();
        }
    }

    private static boolean isValidFile(Path filePath) {
        try {
            // A missing file, a size below 10240 bytes, or an error while reading the size all
            // count as invalid.
            return Files.exists(filePath) && Files.size(filePath) >= MIN_FILE_SIZE;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Indexes 0 to 5 map to r, l, u, d, f and b, matching the suffix order in downloadAllFaces;
     * for example, 4 gives 4_f.jpg. viewName does not affect the name.
     */
    private static Path getFaceFilePath(Path viewPath, String viewName, int faceIndex) {
        String suffix;
        switch (faceIndex) {
            case 0:
                suffix = "r";
                break;
            case 1:
                suffix = "l";
                break;
            case 2:
                suffix = "u";
                break;
            case 3:
                suffix = "d";
                break;
            case 4:
                suffix = "f";
                break;
            case 5:
                suffix = "b";
                break;
            default:
                suffix = "unknown";
                break;
        }
        return viewPath.resolve(faceIndex + "_" + suffix + ".jpg");
    }

    /**
     * Each of the characters < > : " / \ | ? * and every run of whitespace becomes _, so "A/B  C"
     * becomes "A_B_C". Null or blank input gives 未命名.
     */
    private static String sanitizeFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "未命名";
        }
        return name.replaceAll("[<>:\"/\\\\|?*]", "_")
                   .replaceAll("\\s+", "_")
                   .trim();
    }

    /**
     * Lets queued work run for up to 2 minutes, then interrupts it. If the waiting thread is
     * itself interrupted, it forces the shutdown and restores the interrupt flag.
     */
    private static void shutdownExecutor(ExecutorService executor, String name) {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(2, TimeUnit.MINUTES)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
