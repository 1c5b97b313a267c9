/*
 * Downloads the six cube faces of a tiled panorama, stitches each face into one PNG, and then
 * hands the project folder to MyUtils.cubeToSphere. downloadImage takes the zoom level and base
 * path from one sample tile URL and asks MyUtils for the tile count per side and whether tile
 * numbers are zero-padded. Then, for each face letter, it creates a folder, queues every tile
 * download on the shared 12-thread executor, and waits for that face's merge before moving on.
 * Faces are therefore processed one after another, while the tiles within a face download in
 * parallel. The merge places each tile by the row and column parsed from its file name and leaves
 * missing cells transparent.
 */
package com.example.downloadvr.vrPlatforms.baiduxirang;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/****************************************************
 * 下载步骤：
 * 1、获取用户输入的下载路径和项目名
 * 2、创建项目文件夹
 * 3、为6个方向各创建一个文件夹
 * 4、下载图片---使用12个线程的线程池,并保存到每个文件夹里并规范命名
 * 5、合并图片
 * 6、信息数据用log.info打到日志
 ***************************************************/
@Slf4j
@Service
public class BaiduVrService {

    // 创建线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    @Autowired
    MyUtils myUtils;
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // 第一步：提示瓦片图层级
        int level = getLevel(oldUrl);

        //第二步：获取关键连接部分
        String baseUrl = extractUrl(oldUrl);

        // 创建CompletableFuture列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // 第三步，获取瓦片的最大边数以及编号是否需要补零
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // maxSide is the inclusive bound for both row and column, so a face has maxSide² tiles (4
        // gives 16); beString chooses the zero-padded URL form.
        boolean beString = MyUtils.beString(level, baseUrl, viewName);



        // Each letter is used both as a URL path segment and as a subfolder name, and that folder
        // name becomes part of the face's merged PNG name.
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 使用CountDownLatch来等待所有方向处理完成
        CountDownLatch latch = new CountDownLatch(directions.length);

