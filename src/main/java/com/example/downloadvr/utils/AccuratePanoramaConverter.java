/*
 * Converts between 2:1 equirectangular panoramas and six cube-face images, in both directions.
 * convertPanoramaToCubeFaces reads one image, or the top-level images of a folder, and writes six
 * PNG faces into a "<name>_cube" folder beside each source. convertCubeFacesToPanorama searches a
 * folder tree for folders whose file names cover all six faces, using CubeFace.fromFileName, and
 * writes "<folder>_panorama.png" beside each one. Both directions map each output pixel to a
 * sphere direction (lon, lat), then to a point in the source image, which is sampled with the
 * interpolation mode chosen at construction. Work runs on the instance's two pools, and shutdown
 * must be called once the converter is no longer used.
 */
package com.example.downloadvr.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * 高精度2:1全景图与六面图互转工具类（支持多线程优化+PNG无损保存）
 * 全景图等效格式：水平视角360度（2π弧度），垂直视角180度（π弧度），宽高比严格为2:1
 *
 * 命名规则（不区分大小写）：
 * 立方体面：front(f), back(b), left(l), right(r), top(u/up), bottom(d/down)
 * 示例：img_f.jpg, img_front.png, img_u.jpg, img_up.jpg 等均支持
 *
 * 检测规则：不区分大小写（自动转换为小写），且要求存在完整的六面（即 front、back、left、right、top、bottom 六个面）。
 * 面标识可作为完整文件名，或以下划线与其余部分分隔（前缀、后缀、中缀）。
 *
 * 无损配置：输出立方体面默认使用PNG格式
 */
@Slf4j
public class AccuratePanoramaConverter {
    // 线程池核心配置（可根据CPU核心数调整，默认CPU核心数*2）
    private final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Each converter owns its own pools. The 64×64 pixel-block tasks, which wait on nothing, go to
     * the fixed pool; file and face tasks, which wait on the tasks they submit, go to the unbounded
     * one, so they never hold every thread that their inner tasks need.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    /**
     * Threads are created on demand. Converting three panoramas at once holds three file tasks
     * plus up to eighteen face tasks here, while their pixel blocks run on the fixed pool of twice
     * the processor count.
     */
    private final ExecutorService waitingTaskService = Executors.newCachedThreadPool();

    /**
     * 插值算法模式
     */
    public enum InterpolationMode {
        BILINEAR,   // 双线性插值（速度快）
        BICUBIC     // 双三次插值（质量高）
    }

    /**
     * getInterpolatedColor reads this for every sampled pixel in both directions. Any value other
     * than BICUBIC, including null, takes the bilinear path.
     */
    private final InterpolationMode interpolationMode;

    // 默认构造方法（使用双三次插值获得高质量）
    public AccuratePanoramaConverter() {
        this(InterpolationMode.BICUBIC);
    }

    // 带插值模式的构造方法
    public AccuratePanoramaConverter(InterpolationMode mode) {
        this.interpolationMode = mode;
        log.info("初始化转换器，线程池大小：{}，插值模式：{}", THREAD_POOL_SIZE, mode);
    }

    /**
     * Runs both directions on the same folder in order. The first call writes "<name>_cube"
     * folders beside each panorama, and the second call's recursive search then reaches those
     * folders and rebuilds "<name>_cube_panorama.png" from each. A failure inside one file is
     * logged by the converter and does not reach this catch; only a bad path, a wrong input type
     * or an interruption does.
     */
    public static void main(String[] args) {
        // 初始化转换器（可选择双三次插值获得高质量）
        AccuratePanoramaConverter converter = new AccuratePanoramaConverter();
        try {
            // The timing covers both conversions, because each call blocks on its latch until all
            // its files are done.
            long startTime = System.currentTimeMillis();
            // 全景图路径
            String panoramaInput = "E:\\NEW\\IDEA\\null\\全景六面图下载\\20250928AFC设备室（如视）\\2_1全景图";
            // 转换前请修改目标路径
            converter.convertPanoramaToCubeFaces(panoramaInput);
            // 六面图路径
            String cubeInput = "E:\\NEW\\IDEA\\null\\全景六面图下载\\20250928AFC设备室（如视）\\2_1全景图";
            converter.convertCubeFacesToPanorama(cubeInput);

            long endTime = System.currentTimeMillis();
            log.info("总耗时：{}ms", endTime - startTime);
        } catch (Exception e) {
            log.error("全景图/六面图转换异常", e);
            e.printStackTrace();
        } finally {
            // 程序结束时关闭线程池，避免资源泄漏
            converter.shutdown();
        }
    }

    /**
     * 关闭线程池（程序结束时调用）
     */
    public void shutdown() {
        // The cached pool is only told to stop taking new tasks, and running file or face tasks
        // finish on their own threads. The fixed pool gets up to 60 seconds to drain its queued
        // pixel blocks before shutdownNow interrupts them.
        waitingTaskService.shutdown();
        executorService.shutdown();
        try {
            // 等待所有任务完成，超时60秒
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted, the fixed pool is forced down at once instead of waiting
            // out the timeout.
            executorService.shutdownNow();
        }
    }


