/*
 * Downloads one panorama scene by trying up to three sources in order and stopping at the first
 * that completes: a flat row-by-column tile grid, six cube faces each stitched from a square tile
 * grid, and six whole face images. Every single file is fetched on a fixed pool of 96 threads and
 * streamed to disk through a FileChannel. The per-scene and per-face work, which blocks waiting on
 * those file futures, runs on a separate cached pool. After each batch,
 * MyUtils.validateAndRetryDownload decides whether the batch is complete. Flat grids are stitched
 * on the calling thread, while cube results are queued to a single merge thread that calls
 * MyUtils.cubeToSphere. Output folders are built under the request's download path, and
 * resolveInside rejects any name that would land outside its base directory.
 */
package com.example.downloadvr.vrPlatforms.JianE;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 多线程异步下载
 */
@Service
@Slf4j
public class JianEService {

    /* ==== 线程池：单例统一管理 ==== */
    private static final int DOWNLOAD_THREADS = 96;
    /**
     * Both timeouts are in milliseconds and apply to every request made by fetchAndWrite. A
     * connect that takes longer than 3 s, or a stalled read longer than 8 s, ends in that method's
     * IOException branch.
     */
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * 65536 bytes, used both as the BufferedInputStream size and as the copy array in
     * fetchAndWrite.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * The cast exposes getActiveCount and getQueue for the timing log after the six faces finish.
     * The pool's queue is unbounded, so all tiles of all six faces are queued at once; a 20×20
     * grid gives 2400 tasks.
     */
    private final ThreadPoolExecutor tileDownloadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DOWNLOAD_THREADS);
    // Not a daemon: merges queued before shutdown() finish before a command-line run ends.
    private final ExecutorService mergeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "merge-thread");
        return t;
    });
    /**
     * The cached pool creates threads on demand. A cube-tile scene holds one thread for itself and
     * one per face while each blocks in join, so six scenes at once use up to 42 threads here.
     */
    private final ExecutorService sceneExecutor = Executors.newCachedThreadPool();

    /* ============================================================
     * 外部 API：返回 CompletableFuture<Void>
     * ============================================================ */
    public CompletableFuture<Void> downloadImageAsync(@RequestBody DownloadRequest downloadRequest) {
        // The future completes once all download stages return, but that can be before the queued
        // sphere merge runs. Stage failures are logged and swallowed inside downloadImageInternal,
        // so the future completes exceptionally only for errors raised outside those try blocks,
        // such as a null URL or project name.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadImageInternal(downloadRequest);
            } catch (Exception e) {
                log.error("场景下载失败: {}, 错误: {}", downloadRequest.getViewName(), e.getMessage(), e);
                throw new CompletionException(e);
            }
        }, sceneExecutor);
    }

    // 同步接口
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        // Runs on the caller's thread. downloadImageInternal declares no checked exceptions, so
        // the declared ones never come from this call.
        downloadImageInternal(downloadRequest);
    }

    /* ============================================================
     * 核心入口（单场景：flat.tiles → 瓦片图 → 六面图降级）
     * ============================================================ */
    private void downloadImageInternal(DownloadRequest downloadRequest) {
        // The project name becomes part of a folder name in createProjectFolder and
        // createFlatProjectFolder, so '|' characters are removed first; the request object itself
        // is updated.
        String projectName = downloadRequest.getProjectName().replace("|", "");
        downloadRequest.setProjectName(projectName);

        String oldUrl = downloadRequest.getUrl();
        log.info("oldUrl:{}",oldUrl);
        String viewName = downloadRequest.getViewName();

        // 截断 '?' 之后的查询参数
        if (oldUrl.contains("?")) {
            // Cuts at the last '?': ".../l3_f_1_1.jpg?v=2" becomes ".../l3_f_1_1.jpg".
            oldUrl = oldUrl.substring(0, oldUrl.lastIndexOf('?'));
        }

        // Taken from the query-stripped URL and reused by both later stages. The tile stage only
        // checks it against -1; the whole-face stage cuts the URL there.
        int lastSlashIndex = oldUrl.lastIndexOf('/');
        boolean downloadSuccess = false;

        // ========== 特殊矩阵瓦片图 flat.tiles 优先下载 ==========
        if (oldUrl.contains("flat.tiles")) {
            log.info("===== 优先下载：单图矩阵瓦片图 (flat.tiles) =====");
            try {
                boolean flatSuccess = downloadFlatTiles(downloadRequest, oldUrl);
                if (flatSuccess) {
                    log.info("===== 单图矩阵瓦片图下载合成成功 =====");
                    return;
                }
            } catch (Exception e) {
                log.error("单图矩阵瓦片图下载失败，准备降级：{}", e.getMessage());
            }
        }
        /* ============================================================
         * 第一步：瓦片图（CompletableFuture 6方向并发）
         * ============================================================ */
        try {
            log.info("===== 优先下载：瓦片图 =====", viewName);
            String processedUrl = oldUrl;
            // For a thumbnail URL, "/thumb" is removed and levels 1 to 9 are probed for the first
            // front tile. The first level whose candidate gives 200 is kept. Example:
            // ".../tiles/thumb/x.jpg" becomes ".../tiles/x.jpg", and the first probe is
            // ".../tiles/f/l1_f_1_1.jpg". If no probe gives 200, the stripped URL is used as it
            // stands.
            if (processedUrl.contains("thumb")) {
                processedUrl = processedUrl.replace("/thumb", "");
                String prefix = processedUrl.substring(0, processedUrl.lastIndexOf('/') + 1);
                for (int i = 1; i < 10; i++) {
                    String candidate = prefix + "f/l" + i + "_f_1_1.jpg";
                    log.info("candidate:{}",candidate);
                    if (MyUtils.fetchUrlCode(candidate) == 200) {
                        processedUrl = candidate ;
                        break;
                    }
                }
            }
            // A URL whose character two places after the last '/' is not a digit makes parseInt
            // throw here. The catch below then sends the scene to the whole-face stage.
            int level = getLevel(processedUrl);
            log.info("{} 瓦片图层级：{}", viewName, level);

            String baseUrl = "";
            if (lastSlashIndex != -1) {
                // Keeps everything up to and including the last "tiles", plus '/':
                // ".../tiles/f/l3_f_1_1.jpg" gives ".../tiles/". The face letter and level are
                // appended per tile by generateTileUrlInt or generateTileUrlString.
                int tilesIdx = processedUrl.lastIndexOf("tiles");
                baseUrl = processedUrl.substring(0, tilesIdx + 5) + '/';
                log.info("Base URL: {}", baseUrl);
            }

            // Created once before the faces start; each face writes into its own letter-named
            // subfolder inside it.
            Path projectFolderPath = createProjectFolder(downloadRequest);

            long boundaryStarted = System.nanoTime();
            // Grid side per face and the choice between padded and unpadded tile URLs both come
            // from MyUtils. They are passed unchanged to every face.
            int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
            boolean beString = MyUtils.beString(level, baseUrl, viewName);
            log.info("[建E测速] BOUNDARY_END scene={} L={} maxSide={} padded={} elapsedMs={}",
                    viewName, level, maxSide, beString,
                    (System.nanoTime() - boundaryStarted) / 1_000_000L);

            // 创建6个方向的独立CompletableFuture
            long facesStarted = System.nanoTime();
            List<CompletableFuture<Boolean>> dirFutures = new ArrayList<>();
            // Each face runs as its own future on sceneExecutor. Any exception is turned into
            // false, so the get() below does not throw because of a failed face.
            for (char c : new char[]{'r', 'l', 'u', 'd', 'b', 'f'}) {
                final char direction = c;
                final String fBaseUrl = baseUrl;
                dirFutures.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        return downloadDirection(direction, projectFolderPath, viewName, fBaseUrl, level, maxSide, beString);
                    } catch (Exception e) {
                        log.error("方向 {} 失败: {}", direction, e.getMessage(), e);
                        return false;
                    }
                }, sceneExecutor));
            }

            CompletableFuture.allOf(dirFutures.toArray(new CompletableFuture[0])).get();
            // join cannot block here because allOf has already completed. Only true results are
            // counted.
            long successCount = dirFutures.stream().map(CompletableFuture::join).filter(Boolean::booleanValue).count();

            log.info("场景 [{}] 瓦片图完成 {}/6 个方向", viewName, successCount);
            log.info("[建E测速] SIX_FACES_END scene={} completedFaces={} elapsedMs={} activeDownloadThreads={} queuedTasks={}",
                    viewName, successCount, (System.nanoTime() - facesStarted) / 1_000_000L,
                    tileDownloadExecutor.getActiveCount(), tileDownloadExecutor.getQueue().size());

            // The sphere merge is queued only when all six faces report success. Otherwise control
            // reaches the whole-face stage with downloadSuccess still false.
            if (successCount == 6) {
                submitMerge(projectFolderPath, viewName);
                downloadSuccess = true;
                log.info("===== 瓦片图下载合成成功 =====");
                return;
            }
        } catch (Exception e) {
            log.error("瓦片图下载失败，准备尝试六面图：{}", e.getMessage());
        }

        /* ============================================================
         * 第二步：六面图降级
         * ============================================================ */
        if (!downloadSuccess) {
            // Whole faces are fetched as siblings of the original file: ".../scene/f.jpg" yields
            // ".../scene/r.jpg" through ".../scene/f.jpg". They are saved as "{view}_{face}.jpg".
            log.info("===== 降级下载：六面图 =====");
            try {
                String baseUrl = lastSlashIndex != -1 ? oldUrl.substring(0, lastSlashIndex) : "";
                // Calling createProjectFolder again finds the cube-tile folder already there when
                // that stage got that far, so this stage writes into a numbered sibling such as
                // "瓦片_v2".
                Path projectFolderPath = createProjectFolder(downloadRequest);
                Set<String> expectedFiles = new HashSet<>();
                Map<String, Runnable> downloadTaskMap = new HashMap<>();

                // 并发下载六面图
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (char c : new char[]{'r', 'l', 'u', 'd', 'b', 'f'}) {
                    final String newUrl = baseUrl + "/" + c + ".jpg";
                    final String fileName = viewName + '_' + c + ".jpg";
                    expectedFiles.add(fileName);

                    final Path destPath = resolveInside(projectFolderPath, fileName);

                    // Each map entry re-runs the same fetch under the same file name that
                    // expectedFiles holds; the map and the set are passed together to
                    // validateAndRetryDownload.
                    downloadTaskMap.put(fileName, () -> fetchAndWrite(newUrl, destPath, fileName));
                    futures.add(CompletableFuture.runAsync(() ->
                            fetchAndWrite(newUrl, destPath, fileName), tileDownloadExecutor));
                }

                // fetchAndWrite logs HTTP and I/O failures instead of throwing them, so a failed
                // file shows up only as a missing or invalid file on disk.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

                boolean ok = MyUtils.validateAndRetryDownload(expectedFiles, projectFolderPath, downloadTaskMap, tileDownloadExecutor);
                if (ok) {
                    submitMerge(projectFolderPath, viewName);
                    downloadSuccess = true;
                    log.info("===== 六面图下载合成成功 =====");
                } else {
                    log.error("六面图下载不完整: {}", viewName);
                }
            } catch (Exception e) {
                log.error("六面图下载失败：{}", e.getMessage());
            }
        }

        if (!downloadSuccess) {
            log.error("===== 瓦片图 + 六面图 全部下载失败：{} =====", viewName);
        }
    }

    /**
     * Returns as soon as the task is queued, so the scene counts as successful before cubeToSphere
     * runs. A merge failure is only logged. queuedAt is read before submit so the log can show
     * time spent waiting behind earlier merges.
     */
    private void submitMerge(Path projectFolderPath, String viewName) {
        long queuedAt = System.nanoTime();
        log.info("[建E测速] MERGE_QUEUED scene={} inputDirectory={}",
                viewName, projectFolderPath.toAbsolutePath());
        mergeExecutor.submit(() -> {
            long started = System.nanoTime();
            log.info("[建E测速] MERGE_START scene={} queueMs={} thread={}",
                    viewName, (started - queuedAt) / 1_000_000L,
                    Thread.currentThread().getName());
            try {
                log.info("开始合成全景图: {}", viewName);
                MyUtils.cubeToSphere(projectFolderPath, viewName);
                log.info("[建E测速] MERGE_CALL_RETURN scene={} executionMs={} queuePlusExecutionMs={}；成功与否请同时核对输出文件及MyUtils日志",
                        viewName, (System.nanoTime() - started) / 1_000_000L,
                        (System.nanoTime() - queuedAt) / 1_000_000L);
            } catch (Exception e) {
                log.error("全景图合成失败: {}", viewName, e);
            }
        });
    }

    /* ============================================================
     * 6 方向 → 每个方向下载 + 校验 → 合并
     * ============================================================ */
    private boolean downloadDirection(char direction, Path projectFolderPath,
                                      String viewName, String baseUrl, int level,
                                      int maxSide, boolean beString) {
        try {
            // Each face gets its own subfolder, for example ".../瓦片_v/f". mergeNewPicture lists
            // only that folder, so tiles of different faces never mix.
            Path views = projectFolderPath.resolve(String.valueOf(direction));
            Files.createDirectories(views);

            Set<String> expectedFiles = new HashSet<>();
            Map<String, Runnable> downloadTaskMap = new HashMap<>();

            // 并发下载所有瓦片
            List<CompletableFuture<Void>> futures = new ArrayList<>(maxSide * maxSide);
            // Rows and columns both run from 1 to maxSide. With maxSide 4 there are 16 tiles,
            // named "{view}_f_1_1.jpg" through "{view}_f_4_4.jpg", and i and j appear in the same
            // order in the URL and the file name.
            for (int i = 1; i <= maxSide; i++) {
                for (int j = 1; j <= maxSide; j++) {
                    String url = beString ? generateTileUrlString(baseUrl, level, direction, i, j)
                            : generateTileUrlInt(baseUrl, level, direction, i, j);
                    String fileName = viewName + '_' + direction + '_' + i + '_' + j + ".jpg";
                    Path destPath = resolveInside(views, fileName);

                    expectedFiles.add(fileName);
                    downloadTaskMap.put(fileName, () -> fetchAndWrite(url, destPath, fileName));
                    futures.add(CompletableFuture.runAsync(() -> fetchAndWrite(url, destPath, fileName), tileDownloadExecutor));
                }
            }

            // Blocks this face's sceneExecutor thread, not a download thread, until every tile
            // future ends.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // 校验 + 重试
            boolean ok = MyUtils.validateAndRetryDownload(expectedFiles, views, downloadTaskMap, tileDownloadExecutor);
            if (!ok) {
                log.error("方向 {} 下载不完整", direction);
                return false;
            }

            // Stitching runs only after validation passes. An IOException from it is caught below
            // and reported as a failed face.
            mergeNewPicture(views);
            return true;
        } catch (Exception e) {
            log.error("方向 {} 异常: {}", direction, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns false, which makes the caller fall back, when the marker is missing, no level
     * answers, the grid probe finds nothing, or validation fails. Probe I/O errors arrive as
     * RuntimeException.
     */
    private boolean downloadFlatTiles(DownloadRequest downloadRequest, String sampleUrl)
            throws IOException, InterruptedException, ExecutionException {
        String viewName = downloadRequest.getViewName();

        // 1. 裁剪出 flat.tiles 基础地址
        int tilesIdx = sampleUrl.indexOf("flat.tiles");
        if (tilesIdx == -1) {
            log.error("URL中未找到 flat.tiles 标识：{}", sampleUrl);
            return false;
        }
        // Keeps everything through the first "flat.tiles" plus '/':
        // ".../flat.tiles/l2/1/l2_1_1.jpg" gives ".../flat.tiles/".
        String baseUrl = sampleUrl.substring(0, tilesIdx + "flat.tiles".length()) + "/";

        // 2. 探测最大层级
        int level = detectFlatLevel(baseUrl);
        if (level <= 0) {
            log.error("无法探测 flat.tiles 层级：{}", baseUrl);
            return false;
        }
        log.info("{} flat.tiles 探测到最大层级：l{}", viewName, level);

        // 3. 探测矩阵尺寸（最大行、最大列）
        int maxRow = detectFlatMaxRow(baseUrl, level);
        int maxCol = detectFlatMaxCol(baseUrl, level);
        log.info("{} flat.tiles 矩阵大小：{}排 × 每排{}张", viewName, maxRow, maxCol);

        if (maxRow <= 0 || maxCol <= 0) {
            log.error("flat.tiles 矩阵探测失败：maxRow={}, maxCol={}", maxRow, maxCol);
            return false;
        }

        // 4. 创建项目目录
        Path projectFolderPath = createFlatProjectFolder(downloadRequest);
        Set<String> expectedFiles = new HashSet<>();
        Map<String, Runnable> downloadTaskMap = new HashMap<>();

        // 5. 多线程下载所有瓦片
        List<CompletableFuture<Void>> futures = new ArrayList<>(maxRow * maxCol);
        for (int row = 1; row <= maxRow; row++) {
            for (int col = 1; col <= maxCol; col++) {
                String tileUrl = generateFlatTileUrl(baseUrl, level, row, col);
                String fileName = viewName + "_l" + level + "_r" + row + "_c" + col + ".jpg";
                Path destPath = resolveInside(projectFolderPath, fileName);

                expectedFiles.add(fileName);
                downloadTaskMap.put(fileName, () -> fetchAndWrite(tileUrl, destPath, fileName));
                futures.add(CompletableFuture.runAsync(() -> fetchAndWrite(tileUrl, destPath, fileName), tileDownloadExecutor));
            }
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 6. 校验下载完整性 + 自动重试
        boolean ok = MyUtils.validateAndRetryDownload(expectedFiles, projectFolderPath, downloadTaskMap, tileDownloadExecutor);
        if (!ok) {
            log.error("{} flat.tiles 瓦片下载不完整", viewName);
            return false;
        }

        // 7. 合成全景图
        mergeFlatTiles(projectFolderPath, viewName, maxRow, maxCol);
        return true;
    }

    /* ============================================================
     * flat.tiles 辅助方法：层级探测 + 行列探测 + 合成全景
     * ============================================================ */
    private int detectFlatLevel(String baseUrl) {
        // Probes the first tile of l1, l2 and so on, and stops at the first one that does not
        // answer 200. If l1 to l3 answer and l4 does not, the result is 3. The result is 0 when l1
        // is missing.
        int maxLevel = 0;
        for (int lv = 1; lv <= 9; lv++) {
            String probe = baseUrl + "l" + lv + "/1/l" + lv + "_1_1.jpg";
            log.debug("探测层级：{}", probe);
            try {
                if (MyUtils.fetchUrlCode(probe) == 200) {
                    maxLevel = lv;
                } else {
                    break;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return maxLevel;
    }

    private int detectFlatMaxRow(String baseUrl, int level) {
        // Counts consecutive rows that answer 200 in column 1, capped at 100. If rows 1 to 6
        // answer, the result is 6.
        int maxRow = 0;
        for (int row = 1; row <= 100; row++) {
            String probe = generateFlatTileUrl(baseUrl, level, row, 1);
            log.debug("探测行：{}", probe);
            try {
                if (MyUtils.fetchUrlCode(probe) == 200) {
                    maxRow = row;
                } else {
                    break;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return maxRow;
    }

    private int detectFlatMaxCol(String baseUrl, int level) {
        // Same walk as the row probe, but along row 1 across columns, also capped at 100.
        int maxCol = 0;
        for (int col = 1; col <= 100; col++) {
            String probe = generateFlatTileUrl(baseUrl, level, 1, col);
            log.debug("探测列：{}", probe);
            try {
                if (MyUtils.fetchUrlCode(probe) == 200) {
                    maxCol = col;
                } else {
                    break;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return maxCol;
    }

    private String generateFlatTileUrl(String baseUrl, int level, int row, int col) {
        // Level 3, row 2, column 5 gives base + "l3/2/l3_2_5.jpg".
        return baseUrl +
                "l" + level + "/" +
                row + "/" +
                "l" + level + "_" + row + "_" + col + ".jpg";
    }

    /**
     * 按行列拼接 flat.tiles 瓦片为一张大图
     */
    private void mergeFlatTiles(Path folder, String viewName, int maxRow, int maxCol) throws IOException {
        // 1. 按行、列顺序读取所有瓦片文件
        List<File> allFiles = Stream.of(Objects.requireNonNull(folder.toFile().listFiles()))
                .filter(f -> f.isFile() && f.getName().endsWith(".jpg"))
                .sorted(Comparator.comparingInt((File f) -> {
                    // The row is the text between the last "_r" and the last "_c":
                    // "v_l3_r2_c5.jpg" gives 2. Using lastIndexOf keeps a view name that contains
                    // "_r" from confusing the parse.
                    String name = f.getName();
                    int rIdx = name.lastIndexOf("_r") + 2;
                    int cIdx = name.lastIndexOf("_c");
                    return Integer.parseInt(name.substring(rIdx, cIdx));
                }).thenComparingInt(f -> {
                    // The column is the text after the last "_c" up to the extension:
                    // "v_l3_r2_c5.jpg" gives 5.
                    String name = f.getName();
                    int cIdx = name.lastIndexOf("_c") + 2;
                    return Integer.parseInt(name.substring(cIdx, name.lastIndexOf('.')));
                }))
                .collect(Collectors.toList());

        if (allFiles.isEmpty()) {
            log.error("flat.tiles 合并失败：无可用瓦片 {}", folder);
            return;
        }

        // 2. 读取第一张图，获取瓦片宽高
        BufferedImage sample = ImageIO.read(allFiles.get(0));
        // The first sorted file, normally row 1 column 1, sets the cell size for every tile.
        int tileW = sample.getWidth();
        int tileH = sample.getHeight();

        // 3. 计算最终合成图总尺寸
        int canvasW = tileW * maxCol;
        int canvasH = tileH * maxRow;

        // 4. 创建目标合成图
        BufferedImage canvas = new BufferedImage(canvasW, canvasH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        // Cells whose tile was skipped as unreadable remain black in the output.
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, canvasW, canvasH);

        // 5. 逐张读取、绘制
        for (File f : allFiles) {
            String name = f.getName();
            int rIdx = name.lastIndexOf("_r") + 2;
            int cIdx = name.lastIndexOf("_c");
            int row = Integer.parseInt(name.substring(rIdx, cIdx));
            int col = Integer.parseInt(name.substring(cIdx + 2, name.lastIndexOf('.')));

            // 读取单张瓦片
            BufferedImage tile = ImageIO.read(f);
            // ImageIO.read returns null when no installed reader recognises the file.
            if (tile == null) {
                log.warn("跳过无效瓦片：{}", f.getName());
                continue;
            }

            // 计算绘制坐标
            int x = (col - 1) * tileW;
            int y = (row - 1) * tileH;
            g.drawImage(tile, x, y, null);
        }

        g.dispose();

        // 导出为 JPEG，保存在上级目录
        String outName = viewName + ".jpg";
        // Written next to the tile folder, in the dated project folder, as "{view}.jpg".
        File outFile = resolveInside(folder.getParent(), outName).toFile();
        ImageIO.write(canvas, "JPEG", outFile);

        log.info("flat.tiles 合并完成 → {} ({}×{}px，{}排×每排{}张)",
                outFile.getAbsolutePath(), canvasW, canvasH, maxRow, maxCol);
    }

    /**
     * 创建flat.tiles专用目录
     */
    private Path createFlatProjectFolder(DownloadRequest downloadRequest) {
        // Layout: {downloadPath}/全景六面图下载/{yyyyMMdd}{project}（建E）/矩阵瓦片_{view}.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path base = resolveInside(
                Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"),
                currentDate + downloadRequest.getProjectName() + "（建E）",
                "矩阵瓦片_" + downloadRequest.getViewName()
        );
        int index = 2;
        Path current = base;
        // 目录已存在时，把名称末尾的数字替换为递增序号
        while (Files.exists(current)) {
            // Numbering always starts from the base name: "矩阵瓦片_v" becomes "矩阵瓦片_v2", then "_v3";
            // a name already ending in digits such as "_v1" becomes "_v2".
            current = base.resolveSibling(base.getFileName().toString()
                    .replaceFirst("\\d*$", index++ + ""));
        }
        try {
            Files.createDirectories(current);
        } catch (IOException e) {
            // The path is returned even when creation fails, so later tile writes fail on their
            // own and validation then reports the batch incomplete.
            log.error("创建flat.tiles目录失败: {}", current, e);
        }
        return current;
    }
    /* ============================================================
     * 单文件下载（FileChannel 写入）
     * ============================================================ */
    private void fetchAndWrite(String urlStr, Path destPath, String filename) {
        // Starts as null so the finally block only disconnects a connection that was actually
        // opened.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Connection", "keep-alive");
            // Asks for an uncompressed body, so the bytes copied to disk are the raw image file.
            connection.setRequestProperty("Accept-Encoding", "identity");

            // Sending the request happens here; a connect or read timeout throws IOException from
            // this point.
            int code = connection.getResponseCode();
            // Any status other than 200 returns without opening destPath, so no file is created or
            // overwritten.
            if (code != 200) {
                log.error("下载失败 [{}]: HTTP {} - {}", filename, code, urlStr);
                return;
            }

            // 写入文件
            try (InputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                 FileChannel fc = FileChannel.open(destPath,
                         StandardOpenOption.CREATE,
                         StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {

                // The ByteBuffer wraps the same array. Each read resets limit and position so only
                // the n new bytes are written, and the inner loop repeats because one
                // FileChannel.write may write fewer bytes than remain. TRUNCATE_EXISTING makes a
                // retry replace a longer leftover file.
                byte[] buf = new byte[BUFFER_SIZE];
                ByteBuffer bb = ByteBuffer.wrap(buf);
                int n;
                while ((n = in.read(buf)) != -1) {
                    bb.limit(n);
                    bb.position(0);
                    while (bb.hasRemaining()) fc.write(bb);
                }
            }

            // A failed check is only logged; what counts as a missing or invalid file is decided
            // by validateAndRetryDownload.
            if (!MyUtils.isValidFile(destPath)) {
                log.error("文件验证失败: {}", filename);
            }
        } catch (MalformedURLException e) {
            log.error("无效URL [{}]: {}", filename, urlStr);
        } catch (IOException e) {
            // Timeouts and broken streams land here, and the partly written file is passed to
            // MyUtils.deleteInvalidFile.
            log.error("下载异常 [{}]: {} - {}", filename, e.getMessage(), urlStr);
            MyUtils.deleteInvalidFile(destPath);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /* ============================================================
     * 工具方法
     * ============================================================ */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Base ".../tiles/", face 'f', level 3, i 2, j 4 gives ".../tiles/f/l3_f_2_4.jpg".
        return baseUrl + c + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        // Indices below 10 get a leading zero, and the level and row become extra folders: the
        // same values give ".../tiles/f/l3/02/l3_f_02_04.jpg". Indices of 10 or more stay
        // unpadded.
        String ii = i < 10 ? "0" + i : String.valueOf(i);
        String jj = j < 10 ? "0" + j : String.valueOf(j);
        return baseUrl + c + "/l" + level + "/" + ii + "/l" + level + "_" + c + "_" + ii + "_" + jj + ".jpg";
    }

    private static Path resolveInside(Path baseDir, String... parts) {
        // Both paths are made absolute and normalised before comparing. A part such as "../x"
        // climbs above root, and "." normalises back to root; both throw IllegalArgumentException.
        Path root = baseDir.toAbsolutePath().normalize();
        Path target = root;
        for (String part : parts) {
            target = target.resolve(part);
        }
        target = target.normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IllegalArgumentException("路径超出目录范围: " + target);
        }
        return target;
    }

    private int getLevel(String oldUrl) {
        int i1 = oldUrl.lastIndexOf("/");
        // Reads one character two places after the last '/': ".../f/l3_f_1_1.jpg" gives 3. Only
        // single-digit levels can be read this way.
        return Integer.parseInt(oldUrl.substring(i1 + 2, i1 + 3));
    }

    /* ============================================================
     * 目录创建
     * ============================================================ */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Layout: {downloadPath}/全景六面图下载/{yyyyMMdd}{project}（建E）/瓦片_{view}. Two scenes with the
        // same view name on the same day get "瓦片_v" and "瓦片_v2".
        Path base = resolveInside(
                Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"),
                currentDate + downloadRequest.getProjectName() + "（建E）",
                "瓦片_" + downloadRequest.getViewName()
        );
        int index = 2;
        Path current = base;
        // 目录已存在时，把名称末尾的数字替换为递增序号
        while (Files.exists(current)) {
            current = base.resolveSibling(base.getFileName().toString().replaceFirst("\\d*$", index++ + ""));
        }
        try {
            // On failure the path is still returned, so later writes under it fail and the stage
            // reports the batch incomplete.
            Files.createDirectories(current);
        } catch (IOException e) {
            log.error("创建目录失败: {}", current, e);
        }
        return current;
    }

    /* ============================================================
     * 合并（maxSide × maxSide → 对应尺寸）
     * ============================================================ */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // The sort key is row × 100 + column, taken from the last two underscore-separated fields:
        // "v_f_2_3.jpg" gives 203, which yields row-major order.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(f -> f.isFile() && f.getName().endsWith(".jpg"))
                .sorted(Comparator.comparingInt(f -> { String[] parts = f.getName().replace(".jpg", "").split("_"); return Integer.parseInt(parts[parts.length - 2]) * 100 + Integer.parseInt(parts[parts.length - 1]); }))
                .collect(Collectors.toList());

        // The stream is ordered, so collect keeps the sorted order even in parallel. Files that
        // fail to read, or read as null, are dropped before the size is counted.
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("读图失败: {}", file, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("无可合并图片: {}", views);
            return;
        }

        int w = images.get(0).getWidth();
        int h = images.get(0).getHeight();
        // 16 images give n = 4; the drawing loop indexes images as row × n + col.
        int n = (int) Math.sqrt(images.size());
        // The first n−1 rows and columns are full-size, and the last image sets the size of the
        // edge. With 512-pixel tiles and a 200-pixel last tile at n = 4, each side is 1736.
        BufferedImage out = new BufferedImage(
                w * (n - 1) + images.get(images.size() - 1).getWidth(),
                h * (n - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = out.createGraphics();
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                g.drawImage(images.get(row * n + col), col * w, row * h, null);
            }
        }
        g.dispose();

        // Written beside the face folder as "{project folder}_{face}.png", for example
        // "瓦片_v_f.png".
        String outName = views.getParent().getFileName() + "_" + folder.getName() + ".png";
        ImageIO.write(out, "PNG", new File(views.getParent().toString(), outName));
        log.info("{} 合并完成", outName);
    }

    /* ============================================================
     * 生命周期管理
     * ============================================================ */
    public void shutdown() {
        // Each pool stops accepting new tasks while already queued tasks still run. None of the
        // three is awaited, so the method returns at once.
        tileDownloadExecutor.shutdown();
        mergeExecutor.shutdown();
        sceneExecutor.shutdown();
    }
}
