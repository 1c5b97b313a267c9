/*
 * Checks downloaded panorama tiles and stitches them into 2:1 equirectangular images, and probes
 * remote tile servers to find how many rows or levels exist. validateAndRetryDownload scans a
 * folder, deletes undersized images, and reruns a caller-supplied Runnable for each expected file
 * name that is still absent. The stitching methods each write a JPEG into a "2_1全景图" folder beside
 * the view folder under a name from generateUniqueFileName, then checkRatio and keepOnlyOne tidy
 * the result. They use three routes: a side-by-side merge, a local cube-to-sphere projection with
 * bicubic sampling, or an external tool. The probes step an index upward with HTTP requests until
 * one fails and return the last index that answered; they share the static proxy, maxLevel and
 * STRING_2OR3 fields.
 */
package com.example.downloadvr.utils;

import com.example.downloadvr.autoVr.link.CubeComposer;
import com.example.downloadvr.vrPlatforms.JianE.SceneItem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, but every method of the outer class is static, so the instance
 * carries no state.
 */
@Component
@Slf4j
public class MyUtils {
    // ==================== 文件校验与重试下载工具方法 ====================
    
    /**
     * 常量：最大重试次数
     */
    private static final int MAX_RETRY_TIMES = 2;
    
    /**
     * 常量：重试间隔（毫秒）
     */
    private static final int RETRY_DELAY_MS = 200;
    
    /**
     * 常量：最小文件大小（小于此值视为损坏）
     */
    private static final long MIN_FILE_SIZE = 100;

    /**
     * 校验文件完整性并重新下载缺失文件
     * @param expectedFiles 预期的文件名列表
     * @param folderPath 文件所在文件夹
     * @param downloadTaskMap 文件对应的下载任务 Runnable 映射（文件名 -> 下载方法）
     * @return true 文件完整，false 文件不完整
     */
    public static boolean validateAndRetryDownload(Set<String> expectedFiles, Path folderPath, 
                                                    Map<String, Runnable> downloadTaskMap) {
        // A null executor makes the overload below rerun missing files one after another on the
        // calling thread.
        return validateAndRetryDownload(expectedFiles, folderPath, downloadTaskMap, null);
    }
    