    /**
     * 立方体面枚举（对应六个方向）
     */
    public enum CubeFace {
        /**
         * Declaration order fixes each ordinal, from FRONT = 0 to BOTTOM = 5. The ordinal indexes
         * the six-element image arrays in both conversions and sets the matching priority in
         * fromFileName, so reordering these constants changes both.
         */
        FRONT("f", "front"),    // 正面
        BACK("b", "back"),      // 背面
        LEFT("l", "left"),      // 左侧
        RIGHT("r", "right"),    // 右侧
        TOP("u", "top", "up"),  // 顶部（支持up简写）
        BOTTOM("d", "bottom", "down");// 底部（支持down简写）

        /**
         * Used to name written faces, as in "room_f.png", and tried before the aliases of the same
         * face when names are read back.
         */
        private final String shortSuffix;
        /**
         * Full words, plus "up" and "down" for TOP and BOTTOM. Each is lowercased before matching.
         */
        private final String[] aliases;

        CubeFace(String shortSuffix, String... aliases) {
            this.shortSuffix = shortSuffix;
            this.aliases = aliases;
        }

        public String getShortSuffix() {
            return shortSuffix;
        }

        /**
         * 从文件名后缀匹配对应的面（不区分大小写，支持别名）
         */
        public static CubeFace fromFileName(String fileName) {
            // 转为小写，移除文件扩展名
            String nameWithoutExt = fileName.contains(".")
                    ? fileName.substring(0, fileName.lastIndexOf("."))
                    : fileName;
            // The extension is cut at the last dot before lowercasing, so "Room_Front.JPG" becomes
            // "room_front". A name without a dot is used whole.
            String lowerName = nameWithoutExt.toLowerCase();

            // Faces are tried in declaration order and the first hit wins. A name with several
            // face tokens therefore resolves to the earliest face: "b_room_f" matches FRONT
            // through its "_f" suffix before BACK's "b_" prefix is tried. Names with no match
            // return null, and callers ignore them.
            for (CubeFace face : values()) {
                // 检查简写
                if (matchesPattern(lowerName, face.shortSuffix)) {
                    return face;
                }
                // 检查别名
                for (String alias : face.aliases) {
                    if (matchesPattern(lowerName, alias.toLowerCase())) {
                        return face;
                    }
                }
            }
            return null;
        }

        /**
         * 判断文件名是否匹配模式（支持前缀、后缀、中缀）
         */
        private static boolean matchesPattern(String lowerName, String pattern) {
            // A pattern counts only as a whole underscore-separated token. For "img_up", "up"
            // matches as a suffix, but "u" does not, because the name neither ends with "_u" nor
            // contains "_u_". Hyphens or plain joins such as "imgf" never match.
            return lowerName.equals(pattern) ||                 // 完全匹配
                    lowerName.startsWith(pattern + "_") ||       // 前缀匹配
                    lowerName.endsWith("_" + pattern) ||         // 后缀匹配
                    lowerName.contains("_" + pattern + "_");     // 中缀匹配
        }
    }


    // 支持的输入图片格式
    private static final Set<String> SUPPORTED_FORMATS = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp"));
    // 2:1全景图标准宽高比（2:1=2.0）
    private static final float PANORAMA_ASPECT_RATIO = 2.0f;
    // 无损输出格式（PNG无损，保留所有原始像素信息）
    private static final String LOSSLESS_FORMAT = "png";

    /**
     * 将2:1比例全景图转换为无损PNG立方体面（多线程优化）
     * @param inputPath 输入路径（文件或文件夹）
     * @throws IOException IO异常
     */
    public void convertPanoramaToCubeFaces(String inputPath) throws IOException {
        File input = new File(inputPath);
        if (!input.exists()) {
            throw new IllegalArgumentException("输入路径不存在: " + inputPath);
        }

        List<File> panoramaFiles = new ArrayList<>();
        // A single-file input must itself be a supported image or an exception is thrown. A folder
        // is scanned one level deep, with non-image entries filtered out.
        if (input.isFile()) {
            if (isSupportedImageFile(input)) {
                panoramaFiles.add(input);
            } else {
                throw new IllegalArgumentException("输入文件不是支持的图片格式: " + inputPath);
            }
        } else {
            // listFiles returns null for a folder it cannot read. That case is handled like an
            // empty folder: a warning, then a normal return.
            File[] files = input.listFiles((dir, name) -> isSupportedImageFile(new File(dir, name)));
            if (files != null && files.length > 0) {
                panoramaFiles.addAll(Arrays.asList(files));
            } else {
                log.warn("输入文件夹中未找到支持的图片文件: " + inputPath);
                return;
            }
        }

        log.info("准备转换{}个全景图文件", panoramaFiles.size());
        // 多线程转换每个全景图文件
        AtomicInteger successCount = new AtomicInteger(0);
        // There is one count per file, released in finally, so a failing file still lets the wait
        // finish. successCount counts every task that returned normally, including files skipped
        // for a wrong aspect ratio.
        CountDownLatch latch = new CountDownLatch(panoramaFiles.size());

        for (File panoramaFile : panoramaFiles) {
            waitingTaskService.submit(() -> {
                try {
                    convertSinglePanoramaToCube(panoramaFile);
                    successCount.incrementAndGet();
                    log.info("进度：{}/{}", successCount.get(), panoramaFiles.size());
                } catch (Exception e) {
                    log.error("转换全景图失败: " + panoramaFile.getAbsolutePath(), e);
                } finally {
                    latch.countDown();
                }
            });
        }

        // 等待所有任务完成
        try {
            // Blocks the caller until every file task ends. On interruption the flag is restored
            // and an IOException is thrown, while already submitted tasks keep running.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("转换被中断", e);
        }

        log.info("2:1全景图转六面图完成，总文件数：{}，成功转换：{}", panoramaFiles.size(), successCount.get());
    }

