/*
 * Fetches the six faces of a tiled cube panorama, merges each face's tiles into a PNG and then
 * calls MyUtils.cubeToSphere on the project folder. A level and base URL are parsed from one
 * sample tile URL, and every tile of a maxSide by maxSide grid is rebuilt from them and downloaded
 * on a 12-thread pool. Faces are handled one at a time: queue downloads, wait, merge, wait. Unlike
 * the per-tile errors, which are only logged, a failing face stops the whole run and the exception
 * reaches the caller.
 */
package com.example.downloadvr.vrPlatforms.qjxc;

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

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Slf4j
public class QjxcService {
    //后缀
    private final static String platform = "()";
    // 固定线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * The URL must be one tile of the set, e.g. .../pano/f/l2/1/l2_f_1_1.jpg, from which level 2
     * and base .../pano/ are taken.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName(); // 获取视图名称
        log.info("原始请求" + oldUrl);

        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);

        int i, j, maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'}; // 定义六个方向
        // Counted down in the finally block once per face, so it is already at zero when the loop
        // ends normally.
        CountDownLatch latch = new CountDownLatch(directions.length);

        // 遍历方向
        for (char c : directions) {
            Path views = projectFolderPath.resolve(String.valueOf(c));
            MyUtils.createDirectoriesWithSuffix(views);
            try {
                // Rows and columns are 1-based, matching the (index-1) offsets used when merging.
                int startLevel = 1; // 从1开始
                // 遍历当前方向的瓦片
                for (i = startLevel; i <= maxSide; i++) {
                    for (j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        // 传递方向字符c给异步下载方法
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // 等待当前方向的图片下载完成
                // 合并图片
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            // This merge starts only after every queued download has finished.
                            // Because futures is never cleared, that includes earlier faces'
                            // tasks, which are already done.
                            try {
                                mergeNewPicture(views);
                            } catch (IOException mergeError) {
                                log.error("Error merging images in folder: {}", views, mergeError);
                            }
                        }, executor); // 使用线程池
                // Blocks here, so the faces run strictly in order.
                mergeFuture.get(); // 阻塞等待合并操作完成
            } catch (Exception e) {
                log.error("Error downloading or merging images in folder: {}", views, e);
                // Rethrowing ends the loop: later faces are not downloaded and cubeToSphere is not
                // called, though finally still counts down.
                throw e;
            } finally {
                latch.countDown();
            }
        }
        // 等待所有方向的图片下载完成
        try {
            latch.await();
            // 进行球形转换
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error("Error converting cube to sphere: {}", projectFolderPath, e);
            // Any cubeToSphere failure reaches the caller as an IOException with the original
            // cause.
            throw new IOException(e);
        }
    }

    /**
     * Takes the one character two places after the last slash, e.g. 2 from l2_f_1_1.jpg, so levels
     * above 9 cannot be read.
     */
    private int getLevel(String oldUrl) {
        // 提取级别信息
        int lastSlash = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    /**
     * Keeps everything up to the fourth slash from the end, e.g. .../pano/f/l2/1/l2_f_1_1.jpg
     * gives .../pano/; with fewer than four slashes the URL is returned whole.
     */
    private String extractUrl(String oldUrl) {
        // 提取URL主体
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
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    /**
     * Example: face f, level 2, i 3, j 4 gives base + f/l2/3/l2_f_3_4.jpg, so i is the row folder
     * and j the column.
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * Checked errors are logged in the task, so one bad tile does not fail the allOf in
     * downloadImage.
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

    /**
     * Writes picName_c_i_j.jpg, the name extractFileIndices parses. A non-200 reply writes
     * nothing, and any IOException, including a checkWithin rejection, is logged here and the tile
     * is skipped.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
                checkWithin(views, minFilePath);
                try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
                     FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                connection.disconnect();
            }
        } catch (IOException e) {
            log.info("Error during download, retrying...", e);
        }
    }

    /**
     * Assumes a square grid: the canvas is (n-1) full cells plus the size of the last readable
     * tile in index order, where n is the largest row or column number.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile(); // 该文件夹包含了待合并的图片
        // 获取文件夹中的所有文件并按文件名数字顺序排序
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices)) // 按文件名中的行列序号排序
                .collect(Collectors.toList());

        // 使用并行流读取文件
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());
        // tiles stays aligned with files for drawing; images drops failed reads and is used only
        // for sizes.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // An empty folder also ends here, leaving this face without a PNG.
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 获取第一张图片的宽高
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // Example: a 3x3 grid of 512-px cells whose tile 3_3 is 200 px gives n=3 and a 1224x1224
        // canvas; if 3_3 failed, 3_2 supplies the size instead.
        int imagesPerRow = files.stream().mapToInt(this::extractFileIndices).filter(n -> n != Integer.MAX_VALUE)
                .map(n -> Math.max(n / 100, n % 100)).max().orElse(1); // 计算每行图片数

        // 创建一个新的 BufferedImage 对象来存储合并后的图片
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(), height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);

        // 获取 Graphics2D 对象，用于绘制图片
        Graphics2D g2d = combinedImage.createGraphics();

        // 将图片逐个绘制到新的图片上
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            BufferedImage img = tiles.get(k);
            if (img == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // The column sets x and the row sets y, each cell the size of the first readable tile.
            g2d.drawImage(img, (index % 100 - 1) * width, (index / 100 - 1) * height, null);
        }
        // 释放 Graphics2D 对象
        g2d.dispose();
        // 生成合并后的图片文件名XXX_b;
        String folderName = folder.getName();
        // Saved beside the face folder as <parent folder name>_<face>.png.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        // 保存合并后的图片
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info(outputFileName + " 合并完成");
    }

    /**
     * Returns row*100+col, e.g. view_f_3_12.jpg gives 312, so sorting is row-major while columns
     * stay below 100. Unparseable names give Integer.MAX_VALUE; they sort last and are ignored
     * when sizing and drawing.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 假设列数小于100
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 出错时返回最大值，确保排序时这些文件位于后面
            }
        } else {
            return Integer.MAX_VALUE; // 出错时返回最大值
        }
    }

    /**
     * Builds downloadPath/全景六面图下载/<yyyyMMdd date><projectName>()/<viewName> and throws if a name
     * would normalize outside its parent.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path downloadRoot = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载");
        Path projectRoot = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform);
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        checkWithin(downloadRoot, projectRoot);
        checkWithin(projectRoot, projectFolderPath);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * A lexical check on absolute, normalized paths: target must be strictly below base, so an
     * equal path is rejected as well.
     */
    private static void checkWithin(Path base, Path target) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (normalizedTarget.equals(normalizedBase) || !normalizedTarget.startsWith(normalizedBase)) {
            throw new IOException("Path is outside of folder " + base + ": " + target);
        }
    }
}