    /**
     * 校验文件完整性并重新下载缺失文件（可选线程池加速重试）
     * @param expectedFiles 预期的文件名列表
     * @param folderPath 文件所在文件夹
     * @param downloadTaskMap 文件对应的下载任务 Runnable 映射（文件名 -> 下载方法）
     * @param executor 可选的线程池，用于并发重新下载（为 null 则顺序下载）
     * @return true 文件完整，false 文件不完整
     */
    public static boolean validateAndRetryDownload(Set<String> expectedFiles, Path folderPath, 
                                                    Map<String, Runnable> downloadTaskMap,
                                                    ThreadPoolExecutor executor) {
        // With MAX_RETRY_TIMES = 2, pass 0 checks and re-downloads, and pass 1 only checks, so at
        // most one download round runs before giving up.
        for (int retry = 0; retry < MAX_RETRY_TIMES; retry++) {
            // 获取当前文件夹中的实际文件列表
            Set<String> existingFiles = getValidFiles(folderPath);

            // 找出缺失或损坏的文件
            Set<String> missingFiles = new HashSet<>(expectedFiles);
            // Matching is by exact file name, extension included; extra files in the folder do not
            // affect the result.
            missingFiles.removeAll(existingFiles);

            // An empty expectedFiles set passes on the first check without touching
            // downloadTaskMap.
            if (missingFiles.isEmpty()) {
                log.info("✓ 文件校验通过，所有 {} 个文件已完整下载", expectedFiles.size());
                return true;
            }

            // retry + 1 gives a one-based pass number in the log.
            log.warn("⚠ 第 {} 次校验，发现 {} 个文件缺失/损坏（总计需要 {} 个文件）",
                    retry + 1, missingFiles.size(), expectedFiles.size());

            if (log.isDebugEnabled()) {
                log.debug("缺失的文件列表: {}", missingFiles);
            }

            // 重新下载缺失的文件
            if (retry < MAX_RETRY_TIMES - 1) {
                log.info("开始重新下载缺失的 {} 个文件...", missingFiles.size());
                
                if (executor != null) {
                    // 使用线程池并发重新下载
                    List<CompletableFuture<Void>> retryFutures = new ArrayList<>();
                    for (String missingFile : missingFiles) {
                        // A name with no task in the map is logged and stays missing, which makes
                        // the method return false.
                        Runnable downloadTask = downloadTaskMap.get(missingFile);
                        if (downloadTask != null) {
                            // A task that throws completes its future exceptionally; the join
                            // below then throws CompletionException out of this method.
                            retryFutures.add(CompletableFuture.runAsync(downloadTask, executor));
                        } else {
                            log.error("无法找到文件 {} 的下载任务", missingFile);
                        }
                    }
                    
                    // 等待所有重试任务完成
                    CompletableFuture.allOf(retryFutures.toArray(new CompletableFuture[0])).join();
                } else {
                    // 顺序重新下载
                    for (String missingFile : missingFiles) {
                        Runnable downloadTask = downloadTaskMap.get(missingFile);
                        if (downloadTask != null) {
                            // Tasks run on the caller's thread; an exception from one stops the
                            // loop and leaves this method.
                            downloadTask.run();
                        } else {
                            log.error("无法找到文件 {} 的下载任务", missingFile);
                        }
                    }
                }
                
                // 短暂延迟，确保文件写入完成
                try {
                    // Waits RETRY_DELAY_MS (200 ms) before the next scan.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    log.error("重试延迟被中断", e);
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after false is returned.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        // 重试后最终校验
        log.error("✗ 经过 {} 次重试后，仍有文件缺失，无法完成合成", MAX_RETRY_TIMES);
        // 获取最终缺失文件列表
        Set<String> existingFiles = getValidFiles(folderPath);
        // Rescans only to log the names still missing; this scan can also delete undersized files.
        Set<String> finalMissingFiles = new HashSet<>(expectedFiles);
        finalMissingFiles.removeAll(existingFiles);
        log.error("最终缺失的文件（{}个）: {}", finalMissingFiles.size(), finalMissingFiles);
        return false;
    }

    /**
     * 获取文件夹中所有有效（未损坏）的图片文件名
     */
    private static Set<String> getValidFiles(Path folderPath) {
        // A missing path or a plain file yields an empty set, so every expected name counts as
        // missing.
        Set<String> validFiles = new HashSet<>();
        File folder = folderPath.toFile();

        if (!folder.exists() || !folder.isDirectory()) {
            return validFiles;
        }

        // The suffix test is case-sensitive, so ".JPG" or ".PNG" files are never counted.
        // listFiles returns null on an I/O error, which is handled below.
        File[] files = folder.listFiles((dir, name) ->
            name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg")
        );

        if (files != null) {
            for (File file : files) {
                // 校验文件是否损坏（文件大小太小视为损坏）
                if (file.length() > MIN_FILE_SIZE) {
                    validFiles.add(file.getName());
                } else {
                    log.warn("检测到损坏的文件（文件过小）: {}, 大小: {} bytes", file.getName(), file.length());
                    // 删除损坏的文件
                    if (file.delete()) {
                        log.info("已删除损坏文件: {}", file.getName());
                    }
                }
            }
        }

        return validFiles;
    }

    /**
     * 校验单个文件是否有效（未损坏）
     */
    public static boolean isValidFile(Path filePath) {
        // Unlike getValidFiles, this accepts a file of exactly MIN_FILE_SIZE bytes and checks no
        // extension. It deletes a smaller file and ignores whether the delete worked.
        File file = filePath.toFile();
        if (!file.exists()) {
            return false;
        }

        // 校验文件大小
        if (file.length() < MIN_FILE_SIZE) {
            log.warn("文件过小，可能已损坏: {}, 大小: {} bytes", filePath, file.length());
            file.delete();
            return false;
        }

        return true;
    }

    /**
     * 删除不完整的文件
     */
    public static void deleteInvalidFile(Path filePath) {
        // A file that does not exist is skipped silently; only an attempted delete is logged.
        File file = filePath.toFile();
        if (file.exists()) {
            if (file.delete()) {
                log.info("已删除不完整文件: {}", filePath.getFileName());
            } else {
                log.error("删除文件失败: {}", filePath.getFileName());
            }
        }
    }

    /**
     * 创建下载任务映射（文件名 -> Runnable）
     * 用于 validateAndRetryDownload 方法
     */
    public static class DownloadTaskMapBuilder {
        /**
         * A repeated file name replaces the earlier task. build() returns this same map, so later
         * add calls also change a map already handed out.
         */
        private final Map<String, Runnable> taskMap = new HashMap<>();
        
        public DownloadTaskMapBuilder add(String fileName, Runnable downloadTask) {
            taskMap.put(fileName, downloadTask);
            return this;
        }
        
        public Map<String, Runnable> build() {
            return taskMap;
        }
    }
    
    /**
     * 创建下载任务映射构建器
     */
    public static DownloadTaskMapBuilder createDownloadTaskMap() {
        // Each call returns a new, empty builder.
        return new DownloadTaskMapBuilder();
    }

    // ==================== 合图相关方法 ====================

    public static Path halfToSphere(Path viewFolderPath, String viewName) {
        // Every failure path, and an empty folder, returns viewFolderPath itself rather than a
        // stitched image path.
        try {
            // 获取文件夹下所有图片文件
            List<Path> imagePaths;
            try (Stream<Path> paths = Files.list(viewFolderPath)) {
                // Tiles go left to right in file-name order.
                imagePaths = paths.sorted()
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            String fileName = path.getFileName().toString().toLowerCase();
                            return fileName.endsWith(".png") ||
                                    fileName.endsWith(".jpeg") ||
                                    fileName.endsWith(".jpg") ||
                                    fileName.endsWith(".gif") ||
                                    fileName.endsWith(".bmp");
                        })
                        .collect(Collectors.toList());
            }

            // No images found: the folder path is returned and nothing is written.
            if (imagePaths.isEmpty()) {
                log.info(viewFolderPath + " 目录下没有找到图片文件");
                return Paths.get(viewFolderPath.toString());
            }

            // 读取并合并图片
            BufferedImage mergedImage = mergeImagesHorizontally(imagePaths);

            // The output folder sits beside the view folder: parent/2_1全景图.
            Path panoPics = Paths.get(String.valueOf(viewFolderPath.getParent()), "2_1全景图");
            createDirectories(panoPics);
            String jpgName = viewName + ".jpg";
            // Yields viewName.jpg, or viewName（2）.jpg and so on if earlier outputs exist.
            Path sphereName = generateUniqueFileName(panoPics, jpgName);
            // 保存合并后的图片
            ImageIO.write(mergedImage, "jpg", sphereName.toFile());
            // A strip that is not 2:1 is rescaled in width. For example, four 512-pixel tiles make
            // 2048x512, which is squeezed to 1024x512.
            checkRatio(sphereName.toString());
            return sphereName;

        } catch (IOException e) {
            // The IOException is printed to stderr and the method falls through to return the
            // folder path.
            System.err.println("图片合并失败: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Catches the size-check failures raised by mergeImagesHorizontally.
            System.err.println("错误: " + e.getMessage());
        }
        return viewFolderPath;
    }

    /**
     * The first image must be square and every later one must match its size; images are placed
     * left to right in list order.
     */
    private static BufferedImage mergeImagesHorizontally(List<Path> imageFiles) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        int width = 0;
        int height = 0;

        // 读取所有图片并验证尺寸
        for (Path file : imageFiles) {
            try (InputStream is = Files.newInputStream(file)) {
                BufferedImage img = ImageIO.read(is);
                images.add(img);

                // A width of 0 marks the first image, whose size becomes the reference for the
                // rest.
                if (width == 0) {
                    width = img.getWidth();
                    height = img.getHeight();

                    // 验证初始图片是否为正方形
                    if (width != height) {
                        throw new IllegalArgumentException("图片不是正方形: " + file.getFileName() +
                                " (尺寸: " + width + "x" + height + ")");
                    }
                } else if (img.getWidth() != width || img.getHeight() != height) {
                    throw new IllegalArgumentException("图片尺寸不匹配: " + file.getFileName() +
                            " (尺寸: " + img.getWidth() + "x" + img.getHeight() +
                            ", 预期: " + width + "x" + height + ")");
                }
            }
        }

        // 创建新的合并图片
        int totalWidth = width * images.size();
        // Width is tile width times tile count. TYPE_INT_RGB has no alpha, so transparent tile
        // pixels lose their transparency.
        BufferedImage mergedImage = new BufferedImage(totalWidth, height, BufferedImage.TYPE_INT_RGB);

        // 拼接图片
        Graphics2D g2d = mergedImage.createGraphics();
        int x = 0;
        for (BufferedImage img : images) {
            // Tile i is drawn at x = i × width. Because all tiles share one size, the strip is
            // filled with no gaps or overlap.
            g2d.drawImage(img, x, 0, null);
            x += width;
        }
        g2d.dispose();

        return mergedImage;
    }

    // 本地实现立方体贴图转2:1全景图，不调用krpano
    public static void cubeToSphereByLocal(Path viewFolderPath, String viewName) throws IOException {
        // 1. 读取文件夹中的6张图片
        List<Path> imagePaths;
        // Any image file counts, whatever its name; the 6-file check and the suffix check below
        // catch wrong sets.
        try (Stream<Path> paths = Files.list(viewFolderPath)) {
            imagePaths = paths
                .filter(Files::isRegularFile)
                .filter(path -> {
                    String name = path.toString().toLowerCase();
                    return name.endsWith(".png") || name.endsWith(".jpg") ||
                            name.endsWith(".jpeg") || name.endsWith(".bmp");
                })
                .collect(Collectors.toList());
        }

        // Exactly six image files are required before any decoding happens.
        if (imagePaths.size() != 6) {
            throw new IllegalArgumentException("文件夹中必须包含 6 张立方体贴图图片！");
        }

        // 2. 加载图片并映射到六个面
        Map<String, BufferedImage> faces = new HashMap<>();
        // 支持多种后缀格式：_f/_b/_l/_r/_u/_d 或 _front/_back/_left/_right/_up/_down
        for (Path imgPath : imagePaths) {
            // Lower-casing makes suffixes such as "_F" or "_Front" match as well.
            String lower = imgPath.getFileName().toString().toLowerCase();
            BufferedImage img = ImageIO.read(imgPath.toFile());
            
            // 检查文件名是否以各个面的标识符结尾（支持 _f/_b/_l/_r/_u/_d 或 _front/_back/_left/_right/_up/_down）
            // 映射规则：_l->nx/_left->nx, _r->px/_right->px, _u->py/_up->py, _d->ny/_down->ny, _f->pz/_front->pz, _b->nz/_back->nz
            String nameWithoutExt = lower.replaceFirst("\\.[^.]+$", "");  // 去掉扩展名
            // Checks run in a fixed order and a later file with the same face replaces an earlier
            // one. A duplicate face or an unmatched name leaves fewer than six entries, which the
            // check below rejects.
            if (nameWithoutExt.endsWith("_r") || nameWithoutExt.endsWith("_right")) {
                faces.put("px", img);
            } else if (nameWithoutExt.endsWith("_l") || nameWithoutExt.endsWith("_left")) {
                faces.put("nx", img);
            } else if (nameWithoutExt.endsWith("_u") || nameWithoutExt.endsWith("_up")) {
                faces.put("py", img);
            } else if (nameWithoutExt.endsWith("_d") || nameWithoutExt.endsWith("_down")) {
                faces.put("ny", img);
            } else if (nameWithoutExt.endsWith("_f") || nameWithoutExt.endsWith("_front")) {
                faces.put("pz", img);
            } else if (nameWithoutExt.endsWith("_b") || nameWithoutExt.endsWith("_back")) {
                faces.put("nz", img);
            }
        }

        // All six keys px, nx, py, ny, pz, nz must be present before sampling, or faces.get would
        // return null inside the row tasks.
        if (faces.size() != 6) {
            throw new IllegalArgumentException("六个面必须分别包含 _f/_b/_l/_r/_u/_d 或 _front/_back/_left/_right/_up/_down 关键字！");
        }

        // Output size comes from the px face alone: a 1000-pixel face gives 4000x2000. Each face
        // is still sampled using its own width and height.
        int faceWidth = faces.get("px").getWidth();
        int outputWidth = faceWidth * 4;
        int outputHeight = outputWidth / 2;
        BufferedImage output = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_RGB);

        // 3. 执行立方体到球投影
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (int y = 0; y < outputHeight; y++) {
            final int yy = y;
            executor.submit(() -> {
                // Latitude runs from +π/2 at the top row to −π/2 at the bottom, sampled at pixel
                // centres. With outputHeight 2000, row 0 gives π/2 − 0.5/2000·π ≈ 1.5700.
                double lat = Math.PI / 2 - ((yy + 0.5) / outputHeight) * Math.PI;

                for (int x = 0; x < outputWidth; x++) {
                    // Longitude runs from −π at the left edge to +π at the right edge, again at
                    // pixel centres.
                    double lon = ((x + 0.5) / outputWidth) * 2 * Math.PI - Math.PI;

                    // Unit direction vector with y pointing up; the horizontal plane is x–z.
                    double vx = Math.cos(lat) * Math.cos(lon);
                    double vy = Math.sin(lat);
                    double vz = Math.cos(lat) * Math.sin(lon);

                    double ax = Math.abs(vx), ay = Math.abs(vy), az = Math.abs(vz);

                    BufferedImage face;
                    double u, v;

                    // The axis with the largest absolute component picks the face; ties go to x,
                    // then y. Dividing by that component puts u and v in [−1, 1].
                    if (ax >= ay && ax >= az) {
                        if (vx > 0) {
                            face = faces.get("px");
                            u = -vz / ax;
                            v = -vy / ax;
                        } else {
                            face = faces.get("nx");
                            u = vz / ax;
                            v = -vy / ax;
                        }
                    } else if (ay >= ax && ay >= az) {
                        if (vy > 0) {
                            face = faces.get("py");
                            u = vx / ay;
                            v = vz / ay;
                        } else {
                            face = faces.get("ny");
                            u = vx / ay;
                            v = -vz / ay;
                        }
                    } else {
                        if (vz > 0) {
                            face = faces.get("pz");
                            u = vx / az;
                            v = -vy / az;
                        } else {
                            face = faces.get("nz");
                            u = -vx / az;
                            v = -vy / az;
                        }
                    }

                    int fw = face.getWidth();
                    int fh = face.getHeight();

                    // 映射坐标
                    double fx = ((u + 1.0) / 2.0) * (fw - 1);
                    double fy = ((v + 1.0) / 2.0) * (fh - 1);

                    int rgb = bicubicSample(face, fx, fy);
                    // Columns are written mirrored, so output column x holds the sample for
                    // longitude column outputWidth − 1 − x.
                    output.setRGB(outputWidth - 1 - x, yy, rgb);
                }
            });
        }

        // shutdown accepts no new tasks; the wait below lets queued rows finish for up to one
        // hour.
        executor.shutdown();
        try {
            // On timeout, running rows are cancelled and an IOException is thrown, so nothing is
            // saved.
            if (!executor.awaitTermination(1, TimeUnit.HOURS)) {
                executor.shutdownNow();
                throw new IOException("立方体转全景超时：" + viewName);
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("立方体转全景被中断：" + viewName, e);
        }

        // 4. 输出文件（JPEG 高质量）
        Path panoPics = Paths.get(String.valueOf(viewFolderPath.getParent()), "2_1全景图");
        // Creates the output folder if it is absent; a failure here surfaces only when the save
        // below fails.
        if (!panoPics.toFile().exists()) {
            panoPics.toFile().mkdirs();
        }
        String jpgName = viewName + ".jpg";
        Path sphereName = generateUniqueFileName(panoPics, jpgName);
        // Quality 1.0 is the least-lossy JPEG setting.
        saveJpegWithQuality(output, sphereName.toFile(), 1.0f);
        log.info("高质量合成完成: " + sphereName);
    }

    // ---- 双三次插值采样 ----
    private static int bicubicSample(BufferedImage img, double x, double y) {
        // Samples the 4×4 neighbourhood from floor − 1 to floor + 2 on each axis, clamped to the
        // image edges. At fx = 499.5 the x weights are −0.0625, 0.5625, 0.5625 and −0.0625, which
        // sum to 1.
        int xInt = (int) Math.floor(x);
        int yInt = (int) Math.floor(y);

        double r = 0, g = 0, b = 0;

        for (int m = -1; m <= 2; m++) {
            // cubicWeight takes the absolute value, so the sign of the distance between tap and
            // sample point does not matter.
            double cm = cubicWeight(m - (y - yInt));
            int ym = clamp(yInt + m, 0, img.getHeight() - 1);

            for (int n = -1; n <= 2; n++) {
                double cn = cubicWeight(n - (x - xInt));
                int xn = clamp(xInt + n, 0, img.getWidth() - 1);

                // Only the red, green and blue bytes are used; alpha is dropped.
                int rgb = img.getRGB(xn, ym);
                int rr = (rgb >> 16) & 0xFF;
                int gg = (rgb >> 8) & 0xFF;
                int bb = rgb & 0xFF;

                double w = cm * cn;
                r += rr * w;
                g += gg * w;
                b += bb * w;
            }
        }

        // The kernel's negative lobes can push a sum below 0 or above 255 near sharp edges, hence
        // the clamp.
        int ir = clamp((int) Math.round(r), 0, 255);
        int ig = clamp((int) Math.round(g), 0, 255);
        int ib = clamp((int) Math.round(b), 0, 255);

        return (ir << 16) | (ig << 8) | ib;
    }

    // ---- 双三次插值核函数 ----
    private static double cubicWeight(double x) {
        // Cubic convolution kernel with a = −0.5. It gives w(0) = 1, w(1) = 0 and zero for
        // distances of 2 or more, so each axis blends four taps.
        x = Math.abs(x);
        double coef = -0.5; // Catmull-Rom
        if (x <= 1) {
            return (coef + 2) * Math.pow(x, 3) - (coef + 3) * Math.pow(x, 2) + 1;
        } else if (x < 2) {
            return coef * Math.pow(x, 3) - 5 * coef * Math.pow(x, 2) + 8 * coef * x - 4 * coef;
        }
        return 0;
    }

    private static int clamp(int val, int min, int max) {
        // Expects min ≤ max; it returns min for smaller values and max for larger ones.
        return val < min ? min : val > max ? max : val;
    }

    // ---- 保存高质量 JPEG ----
    private static void saveJpegWithQuality(BufferedImage img, File file, float quality) throws IOException {
        // Uses the first registered JPEG writer; none at all raises IllegalStateException.
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) throw new IllegalStateException("找不到JPEG写入器");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();

        // Quality is applied only when the writer supports explicit compression; otherwise its
        // defaults are used.
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
        }