    /**
     * 将单个2:1全景图文件转换为无损PNG立方体面（多线程优化）
     */
    private void convertSinglePanoramaToCube(File panoramaFile) throws IOException {
        // ImageIO.read returns null when no installed reader can decode the file. getWidth then
        // throws, and the caller's catch logs that file as failed.
        BufferedImage panoramaImage = ImageIO.read(panoramaFile);
        int panW = panoramaImage.getWidth();
        int panH = panoramaImage.getHeight();
        // 记录原始色彩模型信息用于调试
        log.info("开始转换全景图：{}，尺寸：{}x{}，色彩模型：{}",
                panoramaFile.getName(), panW, panH, getColorModelName(panoramaImage));

        // 验证宽高比是否为2:1（允许0.01误差）
        if (Math.abs((float) panW / panH - PANORAMA_ASPECT_RATIO) > 0.01) {
            // Reached when the ratio misses 2.0 by more than 0.01. For example, 4096×2048 gives
            // 2.0 and passes, 4000×2048 gives about 1.953 and lands here, and 4100×2048 gives
            // about 2.002 and passes.
            log.warn("跳过非2:1比例图片: {} (尺寸: {}x{})", panoramaFile.getName(), panW, panH);
            return;
        }

        // 计算立方体面尺寸（标准转换逻辑）
        int cubeW = panW / 4;          // 宽度：2:1图的1/4
        // An exact 2:1 source gives square faces, e.g. 4096×2048 → 1024×1024. Within the tolerance
        // the sides can differ, e.g. 4100×2048 → 1025×1024.
        int cubeH = panH / 2;          // 高度：2:1图的1/2
        // A tiny source such as 2×1 passes the ratio check but gives cubeW = 0, so both sides are
        // raised to at least one pixel.
        cubeW = Math.max(1, cubeW);
        cubeH = Math.max(1, cubeH);
        log.info("全景图{} → 立方体面尺寸：{}x{}", panoramaFile.getName(), cubeW, cubeH);

        // 创建输出文件夹
        String parentPath = panoramaFile.getParent();
        // The name has a dot here, because it passed isSupportedImageFile, which requires a listed
        // extension. "room.jpg" yields "room", the folder "room_cube" and the faces "room_f.png"
        // through "room_d.png".
        String fileName = panoramaFile.getName().substring(0, panoramaFile.getName().lastIndexOf("."));
        File outputDir = new File(parentPath, fileName + "_cube");
        // An existing folder is reused, and face files of the same name in it are replaced by
        // ImageIO.write.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IOException("无法创建输出文件夹: " + outputDir.getAbsolutePath());
        }

        // 多线程生成所有面的图片
        BufferedImage[] cubeFaces = generateCubeFacesFromPanoramaConcurrent(panoramaImage, cubeW, cubeH);

        // 无损保存设置：使用PNG格式
        String format = LOSSLESS_FORMAT;

        // 保存六个面（使用PNG格式无损保存）
        for (CubeFace face : CubeFace.values()) {
            // cubeFaces is indexed by ordinal, the same order
            // generateCubeFacesFromPanoramaConcurrent filled it in. The six writes run one after
            // another on this file task.
            File faceFile = new File(outputDir, fileName + "_" + face.getShortSuffix() + "." + format);
            // 直接写入PNG格式，无需指定质量参数（PNG默认无损）
            ImageIO.write(cubeFaces[face.ordinal()], format, faceFile);
        }