        // 下载图片并保存到每个文件夹里并规范命名
        for (char c : directions) {
            try {
                // Tiles for this face are saved into, and merged from, the subfolder named by the
                // letter.
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);
                // 瓦片图规律范围，从1开始，i代表上下，j代表左右,i、j都是越大越靠下
                // 从坐标1，1开始 i，j代表行坐标和列坐标
                int startLevel = 1;
                // Rows and columns both start at 1 and end at maxSide inclusive, so maxSide 3
                // requests (1,1) through (3,3), nine tiles.
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {

                        // 生成新的请求
                        String newUrl;
                        // 有些视图的编号需要补零成字符串，例如 01、02、03......09、10

                        if (beString) {
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        // futures is shared across faces and is not cleared, so each face's allOf
                        // also covers earlier faces' tasks, which have already finished.
                        futures.add(downloadImageAsync(newUrl, views, viewName, c, i, j));
                    }
                }
                // 等待所有CompletableFutures完成
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            // Merge errors are only logged, so mergeFuture.get() waits for the
                            // merge but does not fail because of them.
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                // 处理全部CompletableFutures的结果
                mergeFuture.get();
            } catch (Exception e) {
                // A failure for any face is logged with its letter and rethrown, which leaves the
                // loop, so later faces and cubeToSphere are skipped.
                log.error("Error processing direction: {}", c, e);
                throw e;
            } finally {
                latch.countDown(); // 每个任务完成后减少计数器
            }
        }
        // 在所有任务完成后合成球面图
        try {
            latch.await(); // 等待所有任务完成
            // Runs only after every face has been downloaded and merged without an exception.
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for tasks to complete", e);
        }
    }
    // 返回瓦片图层级
    private int getLevel(String oldUrl) {
        // Reads the single character two places after the last '/', so "l2_r_1_1.jpg" gives 2.
        // Only one-digit levels fit, and a non-digit there throws NumberFormatException.
        int i1 = oldUrl.lastIndexOf("/");
        int level =  Integer.parseInt(oldUrl.substring(i1 + 2,i1 + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }
    /**
     * Scans from the end for the fourth '/' and keeps everything up to and including it, which
     * drops the face, level, row and file segments: ".../pano/r/l2/1/l2_r_1_1.jpg" becomes
     * ".../pano/". A URL with fewer than four slashes comes back unchanged.
     */
    private String extractUrl(String oldUrl) {
        int count = 0;

        int position = -1;

        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    position = i;
                    break;
                }
            }
        }

        if (position != -1) {
            return oldUrl.substring(0,position + 1);
        }

        // 如果未找到倒数第四个 '/'，返回原始 URL
        return oldUrl;
    }
    /**
     * Rebuilds the segments extractUrl removed: face r, level 2, row 3, column 12 gives base +
     * "r/l2/3/l2_r_3_12.jpg".
     */
    private String generateTileUrlInt(String baseUrl, int level,char c,int i,int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * Padding applies to both the row folder and the file name; values of 10 and above are used as
     * they are, so row 12, column 3 gives "12/l2_r_12_03.jpg".
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        // i、j小于10时在前面补0，拼接后的例子为：l2_r_01_02.jpg
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }
    /**
     * Checked exceptions are caught inside the task, so one failed tile does not fail its future
     * or the allOf waiting on it.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");

            // 响应码不是200则认为超出瓦片总量，跳过该瓦片
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status is logged and the tile is skipped; with no file for that cell,
                // the merge leaves it blank.
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                return;
            }

            // 使用 try-with-resources 语句自动管理资源释放
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            // Saves as <viewName>_<face>_<row>_<col>.jpg, the form extractFileIndices parses from
            // the end, copying in 8192-byte chunks with both streams closed automatically.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192]; // 可以调整缓冲区大小
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // I/O errors are logged and swallowed, so the method returns normally, and an
            // interrupted transfer can leave a partial file.
            log.info("Error during download, retrying...", e);
        }
    }

    private void mergeNewPicture(Path views) throws IOException {

        File folder = views.toFile();
        // listFiles returns null when the folder cannot be listed, and requireNonNull turns that
        // into a NullPointerException.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 读取所有图片（与files按顺序一一对应，读取失败的位置为null）
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null; // 如果读取失败，返回null
                    }
                })
                .collect(Collectors.toList());
        // tiles keeps a null slot for each unreadable file so its positions still match files and
        // keys; images drops the nulls and is used only for sizes and the empty check.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull) // 过滤掉读取失败的图片
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 获取图片的宽度和高度
        int width = images.get(0).getWidth();
        // Every cell is laid out on the first readable tile's size.
        int height = images.get(0).getHeight();

        // 根据文件名中的行列编号计算行数和列数（长度和宽度）
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The side length is the largest row or column number found: keys 101 to 304 give max(3,4)
        // = 4. If no name parses, it falls back to the square root of the image count, so 9 images
        // give 3.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE)
                .mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));

        // 计算合并后图片的宽度和高度
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(), height * (imagesPerRow - 1)  + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB); // 使用ARGB类型以支持透明度
        // The canvas is (imagesPerRow−1) full tiles plus the last readable tile in sort order, so
        // a smaller bottom-right tile sets the exact size; four 512-pixel tiles per side with a
        // 200-pixel last tile give 3×512+200 = 1736.
        Graphics2D g2d = combinedImage.createGraphics();

        // 遍历每张图片，并将其绘制到合并图片上
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Each cell looks up its key: row 0, col 2 looks for 103. A cell with no file or
                // an unreadable file is skipped and stays transparent, because a new ARGB image
                // starts with every pixel zero.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose(); // 释放Graphics2D资源

        // 保存合并后的图片
        String folderName = folder.getName();
        // The PNG is named "<parent>_<face>.png" and is written into the parent folder, next to
        // the face folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);

    }

    /**
     * Parses the last two underscore-separated fields, so underscores inside the view name do not
     * matter: "view_r_3_12.jpg" gives 312. Names with fewer than four fields, or with non-numeric
     * fields, get Integer.MAX_VALUE, which sorts last and is ignored when sizing the grid.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // 提取行列编号并转换为整数
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 创建一个排序键，例如通过组合行列编号
                return rowIndex * 100 + colIndex; // 假设行列编号不会超过两位数
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 将不符合格式的文件放到最后
            }
        }
        // 如果文件名不符合预期格式，放到最后
        return Integer.MAX_VALUE;
    }

    /**
     * Builds <downloadPath>/全景六面图下载/<yyyyMMdd><projectName>（百度VR）/<viewName>; the face folders go
     * under whatever path MyUtils.createDirectoriesWithSuffix returns.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（百度VR）", downloadRequest.getViewName());

        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
