/*
 * Downloads one panorama view as tiled cube faces and stitches each face into a single PNG.
 * downloadImage first probes the sample URL for the highest tile level that answers HTTP 200.
 * Then, for each face in the order r, l, u, d, b, f, it queues one download per tile on the shared
 * 12-thread pool, waits for them, and merges that face's saved tiles on the same pool. Faces run
 * one after another, while the tiles within a face download in parallel. Each tile file carries
 * its row and column in its name, and the merge step parses them back to place the tile.
 */
package com.example.downloadvr.vrPlatforms.liuliuquanjing;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Slf4j
public class D663Service {

    //检测的最高层级
    static int maxLevel = 10;

    //自定义12线程的线程池
    // Daemon threads, so that a command-line run ends with its main: downloadImage waits for its own tasks.
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12, new ThreadFactoryBuilder().setDaemon(true).build());

    /**
     * Runs the whole pipeline for one request and returns after all six faces are merged and
     * cubeToSphere has run. It throws when a download, a merge or a wait fails.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {

        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // The level is 0 when no probed level answered 200, and tile URLs are then built with
        // level 0.
        int level = checkImageUrls(oldUrl);
        // The base URL keeps the trailing slash, so tile names can be appended directly.
        String baseUrl = extractUrl(oldUrl);

        Path projectFolderPath = createProjectFolder(downloadRequest);

        //查询当前层级的图片信息
        List<CompletableFuture<Void>> futures = new java.util.ArrayList<>();
        // maxSide is the tile count per row and per column, so each face requests maxSide ×
        // maxSide tiles.
        int maxSide = MyUtils.getIntMaxSide(level, baseUrl, viewName);

        //创建保存图片的文件夹分别为前后左右上下
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};

        //等待组
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {

            Path views = projectFolderPath.resolve(String.valueOf(c));
            MyUtils.createDirectories(views);
            try {
                for (int i = 1; i <= maxSide; i++) {
                    for (int j = 1; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // futures is never cleared, so it also holds the finished futures of earlier
                // faces. The merge runs only after every download has completed; if any download
                // failed, the merge is skipped and the failure surfaces at get().
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
                    try {
                        mergeNewPicture(views);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", views, e);
                        throw new CompletionException(e);
                    }
                }, executor);

                // Blocking here makes the faces run sequentially, so each face's folder is
                // complete before its merge reads it.
                mergeFuture.get();

            } catch (InterruptedException e) {
                // The interrupt flag is restored before rethrowing, so callers still see the
                // thread as interrupted.
                Thread.currentThread().interrupt();
                log.error("Interrupted while processing face: {}", c, e);
                throw e;
            } catch (Exception e) {
                log.error("Error processing face: {}", c, e);
                throw e;
            } finally {
                // Counting down in finally keeps the latch count tied to the faces that were
                // attempted, whether they succeeded or failed.
                latch.countDown();
            }
        }
        try {
            // 等待所有任务完成
            latch.await();
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // 重新设置中断状态
            log.error("Interrupted while waiting for tasks to complete", e);
        }
    }


    // 检测 URL 可用性及层级
    public static int checkImageUrls(String oldUrl) throws IOException {

        // The probe tries levels from maxLevel down to 1 and stops at the first one that answers
        // 200, so the highest available level wins.
        for (int level = maxLevel; level > 0; level--) {
            int slashIndex = oldUrl.lastIndexOf("/");
            // The level goes in place of the single character two positions after the last slash.
            // For example, with level 10, ".../l3_f_1_1.jpg" becomes ".../l10_f_1_1.jpg".
            String testUrl = oldUrl.substring(0, slashIndex + 2) + level + oldUrl.substring(slashIndex + 3);
            HttpURLConnection connection = openUrlConnection(testUrl);
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return level;
            }
        }
        return 0;
    }

    // 打开 URL 连接
    private static HttpURLConnection openUrlConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        return (HttpURLConnection) url.openConnection();
    }

    // 异步下载并保存图片
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // The runnable wraps checked exceptions in CompletionException, so the returned future
        // completes exceptionally instead of losing the error.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    // 提取基础 URL
    private String extractUrl(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        return oldUrl.substring(0, slashIndex + 1);
    }

    // 生成瓦片 URL
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // For example, level 3, face 'r', i = 2, j = 5 gives base + "l3_r_2_5.jpg".
        return baseUrl + "l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }


    // 下载并保存图片
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
        connection.setRequestMethod("GET");
        // A tile that does not answer 200 is skipped silently, with no file written and no error
        // raised. The merge later leaves its spot blank.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return;
        }
        // The file name is viewName_face_row_col.jpg, and extractFileIndices reads the row and
        // column back from its last two underscore parts.
        Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");

        try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
             FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

            byte[] dataBuffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
        } catch (IOException e) {
            log.error("Error during download for URL: {}", newUrl, e);
            throw e;
        } finally {
            connection.disconnect();
        }
    }


    // 合并新的图片
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();

        // 获取文件并排序
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 并行读取图片（与files按顺序一一对应，读取失败的位置为null）
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        // Returning null rather than dropping the element keeps tiles
                        // index-aligned with files and keys, because collecting a parallel stream
                        // into a list keeps its encounter order.
                        return null;
                    }
                })
                .collect(Collectors.toList());
        // The non-null images are used only for the reference tile size, the fallback row count
        // and the size of the last tile.
        List<BufferedImage> images = tiles.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        //图片的宽度,计算行数和总宽度
        int width = images.get(0).getWidth();
        //图片的高度,计算行数和总高度
        int height = images.get(0).getHeight();

        //按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid size is the largest row or column number among parsed keys. For example, key
        // 305 contributes max(3, 5) = 5. Unparsable names (MAX_VALUE) are ignored, and if none
        // parse the count falls back to sqrt of the readable image count.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE)
                .mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));

        //按行列数创建图片帆布,
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        // The canvas spans n−1 full tiles plus the last readable tile in sorted order, which is
        // normally the bottom-right tile and may be smaller. For example, with a 4×4 grid of
        // 512-pixel tiles whose last tile is 300 wide, the width is 512×3 + 300 = 1836.
        Graphics2D g2d = combinedImage.createGraphics();

        // 逐个绘制图片
        //每个for循环表示：行号
        for (int row = 0; row < imagesPerRow; row++) {
            //每个for循环表示：列号
            for (int col = 0; col < imagesPerRow; col++) {
                //按行列编号找到图片，缺少的瓦片留空
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                // An index of −1 means the tile was never saved, and a null entry means it could
                // not be read. Either way, the cell stays transparent.
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    // Positions assume every tile is width × height, taken from the first readable
                    // tile.
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose();

        //保存合成的图片
        String folderName = folder.getName();
        // The PNG is written next to the face folders, named after the parent folder and the face
        // letter.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    // 提取文件索引
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        // Parts are counted from the end, so underscores inside the view name do not matter. For
        // example, "my_hall_r_2_5.jpg" gives 2×100 + 5 = 205. Row and column must stay below 100
        // for the key to decode.
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // MAX_VALUE sorts unparsable files last and marks them as having no grid position.
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    // 创建项目文件夹
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The folder path is the download path, then a fixed folder, then a dated project folder,
        // then a per-view tile folder; the final path comes from
        // MyUtils.createDirectoriesWithSuffix.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（溜溜全景）", "瓦片_" + downloadRequest.getViewName());
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
