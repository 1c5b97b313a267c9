/*
 * Downloads a cube-map panorama's tiles over HTTP and stitches each cube face into one image per
 * scene. main reads the scene list from the remote data.js, builds a dated root folder and then
 * runs processScene for each scene in order. For each scene it probes the highest tile level and
 * the tile grid size with HEAD requests, downloads every tile in parallel on the shared pool,
 * stitches the six faces and checks them, then hands the scene folder to MyUtils.cubeToSphere. The
 * static executor and GLOBAL_PANORAMA_DIR are set only in main, so the helper methods depend on
 * main having run first.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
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
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全景瓦片下载与合成：
 * 1. 根目录：日期+全景项目名称+公司名
 * 2. 场景文件夹：序号+场景名（仅用于场景整理+合成图命名）
 * 3. 合成图命名：序号+场景名+.jpg（无日期前缀）
 * 4. 统一2:1格式全景图目录：
 *    根目录 → 日期+项目名+公司名 → 2_1全景图（所有场景的2:1图都放在这里）
 */
@Slf4j
public class AWhhhsyService {
    // ========================== 【核心配置区】仅需修改这里 ==========================
    private static final String BASE_PANO_URL = "https://render.pano.example/index/%E9%93%81%E5%B2%AD/";
    /**
     * The scene list is read from this script, which parseDataJs turns into JSON.
     */
    private static final String DATA_JS_URL = BASE_PANO_URL + "data.js";
    private static final String COMPANY_NAME = "（示例公司）";
    // 根目录路径
    private static final String SAVE_ROOT = "E:\\NEW\\IDEA\\全景六面图下载";
    private static final int THREADS = 8; // 瓦片下载并发线程数
    private static final int MAX_TILE_LEVEL = 10; // 最大探测等级（优先大等级，保证清晰度）
    private static final int MAX_COORD_TEST = 32; // 最大行列探测值
    private static final int CONSECUTIVE_INVALID_LIMIT = 2; // 连续无效上限（停止探测）
    /**
     * Shared threshold: downloaded tiles, reused tiles and the stitched face images below 1024
     * bytes all count as invalid.
     */
    private static final long MIN_FILE_SIZE = 1024L; // 最小有效文件大小（1KB）
    private static final int BUFFER_SIZE = 16384; // 文件下载缓冲区大小

    /**
     * The order and letters serve three roles at once: tile URL path segments, local subfolder
     * names and face image suffixes, so they must match the server's layout.
     */
    private static final String[] FACES = {"f", "b", "l", "r", "u", "d"};
    // 记录统一2:1图存放目录（所有场景共用）
    private static Path GLOBAL_PANORAMA_DIR;
    private static ExecutorService executor; // 线程池单例

