/*
 * Downloads a six-face cube panorama tile by tile from one sample URL, stitches each face into a
 * PNG and then passes the project folder to MyUtils.cubeToSphere. downloadImage derives the level
 * and the URL prefix. For the faces r, l, u, d, b, f in turn, it queues one download per row and
 * column on a shared 12-thread pool and blocks until that face's merge has run. Tile URLs use
 * two-digit zero-padded row and column numbers, while saved files use plain numbers,
 * {viewName}_{face}_{row}_{col}.jpg, which mergeNewPicture parses. A face whose download or merge
 * fails ends the whole call with an exception.
 */
package com.example.downloadvr.vrPlatforms.qichezhijia;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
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

@Slf4j
@Service
public class YicheService {
    /**
     * Pads to at least two digits: 2 becomes 02, while 12 and 123 stay as they are.
     */
    private static final String TWO_DIGIT_FORMAT = "%02d";
    /**
     * One 12-thread pool per service instance, shared by the downloads and the merges.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    // 下载图片的主方法
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        //获取图片地址
        String oldUrl = downloadRequest.getUrl();
        // viewName names the project subfolder and also prefixes every saved tile file.
        String viewName = downloadRequest.getViewName();
        // 获取垓片等级
        int i1 = oldUrl.lastIndexOf("/l");
        // The last "/l" is the level directory, since the file name itself holds "_l", not "/l";
        // only the one character after it is read, so a two-digit level keeps just its first
        // digit.
        int level = Integer.parseInt(oldUrl.substring(i1 + 2, i1 + 3));
        log.info("瓦片图层级" + level);
        //获取URL路径
        String baseUrl = extractUrl(oldUrl);
        // 2. 存储所有的CompletableFuture
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        Path projectFolderPath = createProjectFolder(downloadRequest);
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);

        // Each face letter is used as the subfolder name, as the URL segment and in the saved file
        // names; the latch is sized from this array.
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 使用 CountDownLatch 等待所有线程完成
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            // 构建本地目录和遍历生成的图片地址
            Path views = projectFolderPath.resolve(String.valueOf(c));
            createDirectories(views);
            // The catch below logs and rethrows, so the first failing face ends downloadImage; the
            // finally still counts down, but later faces and cubeToSphere are not reached.
            try {
                int startLevel = 1;
                // Both loops run 1..maxSide, so each face is requested as a square grid.
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        // Example: level 3, face 'r', row 2, column 5 gives baseUrl + r/l3/02/
                        // followed by the fixed file prefix and l3_r_02_05.jpg.
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        // futures is never cleared, so each later face's allOf also covers
                        // earlier, already finished downloads.
                        futures.add(downloadImageAsync(newUrl, views, viewName, c, i, j));
                    }
                }

                // 合并图片并在线程池中异步执行
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            // Chained with thenRunAsync, so the merge runs only when every queued
                            // download completed normally; otherwise get() throws
                            // ExecutionException.
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                                // Rethrown as CompletionException so that mergeFuture fails and
                                // get() throws ExecutionException with the IOException as its
                                // cause.
                                throw new CompletionException(e);
                            }
                        }, executor);
                // 等待合并完成
                mergeFuture.get();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Precise rethrow: only checked exceptions thrown in the try body can arrive here,
                // and the method signature declares them.
                throw e;
            } finally {
                // 无论如何都减少计数，以确保 latch.await() 不会一直阻塞
                latch.countDown();
            }
        }
        // 等待所有下载和合并任务完成
        try {
            // Each face counted down once in its finally block on this thread, so the latch is at
            // zero by here.
            latch.await();
            //处理图片
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Failures from waiting or from cubeToSphere are rethrown as IOException, with the
            // cause kept.
            throw new IOException(e.getMessage(), e);
        }
    }
    //截取URL共通部分
    private String extractUrl(String oldUrl) {
        // Walks back to the fourth '/' from the end and keeps up to and including it:
        // base/r/l3/02/file.jpg gives base/. With fewer than four slashes, the URL is returned
        // whole.
        int count = 0;
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/' && ++count == 4) {
                position = i;
                break;
            }
        }
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    //拼接URL地址
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String formattedI = String.format(TWO_DIGIT_FORMAT, i);
        String formattedJ = String.format(TWO_DIGIT_FORMAT, j);
        String base = baseUrl + c + "/l" + level + "/";
        // Example: i=2, j=5 give the directory 02 and a file name ending _02_05.jpg.
        return base + formattedI + "/w0_yichecar_l" + level + "_" + c + "_" + formattedI + "_" + formattedJ + ".jpg";
    }
    //下载图片
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // Checked exceptions become CompletionException, so the future completes exceptionally and
        // allOf sees it.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    //获取文件流将其写入本地
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A non-200 reply writes no file and throws nothing, so the merge later runs with that
            // cell empty.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", connection.getResponseCode(), newUrl);
                connection.disconnect();
                return;
            }
            // 准备文件路径
            Path viewsFolder = views.normalize();
            // The saved name uses unpadded numbers, e.g. view_r_2_5.jpg, even though the URL used
            // 02 and 05.
            Path minFilePath = viewsFolder.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg").normalize();
            // A picName with separators or '..' would normalize outside the face folder, e.g. ../x
            // lands in the parent; the parent check rejects that before writing.
            if (!viewsFolder.equals(minFilePath.getParent())) {
                throw new IOException("Invalid file name: " + minFilePath);
            }
            // 使用 BufferedInputStream 来提升读取效率
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                // Copies in 8192-byte chunks until read returns -1; try-with-resources closes both
                // streams.
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }

        } catch (IOException e) {
            // Rethrown so downloadImageAsync wraps it and the face's allOf fails.
            log.error("Error during download", e);
            throw e;
        }
    }
    //合并每一层级的图片
    private void mergeNewPicture(Path views) throws IOException {
        // listFiles gives null for a path that is not a readable directory, and requireNonNull
        // turns that into NullPointerException; sorting uses the row*100+column key.
        File folder = views.toFile();
        // 获取已排序的文件列表
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 读取所有图片
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        // An undecodable file gives null, like an IOException; nulls stay in tiles
                        // so indices keep matching files and keys, and the parallel stream
                        // preserves that order when collected.
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        // Any unreadable tile fails this face's merge and so the whole request; only a folder with
        // no readable .jpg returns quietly above.
        if (images.size() != files.size()) {
            throw new IOException("Failed to read some images in: " + views);
        }
        // Every tile is placed at a multiple of the first tile's size.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 计算图片的列数和行数
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The side is the largest row or column number among parsed keys, e.g. keys 101..404 give
        // 4; with no parsable name, it falls back to the integer square root of the image count.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        //创建图片
        BufferedImage combinedImage = new BufferedImage(
                width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        // Here images equals tiles, so the last image is the highest-key tile: with 512-px tiles,
        // a 300-px last tile and a side of 4, the width is 512*3+300 = 1836. Unfilled ARGB cells
        // stay transparent.
        Graphics2D g2d = combinedImage.createGraphics();
        // 从第一行第一列开始
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Zero-based row 1, col 2 looks up key 203; an absent tile leaves its cell empty.
                // Keys are unique only while column numbers are below 100.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                // 最后一列和最后一行的图片实际宽度和高度可能与标准的不同
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose(); // 完成绘制
        // 使用File类获取文件名
        String folderName = folder.getName();
        // 输出合并后的图片
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        // For .../{viewName}/r, the output is .../{viewName}/{viewName}_r.png, beside the face
        // folders.
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    //辅助方法，用于从文件名中提取排序所需的信息
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        // Only the last two parts count, so underscores in picName are harmless: view_a_r_2_5.jpg
        // gives 205.
        String[] parts = fileName.split("_");
        // 文件名格式为 l5_b_1_1.jpg，需要解析出最后两个部分作为索引
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 返回一个复合排序键
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                // Integer.MAX_VALUE is skipped by the side calculation and never matched by a grid
                // cell.
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 如果解析失败，将此文件放在排序结果的末尾
            }
        }
        return Integer.MAX_VALUE; // 如果文件名格式不正确，将此文件放在排序结果的末尾
    }
    //创建本地目录
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // Layout is {downloadPath}/{fixed subfolder}/{yyyyMMdd}{projectName}{fixed
        // suffix}/{viewName}, dated by the local clock.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path baseFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").normalize();
        Path projectFolderPath = baseFolder
                .resolve(currentDate + downloadRequest.getProjectName() + "（汽车之家）")
                .resolve(downloadRequest.getViewName())
                .normalize();
        // Names that normalize out of the base folder, or back onto it, are rejected before
        // anything is created.
        if (!projectFolderPath.startsWith(baseFolder) || projectFolderPath.equals(baseFolder)) {
            throw new IOException("Invalid project folder: " + projectFolderPath);
        }
        createDirectories(projectFolderPath);
        return projectFolderPath;
    }
    //判断目录是否存在
    private void createDirectories(Path path) throws IOException {
        if (!path.toFile().exists()) {
            // Also creates missing parent directories.
            Files.createDirectories(path);
        }
    }

}