        log.info("全景图{}转换完成（无损PNG格式），六面图保存至：{}", panoramaFile.getName(), outputDir.getAbsolutePath());
    }

    /**
     * 从全景图生成全部六个立方体面（多线程优化）
     * 每个面作为独立任务并行生成
     */
    private BufferedImage[] generateCubeFacesFromPanoramaConcurrent(BufferedImage panoramaImage, int cubeW, int cubeH) {
        // Each face task writes only its own slot. The latch and the future.get calls below make
        // those writes visible here before the array is returned.
        BufferedImage[] cubeFaces = new BufferedImage[6];
        int panW = panoramaImage.getWidth();
        int panH = panoramaImage.getHeight();

        // 为每个面创建任务
        CountDownLatch latch = new CountDownLatch(6);
        List<Future<?>> futures = new ArrayList<>();
        for (CubeFace face : CubeFace.values()) {
            final int faceIndex = face.ordinal();
            // Face tasks go to the cached pool because generateSingleCubeFace blocks on its own
            // pixel-block futures in the fixed pool.
            futures.add(waitingTaskService.submit(() -> {
                try {
                    cubeFaces[faceIndex] = generateSingleCubeFace(face, panoramaImage, panW, panH, cubeW, cubeH);
                } finally {
                    latch.countDown();
                }
            }));
        }

        try {
            // The latch only signals that all six tasks have ended. The get calls then rethrow the
            // first failure in face order, as an ExecutionException wrapped in a RuntimeException.
            latch.await();
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("生成立方体面被中断", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("生成立方体面失败", e);
        }

        return cubeFaces;
    }

    /**
     * 生成单个立方体面
     */
    private BufferedImage generateSingleCubeFace(CubeFace face, BufferedImage panoramaImage,
                                                 int panW, int panH, int cubeW, int cubeH) {
        // 正确处理TYPE_CUSTOM类型
        int imageType = panoramaImage.getType();
        // The BufferedImage(int, int, int) constructor rejects TYPE_CUSTOM, and gives indexed
        // types a default palette. Such sources are mapped to an INT type, with or without alpha.
        if (imageType == BufferedImage.TYPE_CUSTOM
                || imageType == BufferedImage.TYPE_BYTE_INDEXED
                || imageType == BufferedImage.TYPE_BYTE_BINARY) {
            imageType = panoramaImage.getColorModel().hasAlpha()
                    ? BufferedImage.TYPE_INT_ARGB
                    : BufferedImage.TYPE_INT_RGB;
        }

        // Other types, such as TYPE_3BYTE_BGR from a JPEG, are kept as they are. setRGB converts
        // each ARGB sample into that type and drops alpha when the type has none.
        BufferedImage faceImage = new BufferedImage(cubeW, cubeH, imageType);

        // 分块处理优化效率
        int blockSize = 64;
        List<Future<?>> futures = new ArrayList<>();

        // Blocks are 64×64 except at the right and bottom edges, where endX and endY are clipped.
        // A 1024×1024 face gives 16×16 = 256 tasks, and a 1000-pixel edge gives 15 full blocks
        // plus one of 40.
        for (int blockY = 0; blockY < cubeH; blockY += blockSize) {
            for (int blockX = 0; blockX < cubeW; blockX += blockSize) {
                final int startX = blockX;
                final int startY = blockY;
                final int endX = Math.min(blockX + blockSize, cubeW);
                final int endY = Math.min(blockY + blockSize, cubeH);

                // Each block writes only its own rectangle of faceImage, so no two tasks set the
                // same pixel. panoramaImage is only read.
                Future<?> future = executorService.submit(() -> {
                    for (int y = startY; y < endY; y++) {
                        for (int x = startX; x < endX; x++) {
                            // 标准立方体面坐标转换
                            double[] latLon = cubeToLatLon(face, x, y, cubeW, cubeH);
                            double lat = latLon[0];
                            double lon = latLon[1];

                            // 转换为全景图像素坐标（等效格式标准化）
                            double panXDouble = (lon + Math.PI) / (2 * Math.PI) * panW;  // 水平角度→像素
                            double panYDouble = (Math.PI / 2 - lat) / Math.PI * panH;   // 垂直角度→像素

                            // 使用插值获取像素颜色
                            int rgb = getInterpolatedColor(panoramaImage, panXDouble, panYDouble, panW, panH);

                            faceImage.setRGB(x, y, rgb);
                        }
                    }
                });

                futures.add(future);
            }
        }

        // 等待所有分块完成
        for (Future<?> future : futures) {
            try {
                // Futures are awaited in submission order. The first failed block ends the wait
                // with a RuntimeException, and later blocks stay queued or running in the pool.
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("像素处理失败", e);
            }
        }

        return faceImage;
    }

    /**
     * 将无损立方体面转换为2:1比例全景图（多线程优化）
     * @param inputDirPath 立方体面文件夹（支持多级目录搜索）
     * @throws IOException 转换异常
     */
    public void convertCubeFacesToPanorama(String inputDirPath) throws IOException {
        File inputDir = new File(inputDirPath);
        // Unlike the panorama direction, this one rejects a single file: the input must be a
        // folder.
        if (!inputDir.exists() || !inputDir.isDirectory()) {
            throw new IllegalArgumentException("输入路径不是有效文件夹: " + inputDirPath);
        }

        // 递归查找所有可能包含六面图的文件夹
        List<File> cubeDirs = findCubeFacesDirs(inputDir);
        if (cubeDirs.isEmpty()) {
            log.warn("未找到包含完整六面图的文件夹: " + inputDirPath);
            return;
        }

        log.info("找到{}个包含完整六面图的文件夹", cubeDirs.size());
        // 多线程处理每个六面图文件夹
        AtomicInteger successCount = new AtomicInteger(0);
        // Counts only folders whose conversion returned true. Folders skipped for a size mismatch,
        // a missing face or a bad ratio return false and are neither counted nor logged as errors
        // here.
        CountDownLatch latch = new CountDownLatch(cubeDirs.size());

        for (File cubeDir : cubeDirs) {
            waitingTaskService.submit(() -> {
                try {
                    if (convertSingleCubeDirToPanorama(cubeDir)) {
                        successCount.incrementAndGet();
                        log.info("进度：{}/{}", successCount.get(), cubeDirs.size());
                    }
                } catch (Exception e) {
                    log.error("转换六面图文件夹失败: " + cubeDir.getAbsolutePath(), e);
                } finally {
                    latch.countDown();
                }
            });
        }

        // 等待所有任务完成
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("转换被中断", e);
        }

        log.info("六面图转2:1全景图完成，总文件夹数：{}，成功转换：{}", cubeDirs.size(), successCount.get());
    }

    /**
     * 递归查找所有包含完整六面图的文件夹
     */
    private List<File> findCubeFacesDirs(File dir) {
        // Depth-first: a folder is tested before its subfolders, and a complete folder is still
        // searched further, so nested face folders are each found. A folder that cannot be listed
        // yields an empty list.
        List<File> cubeDirs = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return cubeDirs;
        }

        // 检查当前文件夹是否包含完整六面图
        if (hasCompleteCubeFaces(dir)) {
            cubeDirs.add(dir);
        }

        // 递归检查子文件夹
        for (File file : files) {
            if (file.isDirectory()) {
                cubeDirs.addAll(findCubeFacesDirs(file));
            }
        }

        return cubeDirs;
    }

    /**
     * 判断文件夹是否包含完整六面图（使用枚举匹配）
     */
    private boolean hasCompleteCubeFaces(File dir) {
        // 用于存储找到的所有面类型
        Set<CubeFace> foundFaces = new HashSet<>();
        // Only supported image files count. A folder with fewer than six of them cannot be
        // complete and is rejected before any names are parsed.
        File[] files = dir.listFiles((d, name) -> isSupportedImageFile(new File(d, name)));

        if (files == null || files.length < 6) {
            return false;  // 文件夹是空的或文件数少于6，不可能包含完整六面图
        }

        // 遍历所有文件，收集出现过的面
        for (File file : files) {
            // Several files for the same face collapse into one set entry, and unrecognised names
            // are skipped. So seven images that include two fronts pass only if the other five
            // faces are present.
            CubeFace face = CubeFace.fromFileName(file.getName());
            if (face != null) {
                foundFaces.add(face);
            }
        }

        // 检查是否找到了所有6个面
        boolean isComplete = foundFaces.size() == 6;
        if (!isComplete) {
            log.debug("文件夹{}六面图不完整，仅找到：{}", dir.getAbsolutePath(), foundFaces);
        }

        return isComplete;
    }

    /**
     * 单个六面图文件夹转全景图（无损PNG输出，多线程优化）
     */
    private boolean convertSingleCubeDirToPanorama(File cubeDir) throws IOException {
        // Indexed by CubeFace ordinal. cubeW and cubeH stay -1 until the first recognised face
        // sets the size that every later face must equal.
        BufferedImage[] cubeFaces = new BufferedImage[6];
        int cubeW = -1;
        int cubeH = -1;

        // 收集六面图片（支持无损格式输入）
        File[] files = cubeDir.listFiles((d, name) -> isSupportedImageFile(new File(d, name)));
        if (files == null) {
            log.warn("文件夹{}无有效图片文件", cubeDir.getAbsolutePath());
            return false;
        }

        String format = null;
        // When two files map to the same face, both are read and the one listed later replaces the
        // earlier. listFiles guarantees no order.
        for (File file : files) {
            // 根据文件名识别面
            CubeFace face = CubeFace.fromFileName(file.getName());
            if (face != null) {
                BufferedImage faceImage = ImageIO.read(file);
                int currW = faceImage.getWidth();
                int currH = faceImage.getHeight();

                // 验证立方体面尺寸一致性
                if (cubeW == -1 && cubeH == -1) {
                    cubeW = currW;
                    cubeH = currH;
                } else if (currW != cubeW || currH != cubeH) {
                    // One face of a different size rejects the whole folder, e.g. five 1024×1024
                    // faces and one 1000×1000.
                    log.warn("立方体面尺寸不一致，跳过文件夹：{}", cubeDir.getAbsolutePath());
                    return false;
                }

                cubeFaces[face.ordinal()] = faceImage;
                if (format == null) {
                    format = getFileExtension(file).toLowerCase();
                }
            }
        }

        // 验证是否收集到所有六个面
        for (int i = 0; i < cubeFaces.length; i++) {
            if (cubeFaces[i] == null) {
                log.warn("文件夹{}缺少{}面图", cubeDir.getAbsolutePath(), CubeFace.values()[i].getShortSuffix());
                return false;
            }
        }

        // 计算2:1全景图尺寸（标准逻辑）
        int panW = cubeW * 4;
        int panH = cubeH * 2;
        // 4·cubeW / 2·cubeH equals 2·cubeW/cubeH, so this check passes only for faces square
        // within 0.5%. For example, 1024×1024 gives exactly 2.0, 1025×1024 gives about 2.002 and
        // passes, and 1030×1024 gives about 2.012 and is skipped.
        if (Math.abs((float) panW / panH - PANORAMA_ASPECT_RATIO) > 0.01) {
            log.warn("六面图尺寸不符合标准，跳过文件夹：{}（cubeW={}, cubeH={} → panW={}, panH={}）",
                    cubeDir.getAbsolutePath(), cubeW, cubeH, panW, panH);
            return false;
        }

        log.info("六面图文件夹 {} → 全景图尺寸：{}x{}，使用{}插值", cubeDir.getName(), panW, panH, interpolationMode);

        // 多线程生成全景图
        BufferedImage panorama = generatePanoramaFromCubeFacesConcurrent(cubeFaces, panW, panH, cubeW, cubeH);

        // 保存无损全景图（PNG格式）
        File panoramaFile = new File(cubeDir.getParent(), cubeDir.getName() + "_panorama." +LOSSLESS_FORMAT);
        // PNG格式默认无损，无需额外参数
        ImageIO.write(panorama, LOSSLESS_FORMAT, panoramaFile);
        // The panorama is written beside the face folder, not inside it: "room_cube" gives
        // "room_cube_panorama.png" in its parent.
        log.info("全景图生成完成（无损PNG格式）：{}", panoramaFile.getAbsolutePath());
        return true;
    }

    /**
     * 从六个面图生成2:1全景图（多线程优化）
     * 利用分块并行处理像素映射，提高生成效率
     */
    private BufferedImage generatePanoramaFromCubeFacesConcurrent(BufferedImage[] cubeFaces,
                                                                  int panW, int panH, int cubeW, int cubeH) {
        // 正确处理TYPE_CUSTOM类型
        int imageType = cubeFaces[0].getType();
        // FRONT's image type decides the panorama's type for all six faces. Indexed types would get
        // a default palette, so they are mapped to an INT type like TYPE_CUSTOM.
        if (imageType == BufferedImage.TYPE_CUSTOM
                || imageType == BufferedImage.TYPE_BYTE_INDEXED
                || imageType == BufferedImage.TYPE_BYTE_BINARY) {
            imageType = cubeFaces[0].getColorModel().hasAlpha()
                    ? BufferedImage.TYPE_INT_ARGB
                    : BufferedImage.TYPE_INT_RGB;
        }

        // getRGB turns every face, whatever its storage type, into ARGB ints, so faces of mixed
        // types still blend; only the output's type is taken from one face.
        BufferedImage panorama = new BufferedImage(panW, panH, imageType);

        // 分块处理优化效率
        int blockSize = 64;
        List<Future<?>> futures = new ArrayList<>();

        // A 4096×2048 panorama gives 64×32 = 2048 block tasks on the fixed pool.
        for (int blockY = 0; blockY < panH; blockY += blockSize) {
            for (int blockX = 0; blockX < panW; blockX += blockSize) {
                final int startX = blockX;
                final int startY = blockY;
                final int endX = Math.min(blockX + blockSize, panW);
                final int endY = Math.min(blockY + blockSize, panH);

                Future<?> future = executorService.submit(() -> {
                    for (int y = startY; y < endY; y++) {
                        for (int x = startX; x < endX; x++) {
                            // 标准全景图坐标→经纬度（等效格式标准化）
                            double lon = (double) x / panW * 2 * Math.PI - Math.PI;  // 水平角度：-π~π
                            double lat = Math.PI / 2 - (double) y / panH * Math.PI; // 垂直角度：π/2~-π/2

                            // 经纬度 → 立方体面坐标
                            Object[] cubeResult = latLonToCube(lat, lon, cubeW, cubeH);
                            CubeFace face = (CubeFace) cubeResult[0];
                            double faceXDouble = (double) cubeResult[1];
                            double faceYDouble = (double) cubeResult[2];

                            // 使用插值获取像素颜色
                            int rgb = getInterpolatedColor(cubeFaces[face.ordinal()], faceXDouble, faceYDouble, cubeW, cubeH);
                            panorama.setRGB(x, y, rgb);
                        }
                    }
                });

                futures.add(future);
            }
        }

        // 等待所有分块完成
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("全景图生成失败", e);
            }
        }

        return panorama;
    }

    /**
     * 获取插值颜色（核心优化方法）
     * 支持双线性插值和双三次插值，提高图像质量
     */
    private int getInterpolatedColor(BufferedImage image, double x, double y, int width, int height) {
        // 确保坐标在有效范围内
        x = Math.max(0, Math.min(width - 1.001, x));
        // Together with the x clamp above, this keeps floor(x) at most size − 2, so the x0 + 1
        // neighbour stays inside. Width 1024 allows x up to 1022.999, with floor 1022 and
        // neighbour 1023. For width 1 the upper bound is negative, and max makes it 0.
        y = Math.max(0, Math.min(height - 1.001, y));

        if (interpolationMode == InterpolationMode.BICUBIC) {
            return bicubicInterpolation(image, x, y, width, height);
        } else {
            return bilinearInterpolation(image, x, y, width, height);
        }
    }

    /**
     * 双线性插值实现
     */
    private int bilinearInterpolation(BufferedImage image, double x, double y, int width, int height) {
        // x0 and y0 are the top-left corner of the 2×2 neighbourhood. The min on x1 and y1 matters
        // only for an image one pixel wide or high, where both neighbours are the same pixel.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int x1 = Math.min(x0 + 1, width - 1);
        int y1 = Math.min(y0 + 1, height - 1);

        // dx and dy lie in [0, 1) and weight the samples toward x1 and y1.
        double dx = x - x0;
        double dy = y - y0;

        // 获取四个邻域像素
        int c00 = image.getRGB(x0, y0);
        int c10 = image.getRGB(x1, y0);
        int c01 = image.getRGB(x0, y1);
        int c11 = image.getRGB(x1, y1);

        // 提取ARGB分量
        int a00 = (c00 >> 24) & 0xFF;
        int r00 = (c00 >> 16) & 0xFF;
        int g00 = (c00 >> 8) & 0xFF;
        int b00 = c00 & 0xFF;

        int a10 = (c10 >> 24) & 0xFF;
        int r10 = (c10 >> 16) & 0xFF;
        int g10 = (c10 >> 8) & 0xFF;
        int b10 = c10 & 0xFF;

        int a01 = (c01 >> 24) & 0xFF;
        int r01 = (c01 >> 16) & 0xFF;
        int g01 = (c01 >> 8) & 0xFF;
        int b01 = c01 & 0xFF;

        int a11 = (c11 >> 24) & 0xFF;
        int r11 = (c11 >> 16) & 0xFF;
        int g11 = (c11 >> 8) & 0xFF;
        int b11 = c11 & 0xFF;

        // 双线性插值计算
        int a = interpolateChannel(a00, a10, a01, a11, dx, dy);
        int r = interpolateChannel(r00, r10, r01, r11, dx, dy);
        int g = interpolateChannel(g00, g10, g01, g11, dx, dy);
        int b = interpolateChannel(b00, b10, b01, b11, dx, dy);

        // 组合成ARGB颜色
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * 颜色通道插值
     */
    private int interpolateChannel(int c00, int c10, int c01, int c11, double dx, double dy) {
        // 双线性插值公式
        double c0 = c00 * (1 - dx) + c10 * dx;
        double c1 = c01 * (1 - dx) + c11 * dx;
        double c = c0 * (1 - dy) + c1 * dy;

        // 确保值在有效范围内
        return Math.max(0, Math.min(255, (int) Math.round(c)));
    }

    /**
     * 双三次插值实现（高质量）
     */
    private int bicubicInterpolation(BufferedImage image, double x, double y, int width, int height) {
        // 获取16个邻域像素
        int x1 = (int) Math.floor(x);
        int y1 = (int) Math.floor(y);

        // Here x1, y1 is the second column and row of the 4×4 grid, which spans offsets -1 to 2
        // around it.
        double dx = x - x1;
        double dy = y - y1;

        // 存储ARGB各分量
        int[] channels = new int[4];  // A, R, G, B

        // 遍历4x4像素网格
        for (int ch = 0; ch < 4; ch++) {
            double sum = 0;
            // Each of the sixteen weights is cubicWeight(i − dx)·cubicWeight(j − dy). At dx = dy =
            // 0 only the centre weight is 1 and the rest are 0, so an exact grid position returns
            // the stored pixel unchanged.
            for (int j = -1; j <= 2; j++) {
                for (int i = -1; i <= 2; i++) {
                    // Neighbours past the border repeat the edge pixel: at x1 = 0, the i = -1
                    // column reads column 0 again.
                    int xi = Math.max(0, Math.min(width - 1, x1 + i));
                    int yi = Math.max(0, Math.min(height - 1, y1 + j));

                    int color = image.getRGB(xi, yi);
                    // ch 0 shifts by 24 for alpha, 1 by 16 for red, 2 by 8 for green and 3 by 0
                    // for blue, the same order used when recombining.
                    int channelValue = (color >> (24 - ch * 8)) & 0xFF;

                    // 计算权重
                    double weight = cubicWeight(i - dx) * cubicWeight(j - dy);
                    sum += channelValue * weight;
                }
            }
            // The kernel has negative lobes, so a sharp edge can push the sum below 0 or above
            // 255. Clamping keeps each channel within a byte.
            channels[ch] = Math.max(0, Math.min(255, (int) Math.round(sum)));
        }

        // 组合成ARGB颜色
        return (channels[0] << 24) | (channels[1] << 16) | (channels[2] << 8) | channels[3];
    }

    /**
     * 计算双三次插值权重
     */
    private double cubicWeight(double x) {
        // Cubic convolution kernel with a = -0.5: w(0) = 1, w(1) = 0, w(0.5) = 0.5625, w(1.5) =
        // -0.0625, and zero from 2 on. For dx = 0.5 the four weights along one axis are -0.0625,
        // 0.5625, 0.5625 and -0.0625, summing to 1.
        x = Math.abs(x);

        if (x <= 1) {
            return 1.5 * x * x * x - 2.5 * x * x + 1;
        } else if (x < 2) {
            return -0.5 * x * x * x + 2.5 * x * x - 4 * x + 2;
        } else {
            return 0;
        }
    }

    /**
     * 获取色彩模型名称用于日志输出
     */
    private String getColorModelName(BufferedImage image) {
        // Used only for the start-of-conversion log line. Types not listed, such as indexed ones,
        // are reported only by whether the colour model has alpha.
        switch (image.getType()) {
            case BufferedImage.TYPE_INT_RGB:
                return "RGB";
            case BufferedImage.TYPE_INT_ARGB:
                return "ARGB";
            case BufferedImage.TYPE_INT_BGR:
                return "BGR";
            case BufferedImage.TYPE_3BYTE_BGR:
                return "3BYTE_BGR";
            case BufferedImage.TYPE_4BYTE_ABGR:
                return "4BYTE_ABGR";
            case BufferedImage.TYPE_BYTE_GRAY:
                return "GRAY";
            default:
                return "CUSTOM(" + (image.getColorModel().hasAlpha() ? "带透明度" : "无透明度") + ")";
        }
    }

    /**
     * 立方体面坐标→经纬度
     */
    private double[] cubeToLatLon(CubeFace face, int x, int y, int cubeW, int cubeH) {
        // 标准立方体面坐标转换（符合全景图标准）
        double u = 2.0 * x / cubeW - 1;  // [-1, 1]
        double v = 1 - 2.0 * y / cubeH;  // [-1, 1]（屏幕坐标系Y向下→空间坐标系Z向上）

        double x3d, y3d, z3d;
        // Each case places the face at distance 1 along one axis, with y forward, x right and z
        // up, and lays u rightward and v upward on it. FRONT is (u, 1, v), RIGHT is (1, -u, v) and
        // TOP is (u, -v, 1). latLonToCube inverts these same six mappings.
        switch (face) {
            case FRONT:
                x3d = u;
                y3d = 1;
                z3d = v;
                break;
            case BACK:
                x3d = -u;
                y3d = -1;
                z3d = v;
                break;
            case RIGHT:
                x3d = 1;
                y3d = -u;
                z3d = v;
                break;
            case LEFT:
                x3d = -1;
                y3d = u;
                z3d = v;
                break;
            case TOP:
                x3d = u;
                y3d = -v;
                z3d = 1;
                break;
            case BOTTOM:
                x3d = u;
                y3d = v;
                z3d = -1;
                break;
            default:
                throw new IllegalArgumentException("无效的立方体面：" + face);
        }

        // 转换为标准经纬度（水平角度lon∈[-π, π]，垂直角度lat∈[-π/2, π/2]）
        double lon = Math.atan2(x3d, y3d);
        // Pixel-corner sampling: u and v run over [-1, 1 - 2/cubeW]. The FRONT centre gives lon =
        // 0, which is panorama x = 0.5·panW. RIGHT is at 0.75·panW, LEFT at 0.25·panW, and BACK
        // at the panW/0 seam.
        double lat = Math.atan2(z3d, Math.sqrt(x3d * x3d + y3d * y3d));
        // At the FRONT corner u = v = -1, the vector is (-1, 1, 1), so lon = atan2(-1, 1) = -π/4
        // and lat = atan2(1, √2) ≈ 0.615 rad. At the TOP centre, (0, 0, 1) gives lat = π/2, which
        // is panorama row 0.
        return new double[]{lat, lon};
    }

    /**
     * 经纬度 → 立方体面坐标
     */
    private Object[] latLonToCube(double lat, double lon, int cubeW, int cubeH) {
        // 经纬度转3D空间向量（标准转换）
        double x = Math.cos(lat) * Math.sin(lon);
        // Same axes as cubeToLatLon: lon = 0 points along +y (FRONT), lon = π/2 along +x (RIGHT),
        // and lat = π/2 along +z (TOP).
        double y = Math.cos(lat) * Math.cos(lon);
        double z = Math.sin(lat);

        // 找到主导轴（确定立方体面方向）
        double absX = Math.abs(x);
        double absY = Math.abs(y);
        double absZ = Math.abs(z);

        CubeFace face;
        double u, v;

        // The largest absolute component picks the face, and ties go to Y first, then X. On the
        // diagonal lon = π/4, lat = 0 (x = y ≈ 0.707), FRONT is chosen with u = 1, its right edge.
        // Dividing by the dominant component projects onto that face's plane, giving u and v in
        // [-1, 1].
        if (absY >= absX && absY >= absZ) {
            // Y轴方向主导（前/后面）
            if (y > 0) {
                face = CubeFace.FRONT;
                u = x / y;
                v = z / y;
            } else {
                face = CubeFace.BACK;
                // -x / -y equals x / y. The signs mirror the BACK case of cubeToLatLon, where x =
                // -u and y = -1.
                u = -x / -y;
                v = z / -y;
            }
        } else if (absX >= absY && absX >= absZ) {
            // X轴方向主导（左/右面）
            if (x > 0) {
                face = CubeFace.RIGHT;
                u = -y / x;
                v = z / x;
            } else {
                face = CubeFace.LEFT;
                u = y / -x;
                v = z / -x;
            }
        } else {
            // Z轴方向主导（顶部/底部）
            if (z > 0) {
                face = CubeFace.TOP;
                u = x / z;
                v = -y / z;
            } else {
                face = CubeFace.BOTTOM;
                u = x / -z;
                v = y / -z;
            }
        }

        // 转换为立方体面像素坐标（标准逻辑）
        double faceX = (u + 1.0) / 2.0 * cubeW;
        double faceY = (1.0 - v) / 2.0 * cubeH;  // Y轴翻转（屏幕坐标系）

        // u = -1 maps to 0 and u = 1 maps to cubeW, one past the last pixel, so edge samples rely
        // on the clamp in getInterpolatedColor. The centre, u = 0, maps to cubeW/2.
        return new Object[]{face, faceX, faceY};
    }

    /**
     * 检查是否为支持的图片文件（支持无损格式）
     */
    private boolean isSupportedImageFile(File file) {
        // Directories and missing paths are rejected before the extension is checked.
        if (!file.isFile()) {
            return false;
        }
        // The extension is lowercased before lookup, so "PHOTO.JPG" passes. A name without a dot
        // has no extension and is rejected.
        String ext = getFileExtension(file).toLowerCase();
        return SUPPORTED_FORMATS.contains(ext);
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(File file) {
        String name = file.getName();
        int lastDotIndex = name.lastIndexOf(".");
        // Takes the text after the last dot, so "pano.final.JPEG" gives "JPEG". Callers lowercase
        // the result before comparing.
        return lastDotIndex == -1 ? "" : name.substring(lastDotIndex + 1);
    }
}