    // ========================== 【主程序入口】 ==========================
    public static void main(String[] args) {
        // The pool must exist before any scene is processed, because downloadAllTiles submits its
        // tasks to this static field.
        executor = Executors.newFixedThreadPool(THREADS);

        try {
            // 1. 解析全局信息（项目名+data.js）
            String panoName = decodePanoNameFromUrl();
            log.info("✅ 全景项目名称解析完成：{}", panoName);
            JSONObject appData = parseDataJs();
            JSONArray scenes = appData.getJSONArray("scenes");
            log.info("✅ 成功解析到 {} 个场景", scenes.length());
            // An empty scene array ends the run before any folder is created.
            if (scenes.length() == 0) {
                log.error("❌ 未解析到任何场景，程序退出");
                return;
            }

            // 2. 创建根目录：日期+全景项目名称+公司名
            String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // Example: a run dated 20240101 (yyyyMMdd) gives a root name made of the date, the
            // decoded project name and COMPANY_NAME, joined with no separator, and then sanitized.
            String rootDirName = dateStr + panoName + COMPANY_NAME;
            Path rootPath = Paths.get(SAVE_ROOT, sanitizeFileName(rootDirName));
            Files.createDirectories(rootPath);
            // 3. 创建【统一2:1全景图目录】：根目录下 → 2_1全景图
            GLOBAL_PANORAMA_DIR = rootPath.resolve("2_1全景图");
            Files.createDirectories(GLOBAL_PANORAMA_DIR);

            log.info("✅ 根目录创建完成：{}", rootPath);
            log.info("✅ 全景图统一目录：{}", GLOBAL_PANORAMA_DIR);

            // 4. 遍历处理每个场景
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject scene = scenes.getJSONObject(i);
                // processScene handles a missing level, grid, download or face by logging and
                // returning. Any exception it throws reaches the catch below and stops the
                // remaining scenes.
                processScene(i, scene, rootPath);
            }

        } catch (Exception e) {
            log.error("❌ 程序主流程异常", e);
        } finally {
            // Every download future has already been joined by this point, so shutdown only
            // releases the idle threads.
            if (executor != null) executor.shutdown();
            log.info("🎉 所有场景处理完成，线程池已关闭");
        }
    }

    // ========================== 【场景处理核心方法】 ==========================
    private static void processScene(int index, JSONObject scene, Path rootPath) throws Exception {
        String sceneId = scene.getString("id");
        String sceneName = scene.getString("name");
        // 核心：拼接 序号+场景名称（仅用于场景文件夹+合成图命名，无日期）
        String filePrefix = index + "_" + sceneName;
        log.info("=====================================");
        log.info("开始处理【{}】", filePrefix);
        log.info("=====================================");

        // 1. 创建场景文件夹：根目录/(序号+场景名)
        Path sceneDir = rootPath.resolve(sanitizeFileName(filePrefix));
        Files.createDirectories(sceneDir);
        // 创建6个方向子文件夹
        for (String face : FACES) {
            Files.createDirectories(sceneDir.resolve(face));
        }
        log.info("✅ 场景文件夹创建完成：{}", sceneDir);

        // 2. 从低到高遍历瓦片等级，取最高可用等级
        int highestLevel = getHighestAvailableLevel(sceneId);
        // -1 means even level 0 never answered with HTTP 200.
        if (highestLevel < 0) {
            log.error("❌ 【{}】无可用瓦片等级，跳过处理", filePrefix);
            return;
        }
        // 关键日志1：瓦片最高等级
        log.info("✅ 探测到最高可用瓦片等级：{}（最清晰）", highestLevel);

        // Every later tile URL has the form tileBasePath + face/x/y.jpg.
        String tileBasePath = BASE_PANO_URL + "tiles/" + sceneId + "/" + highestLevel + "/";

        // 3. 探测最大横纵坐标 X/Y
        int[] maxXY = detectMaxTileCoord(tileBasePath);
        int maxX = maxXY[0];
        int maxY = maxXY[1];
        // Either value being -1 means the probe for tile f/0/0 itself failed.
        if (maxX < 0 || maxY < 0) {
            log.error("❌ 【{}】无可用瓦片行列，跳过处理", filePrefix);
            return;
        }
        // 关键日志2：最大瓦片行列
        log.info("✅ 探测到最大瓦片行列：X(0~{}) | Y(0~{})", maxX, maxY);

        // 4. 下载所有方向的所有瓦片
        boolean downloadSuccess = downloadAllTiles(tileBasePath, sceneDir, maxX, maxY);
        if (!downloadSuccess) {
            log.error("❌ 【{}】瓦片下载失败，跳过合成", filePrefix);
            return;
        }

        // 5. 合成六面图（输出文件名：序号+场景名+_+面方向.jpg）
        boolean mergeSuccess = mergeAllFaces(sceneDir, filePrefix, maxX, maxY);
        if (!mergeSuccess) {
            log.error("❌ 【{}】六面图合成失败，跳过全景图生成", filePrefix);
            return;
        }

        // 6. 校验六面图完整性
        if (!checkSixFacesComplete(sceneDir, filePrefix)) {
            log.error("❌ 【{}】六面图缺失，无法生成全景图", filePrefix);
            return;
        }

        // 7. ==================== 生成2:1格式全景图 → 统一目录 ====================
        // 核心：全景图命名 = 序号+场景名+.jpg，存放到 2_1全景图 文件夹
        Path panoramaPath = GLOBAL_PANORAMA_DIR.resolve(sanitizeFileName(filePrefix) + ".jpg");
        MyUtils.cubeToSphere(sceneDir, sanitizeFileName(filePrefix));
        // 关键日志3：2:1图生成完成+保存路径
        log.info("✅ 【{}】全景图生成完成，保存至：{}", filePrefix, panoramaPath);
        log.info("=====================================\n");
    }

    // ========================== 【核心辅助方法】 ==========================
    /**
     * 从低到高遍历瓦片等级，返回最高可用等级（连续无效则停止）
     */
    private static int getHighestAvailableLevel(String sceneId) {
        // Trace: level 0 invalid (count 1), level 1 valid (count reset), level 2 valid, levels 3
        // and 4 invalid, which stops the loop and returns 2. If levels 0 and 1 are both invalid,
        // it returns -1.
        int highestValidLevel = -1;
        int consecutiveInvalidCount = 0; // 从等级0开始累计无效：连续2个无效才停止
        // ========== 从小到大遍历所有等级（从0开始） ==========
        for (int level = 0; level <= MAX_TILE_LEVEL; level++) {
            // Only the f face's tile 0/0 is probed, so a level counts as available if that single
            // tile exists.
            String testUrl = BASE_PANO_URL + "tiles/" + sceneId + "/" + level + "/f/0/0.jpg";
            if (isUrlValid(testUrl)) {
                highestValidLevel = level; // 更新最高可用等级
                consecutiveInvalidCount = 0; // 一旦有效，立即重置无效计数
                log.info("🔍 等级{}：可用", level);
            } else {
                consecutiveInvalidCount++;
                log.info("🔍 等级{}：无效（连续无效{}次）", level, consecutiveInvalidCount);
                // 连续2次无效 → 立即停止遍历
                if (consecutiveInvalidCount >= CONSECUTIVE_INVALID_LIMIT) {
                    break;
                }
            }
        }
        return highestValidLevel;
    }

    /**
     * 探测最大横纵坐标 X/Y（连续无效则停止探测）
     */
    private static int[] detectMaxTileCoord(String tileBasePath) {
        // Both axes are probed on the f face only: X along y=0 and Y along x=0, and the result is
        // applied to all six faces.
        int maxX = -1;
        int maxY = -1;
        int consecutiveInvalidX = 0;
        int consecutiveInvalidY = 0;

        // 探测最大X
        for (int x = 0; x <= MAX_COORD_TEST; x++) {
            // Because the counter resets on success, a single gap is tolerated. With x=0..3 valid
            // and x=4,5 invalid, maxX is 3. At most 33 probes run per axis, since MAX_COORD_TEST
            // is inclusive.
            String testUrl = tileBasePath + "f/" + x + "/0.jpg";
            if (isUrlValid(testUrl)) {
                maxX = x;
                consecutiveInvalidX = 0;
            } else {
                consecutiveInvalidX++;
                if (consecutiveInvalidX >= CONSECUTIVE_INVALID_LIMIT) break;
            }
        }

        // 探测最大Y
        for (int y = 0; y <= MAX_COORD_TEST; y++) {
            String testUrl = tileBasePath + "f/0/" + y + ".jpg";
            if (isUrlValid(testUrl)) {
                maxY = y;
                consecutiveInvalidY = 0;
            } else {
                consecutiveInvalidY++;
                if (consecutiveInvalidY >= CONSECUTIVE_INVALID_LIMIT) break;
            }
        }

        return new int[]{maxX, maxY};
    }

    /**
     * 下载所有方向的所有瓦片
     */
    private static boolean downloadAllTiles(String tileBasePath, Path sceneDir, int maxX, int maxY) {
        // 收集所有需要下载的瓦片URL
        List<String> tileUrlList = new ArrayList<>();
        // The total is 6 × (maxX+1) × (maxY+1). For maxX=3 and maxY=1 that is 48 URLs.
        for (String face : FACES) {
            for (int x = 0; x <= maxX; x++) {
                for (int y = 0; y <= maxY; y++) {
                    String url = tileBasePath + face + "/" + x + "/" + y + ".jpg";
                    tileUrlList.add(url);
                }
            }
        }
        log.info("📥 计划下载瓦片总数：{}", tileUrlList.size());

        // 多线程下载
        AtomicInteger successCount = new AtomicInteger(0);
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (String tileUrl : tileUrlList) {
            // downloadSingleTile catches its own exceptions, so a failed tile only leaves the
            // counter unchanged and does not fail the future.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                if (downloadSingleTile(tileUrl, sceneDir)) {
                    successCount.incrementAndGet();
                }
            }, executor);
            futures.add(future);
        }

        // 等待所有下载任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        log.info("📥 瓦片下载完成：成功{}个 / 总计{}个", successCount.get(), tileUrlList.size());
        // Partial success returns true. Only a run where every tile fails returns false.
        return successCount.get() > 0;
    }

    /**
     * 下载单个瓦片
     */
    private static boolean downloadSingleTile(String tileUrl, Path sceneDir) {
        try {
            // 解析URL获取面方向和坐标：.../f/x/y.jpg
            String[] urlParts = tileUrl.split("/");
            // This relies on the URL ending in face/x/y.jpg, as built in downloadAllTiles. The
            // last three path segments give the face folder and the x_y file name.
            String face = urlParts[urlParts.length - 3];
            String x = urlParts[urlParts.length - 2];
            String y = urlParts[urlParts.length - 1].replace(".jpg", "");
            // 保存路径：场景目录/面方向/x_y.jpg
            Path savePath = sceneDir.resolve(face).resolve(x + "_" + y + ".jpg");

            // ==================== 轻量校验优化：已存在且有效则直接跳过 ====================
            if (Files.exists(savePath) && Files.size(savePath) >= MIN_FILE_SIZE) {
                return true;
            }

            // 下载瓦片
            HttpURLConnection conn = (HttpURLConnection) new URL(tileUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);

            // Any status other than 200, including redirects that are not followed, counts as a
            // failed tile.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return false;
            }

            // 分块写入+大小校验
            Path tempFile = Files.createTempFile(savePath.getParent(), "tile_tmp_", ".jpg");
            try (
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(tempFile.toFile())
            ) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // The temp file is removed before rethrowing. The outer catch then turns the error
                // into false.
                Files.deleteIfExists(tempFile);
                conn.disconnect();
                throw e;
            }

            // 大小有效才移动临时文件，无效则删除
            if (Files.size(tempFile) >= MIN_FILE_SIZE) {
                Files.move(tempFile, savePath, StandardCopyOption.REPLACE_EXISTING);
                conn.disconnect();
                return true;
            } else {
                Files.deleteIfExists(tempFile);
                conn.disconnect();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 合成所有面方向的六面图
     */
    private static boolean mergeAllFaces(Path sceneDir, String filePrefix, int maxX, int maxY) {
        // Every face is attempted even after one fails, and any exception makes the overall result
        // false.
        boolean allSuccess = true;
        for (String face : FACES) {
            try {
                Path faceDir = sceneDir.resolve(face);
                // 合成六面图：输出文件名 = 序号+场景名+_+面方向.jpg（无日期前缀）
                mergeSingleFace(faceDir, filePrefix, maxX, maxY);
            } catch (Exception e) {
                log.error("❌ 合成{}方向六面图失败", face, e);
                allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * 合成单个面方向的六面图
     */
    private static void mergeSingleFace(Path faceDir, String filePrefix, int maxX, int maxY) throws IOException {
        File dir = faceDir.toFile();
        File[] tileFiles = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".jpg"));
        // A face with no tiles produces no image. checkSixFacesComplete then reports it as
        // missing.
        if (tileFiles == null || tileFiles.length == 0) {
            log.warn("⚠ {}方向无有效瓦片，跳过合成", faceDir.getFileName());
            return;
        }

        // 按坐标排序，保证合成顺序正确
        List<File> tileList = new ArrayList<>();
        for (File f : tileFiles) tileList.add(f);
        // Orders tiles by the first number of the x_y name, then by the second. File names that do
        // not match this pattern make parseInt throw, and the exception propagates to
        // mergeAllFaces.
        tileList.sort((f1, f2) -> {
            String[] xy1 = f1.getName().replace(".jpg", "").split("_");
            int x1 = Integer.parseInt(xy1[0]);
            int y1 = Integer.parseInt(xy1[1]);
            String[] xy2 = f2.getName().replace(".jpg", "").split("_");
            int x2 = Integer.parseInt(xy2[0]);
            int y2 = Integer.parseInt(xy2[1]);
            return x1 != x2 ? Integer.compare(x1, x2) : Integer.compare(y1, y2);
        });

        // 读取第一张图获取尺寸
        BufferedImage singleTile = ImageIO.read(tileList.get(0));
        // Every tile is scaled to the first tile's size, so tiles of another size are stretched to
        // fit.
        int tileW = singleTile.getWidth();
        int tileH = singleTile.getHeight();
        // Example: 512-pixel tiles with maxX=3 and maxY=1 give a canvas of 2048 × 1024.
        int totalW = tileW * (maxX + 1);
        int totalH = tileH * (maxY + 1);

        // 合成画布
        BufferedImage faceImage = new BufferedImage(totalW, totalH, BufferedImage.TYPE_INT_RGB);
        for (File tileFile : tileList) {
            String[] xy = tileFile.getName().replace(".jpg", "").split("_");
            int y = Integer.parseInt(xy[0]);
            int x = Integer.parseInt(xy[1]);
            BufferedImage tile = ImageIO.read(tileFile);
            faceImage.getGraphics().drawImage(tile, x * tileW, y * tileH, tileW, tileH, null);
        }

        // 核心：六面图输出路径 → 场景目录/序号+场景名+_+面方向.jpg（无日期前缀）
        Path outputPath = faceDir.getParent().resolve(sanitizeFileName(filePrefix) + "_" + faceDir.getFileName() + ".jpg");
        ImageIO.write(faceImage, "jpg", outputPath.toFile());
        log.info("✅ 合成六面图：{}", outputPath.getFileName());
    }

    /**
     * 校验六面图是否完整（核心：命名 = 序号+场景名+_+面方向.jpg）
     */
    private static boolean checkSixFacesComplete(Path sceneDir, String filePrefix) throws IOException {
        for (String face : FACES) {
            // The name is built the same way as in mergeSingleFace. The first missing face or face
            // under 1KB stops the check.
            Path faceFile = sceneDir.resolve(sanitizeFileName(filePrefix) + "_" + face + ".jpg");
            if (!Files.exists(faceFile) || Files.size(faceFile) < MIN_FILE_SIZE) {
                log.error("❌ 缺失有效六面图：{}", faceFile.getFileName());
                return false;
            }
        }
        log.info("✅ 六面图完整性校验通过");
        return true;
    }

    /**
     * 从URL中解码全景项目名称
     */
    private static String decodePanoNameFromUrl() throws Exception {
        // The name is the path segment right after "index/" (6 characters long), up to the next
        // slash. It is percent-decoded as UTF-8.
        int start = BASE_PANO_URL.indexOf("index/") + 6;
        int end = BASE_PANO_URL.indexOf("/", start);
        String encodedName = BASE_PANO_URL.substring(start, end);
        return URLDecoder.decode(encodedName, StandardCharsets.UTF_8.name());
    }

    /**
     * 解析data.js获取场景数据
     */
    private static JSONObject parseDataJs() throws Exception {
        log.info("🔍 正在解析data.js：{}", DATA_JS_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(DATA_JS_URL).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        conn.disconnect();

        // Removing the assignment prefix and the trailing semicolon leaves the object literal for
        // JSONObject to parse. If the script's text differs, parsing throws, and the exception
        // reaches main.
        String jsonStr = sb.toString()
                .replace("var APP_DATA = ", "")
                .replaceFirst(";$", "");
        return new JSONObject(jsonStr);
    }

    /**
     * 校验URL是否有效（HTTP 200）
     */
    private static boolean isUrlValid(String urlStr) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // HEAD checks that a resource exists without downloading the body. Network errors and
            // timeouts count as invalid, like any code other than 200.
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 清理文件夹名/文件名，防止非法字符
     */
    private static String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) return "unnamed";
        // Characters that are illegal in Windows file names become underscores, and each run of
        // whitespace becomes one underscore. For example, "a b:c" becomes "a_b_c". Null or empty
        // input becomes "unnamed".
        return name.replaceAll("[<>:\"/\\\\|?*]", "_").replaceAll("\\s+", "_").trim();
    }
}