        try (ImageOutputStream ios = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // The writer is disposed even when the write fails, after the stream has been closed.
            writer.dispose();
        }
    }

    /**
     * IOExceptions, including a missing tool, leave as UncheckedIOException. On success the output
     * is normalised to 2:1 and same-size duplicates for this view are pruned.
     */
    public static void cubeToSphere(Path viewFolderPath, String viewName) {
        try {
            // 获取文件夹下所有图片文件
            List<Path> imagePaths = new ArrayList<>();
            try (Stream<Path> paths = Files.list(viewFolderPath)) {
                // The suffix test is case-sensitive and Files.list order is unspecified. Every
                // matching file is passed to the tool, with no check on how many there are.
                paths.filter(Files::isRegularFile)
                        .filter(path -> {
                            String fileName = path.toString();
                            return fileName.endsWith(".png") ||
                                    fileName.endsWith(".jpeg") ||
                                    fileName.endsWith(".jpg") ||
                                    fileName.endsWith(".gif") ||
                                    fileName.endsWith(".bmp");
                        })
                        .forEach(imagePaths::add);
            }

            List<String> command = new ArrayList<>();
            // A null executable stops the method before any output folder is created.
            String executable = KrpanoRuntime.executable();
            if (executable == null) {
                throw new IOException("未找到 krpanotools，请配置 vr.krpanotools 或 PATH");
            }
            command.add(executable);
            command.add("cubetosphere");

            // 添加每个图片的路径到命令中
            for (Path imagePath : imagePaths) {
                command.add(imagePath.toString());
            }

            Path panoPics = Paths.get(String.valueOf(viewFolderPath.getParent()), "2_1全景图");
            createDirectories(panoPics);
            String jpgName = viewName + ".jpg";
            Path sphereName = generateUniqueFileName(panoPics, jpgName);
            log.info("正在合成2_1 " + sphereName);
            // 添加krpano的输出参数
            String outputPath = "-o=" + sphereName.toString();
            command.add(outputPath);
            KrpanoRuntime.highestQuality(command);
            // The supplier reports the current thread's interrupt flag, letting the run observe
            // cancellation of this thread.
            KrpanoRuntime.run(command, () -> Thread.currentThread().isInterrupted());
            // The tool's output file is checked directly, so a run that exits without writing
            // still fails here.
            if (!Files.isRegularFile(sphereName)) {
                throw new IOException("krpanotools 未生成输出：" + sphereName);
            }
            log.info("2_1合并完成 {}", viewName);
            checkRatio(sphereName.toString());
            // Prunes the output folder, not the view folder, since earlier runs may have left
            // same-size copies under (2), (3) names.
            keepOnlyOne(panoPics, viewName);
        } catch (IOException e) {
            throw new UncheckedIOException("全景合成失败：" + viewName, e);
        }
    }

    /**
     * Among files whose names contain viewName, keeps the earliest-created file of each byte size
     * and deletes the others. Files of different sizes all survive. The match is by substring, so
     * "view1" also selects "view10.jpg".
     */
    public static void keepOnlyOne(Path viewFolderPath, String viewName) {
        log.info("viewName " + viewName);
        log.info("viewFolderPath " + viewFolderPath);
        // The list is already oldest first, so the first file seen for a size is normally kept;
        // isEarlier uses a strict comparison, so equal times keep that first file.
        List<Path> files = getSortedFilesByCreationTime(viewFolderPath, viewName);
        Map<Long, Path> earliestFileBySize = new HashMap<>();

        for (Path file : files) {
            try {
                long fileSize = Files.size(file);
                if (!earliestFileBySize.containsKey(fileSize) ||
                        isEarlier(file, earliestFileBySize.get(fileSize))) {
                    earliestFileBySize.put(fileSize, file);
                }
            } catch (IOException e) {
                System.err.println("获取文件大小时出错: " + file.getFileName());
                e.printStackTrace();
            }
        }

        // The second pass reads sizes again and deletes every file that is not the kept one for
        // its size.
        for (Path file : files) {
            try {
                long fileSize = Files.size(file);
                if (!file.equals(earliestFileBySize.get(fileSize))) {
                    Files.delete(file);
                    log.info("已删除文件: " + file.getFileName());
                }
            } catch (IOException e) {
                System.err.println("删除文件时出错: " + file.getFileName());
                e.printStackTrace();
            }
        }
    }

    private static List<Path> getSortedFilesByCreationTime(Path folderPath, String viewName) {
        // Files whose attributes cannot be read are dropped from the list. A listing failure
        // returns an empty list, so keepOnlyOne deletes nothing.
        try (Stream<Path> paths = Files.list(folderPath)) {
            return paths.filter(Files::isRegularFile)
                    .filter((path -> path.getFileName().toString().contains(viewName)))
                    .map(path -> {
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            return new AbstractMap.SimpleEntry<>(path, attrs.creationTime().toInstant());
                        } catch (IOException e) {
                            System.err.println("获取文件属性时出错: " + path.getFileName());
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .sorted(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            System.err.println("遍历文件夹时出错");
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * On an attribute error this returns false, so keepOnlyOne keeps the file it had already
     * chosen.
     */
    private static boolean isEarlier(Path file1, Path file2) {
        try {
            BasicFileAttributes attrs1 = Files.readAttributes(file1, BasicFileAttributes.class);
            BasicFileAttributes attrs2 = Files.readAttributes(file2, BasicFileAttributes.class);
            return attrs1.creationTime().toInstant().isBefore(attrs2.creationTime().toInstant());
        } catch (IOException e) {
            System.err.println("获取文件属性时出错");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * If view.jpg and view（2）.jpg exist, this returns view（3）.jpg, using full-width brackets. When
     * the plain name is taken, fileName must contain a '.', or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static Path generateUniqueFileName(Path directory, String fileName) {
        Path filePath = directory.resolve(fileName);
        int counter = 2;
        while (Files.exists(filePath)) {
            String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
            String extension = fileName.substring(fileName.lastIndexOf('.'));
            String newFileName = baseName + "（" + counter + "）" + extension;
            filePath = directory.resolve(newFileName);
            counter++;
        }
        return filePath;
    }

    /**
     * Returns null when ImageIO cannot decode the file or an IOException occurs. The JPEG lands
     * beside the input with the same base name, so a ".jpg" input is overwritten.
     */
    public static String convertToJpeg(File pngFile) {
        BufferedImage image = null;
        String output = null;
        try {
            image = ImageIO.read(pngFile);
            if (image == null) {
                return null;
            }

            // Painting onto a white RGB canvas first turns transparent pixels white instead of
            // black in the JPEG.
            BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = rgbImage.createGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, rgbImage.getWidth(), rgbImage.getHeight());
            g2d.drawImage(image, 0, 0, null);
            g2d.dispose();

            // 构造输出文件路径
            String fileName = pngFile.getName();
            // A name without a dot makes substring throw StringIndexOutOfBoundsException, which is
            // not caught here.
            int dotIndex = fileName.lastIndexOf('.');
            String baseFileName = fileName.substring(0, dotIndex);
            File parentDir = pngFile.getParentFile();
            String outputFileName = baseFileName + ".jpg";
            File outputFile = new File(parentDir, outputFileName);
            output = outputFile.toString();
            // 写入JPEG文件
            ImageIO.write(rgbImage, "JPG", outputFile);
            return output;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void buildPhoto(String pngPath, double latitude, double longitude) throws IOException, ImageReadException, ImageWriteException {
        File pngFile = new File(pngPath);
        ImageMetadata imageMetadata = Imaging.getMetadata(pngFile);
        File jpegFile = null;
        if (!(imageMetadata instanceof JpegImageMetadata)) {
            String jpegPath = convertToJpeg(pngFile);
            if (jpegPath == null) {
                throw new IOException("无法转换为JPEG: " + pngPath);
            }
            jpegFile = new File(jpegPath);
        } else {
            jpegFile = pngFile;
        }
        // Metadata is read again because jpegFile may now be the converted file.
        imageMetadata = Imaging.getMetadata(jpegFile);

        // A null result casts to null, which the next line handles by starting a new
        // TiffOutputSet.
        JpegImageMetadata metadata = (JpegImageMetadata) imageMetadata;

        TiffImageMetadata exif = metadata == null ? null : metadata.getExif();
        TiffOutputSet out = exif == null ? new TiffOutputSet() : exif.getOutputSet();

        // The library's method takes longitude before latitude, hence the swapped argument order.
        out.setGPSInDegrees(longitude, latitude);

        //创建一个新的文件名
        File modifiedJpegFile = new File(jpegFile.getParent(), "@_" + jpegFile.getName());

        //写入新文件
        try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(modifiedJpegFile))) {
            // The lossless rewrite copies the image data unchanged and replaces only the EXIF
            // block.
            new ExifRewriter().updateExifMetadataLossless(jpegFile, bos, out);
        }

        // 打印修改后的JPEG文件路径
        log.info("修改后的JPEG文件路径: " + modifiedJpegFile.getAbsolutePath());
    }



    public static Path createDirectoriesWithSuffix(Path baseFolderPath) {
        return createDirectoriesWithSuffix(baseFolderPath.toString());
    }

    /**
     * Tries base, then "base (2)", "base (3)" and so on, using ASCII brackets with a space, unlike
     * generateUniqueFileName. The mkdirs result is not checked, and the absolute path is returned.
     */
    public static Path createDirectoriesWithSuffix(String baseFolderPath) {
        File folder = new File(baseFolderPath);
        int suffix = 2;
        while (folder.exists()) {
            folder = new File(baseFolderPath + " (" + suffix + ")");
            suffix++;
        }
        folder.mkdirs();
        return Paths.get(folder.getAbsolutePath());
    }

    /**
     * An existing regular file at path also passes silently, since only existence is tested.
     */
    public static void createDirectories(Path path) throws IOException {
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
    }

    /**
     * The text after the last dot is used as the ImageIO format name. A missing file is only
     * logged.
     */
    public static void checkRatio(String sphereName) throws IOException {
        int dotIndex = sphereName.lastIndexOf(".");
        String type = sphereName.substring(dotIndex + 1);
        File imageFile = new File(sphereName);
        if (!imageFile.isFile()) {
            log.error("{} 全景图不存在", sphereName);
            return;
        }
        BufferedImage image = ImageIO.read(imageFile);
        int width = image.getWidth();
        int height = image.getHeight();
        // 检查是否已经是2:1比例
        if (width != 2 * height) {
            log.info("调整为2：1比例");

            // 创建新的图像，宽度为高度的2倍
            int newWidth = 2 * height;
            // An image whose getType() is TYPE_CUSTOM (0) makes this constructor throw
            // IllegalArgumentException.
            BufferedImage resizedImage = new BufferedImage(newWidth, height, image.getType());
            Graphics2D g2d = resizedImage.createGraphics();

            // 绘制原图像到新的图像上
            g2d.drawImage(image, 0, 0, newWidth, height, null);
            g2d.dispose();

            // 保存调整后的图像
            try {
                // JPEGs are saved through CubeComposer.writeJpeg with the current thread's
                // interrupt check; other formats go to ImageIO. In both cases the original file is
                // overwritten.
                if (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")) {
                    // JPEG高质量保存，避免后续转换再次有损
                    CubeComposer.writeJpeg(resizedImage, imageFile.toPath(),
                        () -> Thread.currentThread().isInterrupted());
                } else {
                    ImageIO.write(resizedImage, type, imageFile);
                }
            } finally {
                resizedImage.flush();
            }
        }
        image.flush();
    }

    // ==================== 第1步：检测哪些层级内容为字符串 ====================


    public static boolean beString(int level, String baseUrl, String viewName) {
        // True only when the numeric probe returns exactly 0. For the host pattern whose rows
        // start at 0, a first-probe failure gives −1, so this returns false.
        log.info("==========检测是否为字符串拼接");
        int maxSide = getIntMaxSide(level, baseUrl, viewName);
        return maxSide == 0;
    }

    // ==================== 第2步：遍历层级，探测最大边长 ====================

    /**
     * 探测指定层级下某个视角的最大边长，先按int格式，失败再按字符串格式
     * @param level 要测试的层级
     * @param baseUrl 基础URL
     * @param viewName 要测试的视角
     * @return 最大边长，为0表示该视角未找到有效规律
     */
    public static int getMaxSide(int level, String baseUrl, String viewName) {
        // Falls back to zero-padded row names only when the plain-number probe finds nothing.
        int maxSide = getIntMaxSide(level, baseUrl, viewName);
        if (maxSide == 0) {
           maxSide = getStringMaxSide(level, baseUrl, viewName);
        }
        return maxSide;
    }

    public static int getIntMaxSide(int level, String baseUrl, String viewName) {
        int row = 0;
        // One host pattern numbers rows from 0, the rest from 1, so a failure on the first probe
        // returns −1 or 0 respectively.
        if (baseUrl.contains(".360gigapixels.")) {
            row = 0;
        } else {
            row = 1;
        }
        while (true) {
            try {
                // Pauses 100 ms between probes; an interrupt here becomes a RuntimeException.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            String testUrl = "";
            // The first matching substring picks the URL pattern, so branch order matters when
            // several could match. Only the row varies, and the column is fixed at 1.
            if (baseUrl.contains(".justeasy.") || baseUrl.contains(".douhuiai.")) {
                testUrl = baseUrl + "r/l" + level + "_r_" + row + "_1.jpg";
            } else if (baseUrl.contains(".3d66.")) {
                testUrl = baseUrl + "l" + level + "_r_" + row + "_1.jpg";
            } else if (baseUrl.contains(".bitautoimg.")) {
                testUrl = baseUrl + "r/l" + level + "/" + row + "/w0_yichecar_l" + level + "_r_" + row + "_1.jpg";
            } else if (baseUrl.contains(".upvr.")) {
                testUrl = baseUrl + "r/n" + level + "/" + row + "/r_" + row + "_1.jpg";
            } else if (baseUrl.contains(".360gigapixels.")) {
                testUrl = baseUrl + "right/tile/512/" + level + "/" + row + "/0.jpg";
            } else if (baseUrl.contains(".kuleiman.")) {
                testUrl = baseUrl + "f/k" + level + "/" + row + "/k" + level + "_f_" + row + "_1.jpg";
            } else if (baseUrl.contains("//360gigapixels.")) {
                testUrl = baseUrl.replace("https", "http") + "mres_r/l" + level + "/" + row + "/l" + level + "_r_" + row + "_1.jpg";
            } else if (baseUrl.contains(".meravigliedivenezia.")) {
                testUrl = baseUrl + "r/l" + level + "/" + row + "/l" + level + "_r_" + row + "_1.jpg";
            } else {
                testUrl = baseUrl + "r/l" + level + "/" + row + "/l" + level + "_r_" + row + "_1.jpg";
            }
            // Each row is one request, so the loop stops at the first row that fails. If rows 1–8
            // answer and row 9 gets a 404, it returns 8.
            log.info(viewName + ",获取int最大边长：" + row + " 测试url：" + testUrl);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(testUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(500);
                connection.setReadTimeout(2000);
                // For these hosts the request goes through the static SOCKS proxy instead, with a
                // longer connect timeout and an extra 500 ms pause.
                if (baseUrl.contains(".360gigapixels.") ||
                        baseUrl.contains("//360gigapixels.")) {
                    // This replaces the connection set up above, so its method and timeouts are
                    // set again.
                    connection = (HttpURLConnection) url.openConnection(MyUtils.proxy);
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    Thread.sleep(500);
                }
                // Some hosts are probed with GET so that a body comes back for the html check
                // below.
                if (baseUrl.contains(".cdstm.")) {
                    connection.setRequestMethod("GET");
                }
                // These hosts get a fixed referer header matching the host pattern.
                if (baseUrl.contains(".720xr.")) {
                    connection.setRequestProperty("referer", "https://www.720xr.vip/");
                }
                if (baseUrl.contains(".justeasy.")) {
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("referer", "https://vr.justeasy.cn/");
                }
                if (baseUrl.contains(".720static.")) {
                    connection.setRequestProperty("referer", "https://www.720yun.com/vr/");
                }
                if (baseUrl.contains(".jt720.")) {
                    connection.setRequestProperty("referer", "https://www.jt720.cn/");
                }
                if (baseUrl.contains(".kuleiman.")) {
                    connection.setRequestProperty("referer", "https://www.kuleiman.com/");
                }
                if (baseUrl.contains(".upvr.")) {
                    connection.setRequestProperty("referer", "https://www.upvr.net/");
                }
                // Any status other than 200, redirects and other 2xx included, ends the probe at
                // the previous row.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    log.info("无法访问！responseCode:" + responseCode);
                    log.info(viewName + "视角{},最大int边长： {} ", "r", row - 1);
                    return row - 1;
                }
                // 读取内容
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                String body = response.toString();
                // A 200 page whose text contains "html" counts as a missing tile.
                if (body.contains("html")) {
                    return row - 1;
                }
            }
            catch (IOException | InterruptedException e) {
                // Connection errors, timeouts and an interrupt during the proxy pause all end the
                // probe at the previous row.
                log.info("连接超时 {}，最大int边长：" + (row - 1) + " " + e.getMessage(),viewName);
                log.info("testUrl:" + testUrl);
                return row - 1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            row++;
        }
    }

    /**
     * Same stepping as getIntMaxSide, but rows are zero-padded by STRING_2OR3 and the column is
     * "01". Rows start at 1, so a failure on "01" returns 0.
     */
    public static int getStringMaxSide(int level, String baseUrl, String viewName) {
        int rowInt = 1;
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Row 1 becomes "01" and row 12 stays "12"; numbers of three or more digits are
            // printed in full.
            String rowString = String.format(STRING_2OR3, rowInt);
            String testUrl = "";
            if (baseUrl.contains(".bitautoimg.")) {
                testUrl = baseUrl + "r/l" + level + "/" + rowString + "/w0_yichecar_l" + level + "_r_" + rowString + "_01.jpg";
            } else {
                testUrl = baseUrl + "r/l" + level + "/" + rowString + "/l" + level + "_r_" + rowString + "_01.jpg";
            }
            log.info(viewName+" 测试String边长：" + rowString + " 测试url：" + testUrl);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(testUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(500);
                // Both timeouts are 500 ms here, shorter than the read timeout in getIntMaxSide.
                connection.setReadTimeout(500);
                if (baseUrl.contains(".upvr.")) {
                    connection.setRequestProperty("referer", "https://www.upvr.net/");
                }
                if (baseUrl.contains(".lzmuseum.")) {
                    connection.setRequestMethod("GET");
                }
                if (baseUrl.contains(".720static.")) {
                    connection.setRequestProperty("referer", "https://www.720yun.com/vr/");
                }
                if (baseUrl.contains(".jt720.")) {
                    connection.setRequestProperty("referer", "https://www.jt720.cn/");
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    return rowInt - 1;
                }
                // 读取内容
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                String body = response.toString();//得到正文内容
                if (body.contains("html")) {
                    return rowInt - 1;
                }

            } catch (IOException e) {
                // Any I/O failure, including a timeout, ends the probe at the previous row.
                return rowInt - 1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            rowInt++;
        }
    }



    /**
     * 探测klm格式的最大边长（int类型）
     */
    public static int getKlmIntMaxSide(String baseUrl)
    {
        // Rows start at 1, so the result is 0 when the first tile fails. Only the status code is
        // checked, with no body test.
        int row = 1;
        while (true) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Row 3 gives baseUrl + "r/klm_3klm3.jpg"; the row number appears twice in the name.
            String testUrl = baseUrl+"r/klm_"+row+"klm"+row+".jpg";
            HttpURLConnection connection = null;
            try {
                URL url = new URL(testUrl);
                connection = (HttpURLConnection) url.openConnection();
                // 设置请求方法为HEAD
                connection.setRequestMethod("HEAD");
                // 设置超时时间
                connection.setConnectTimeout(500);
                connection.setReadTimeout(1000);
                // 获取响应码
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    return row - 1;
                }
            }catch (IOException e) {
                return row - 1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            row++;
        }
    }

    /**
     * Wraps the URL in a SceneItem so the probe below can build level URLs from it.
     */
    public static int checkIntLevel(String testUrl) {
        SceneItem sceneItem = new SceneItem();
        sceneItem.setUrl(testUrl);
        return checkIntLevel(sceneItem);
    }
    /**
     * 测试横向层级（int类型）
     */
    private static int checkIntLevel(SceneItem sceneItem) {
        // Probes levels 1 to maxLevel − 1 and returns the last one that answers 200. If every
        // level up to 9 answers, it returns 0, the same as when level 1 fails.
        int level = 1;
        while (true) {
            try {
                if (level >= maxLevel) {
                    return 0;
                }
                // 创建HTTP请求以检查链接是否有效
                String testUrl = createIntUrl(sceneItem.getCdn(),sceneItem.getUrl(), level);
                // The request uses the connection's default GET method; the response code triggers
                // the connection.
                HttpURLConnection connection = openUrlConnection(testUrl);
                connection.setConnectTimeout(500);
                connection.setReadTimeout(3000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // 如果找到不存在的/fail链接（状态码 != 200），返回上一个有效等级
                if (responseCode != 200) {
                    return level - 1;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                // Any exception, including a malformed URL, ends the probe at the previous level.
                return level - 1;
            }
            level++;
        }
    }

    /**
     * The first matching substring wins. The last two branches append basePath right after a host
     * built from cdn, so basePath must begin with "/". With cdn 3 and level 2 the host is
     * ssl-panoimg3 and the path ends "f/l2/1/l2_f_1_1.jpg".
     */
    public static String createIntUrl(int cdn,String basePath, int level) {
        if (basePath.contains(".he29.")) {
            return basePath + "l" + level + "/1/l" + level + "_f_1_1.jpg";
        } else if (basePath.contains(".quanjing.")) {
            return basePath + "/f/l" + level + "/1/l" + level + "_f_1_1.jpg";
        } else if (basePath.contains("matrix")) {
            return "https://ssl-panoimg" + cdn + ".720static.com" + basePath + "l" + level + "/1/l" + level + "_f_1_1.jpg";
        } else if (basePath.contains("roma")) {
            // Drops "preview.jpg" so the tile path is built from the folder of the preview image.
            return basePath.replace("preview.jpg", "") + "f/l" + level + "/1/l" + level + "_f_1_1.jpg";
        } else {
            return "https://ssl-panoimg" + cdn + ".720static.com" + basePath + "f/l" + level + "/1/l" + level + "_f_1_1.jpg";
        }
    }

    public static HttpURLConnection openUrlConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        // No timeouts or method are set here; callers configure them before the first request.
        return (HttpURLConnection) url.openConnection();
    }

    public static String fetchUrlContent(String urlString) throws IOException {
        URL url = new URL(urlString);
        // No timeouts are set, so HttpURLConnection defaults of zero mean connect and read can
        // wait indefinitely.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        // Lines are joined without separators and decoded as UTF-8. A
        // non-2xx status makes getInputStream throw IOException.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * Sends data as a form body and returns the response text with line breaks removed. Any status
     * other than exactly 200, even another 2xx, raises IOException.
     */
    public static String fetchUrlContentByPost(String urlString, String data) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");  // 设置请求方法为POST
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  // 设置请求头
        connection.setDoOutput(true);  // 设置连接支持发送请求体
        try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
            // 写入POST请求体
            wr.writeBytes(data);
            wr.flush();
        }
        StringBuilder response = new StringBuilder();
        int status = connection.getResponseCode();
        if (status == 200) {  // 如果请求成功
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response.toString();
    }

    /**
     * Returns the raw status code; error statuses such as 404 come back as numbers rather than
     * exceptions.
     */
    public static int fetchUrlCode(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        if (urlString.contains(".720static.")) {
            connection.setRequestProperty("referer", "https://www.720yun.com/vr/");
        }
        connection.connect();
        try {
            int responseCode = connection.getResponseCode();
            return responseCode;
        } finally {
            // Disconnects whether reading the status succeeds or throws.
            connection.disconnect();
        }
    }

    public static String checkName(String path) {
        if (null == path) {
            return null;
        }
        // replace removes every occurrence of each prefix, not only a leading one.
        String replace = path.replace("场景选择_", "").replace("默认二级分组_", "");
        String illegalCharsRegex = "[<>:\"/\\\\|?*]";
        // Strips the characters < > : " / \ | ? * that Windows forbids in file names. "场景选择_大厅:1"
        // becomes "大厅1". Null input returns null.
        return replace.replaceAll(illegalCharsRegex, "");
    }


    /**
     * Zero-pads to at least two digits for getStringMaxSide row names.
     */
    private static final String STRING_2OR3 = "%02d";
    /**
     * SOCKS proxy on the local machine, used only by getIntMaxSide for the host patterns that
     * route through it.
     */
    static Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 7897));
    /**
     * Upper bound for checkIntLevel; reaching it returns 0. The field is not final, so code in
     * this package can change it.
     */
    static int maxLevel = 10;
}
