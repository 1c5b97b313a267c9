/*
 * Downloads a tiled panorama image over HTTP and stitches the tiles into one PNG. downloadImage
 * derives a base URL from the request, probes the server for the deepest level and then for the
 * row and column counts, and queues one download task per tile on a shared 12-thread pool. Each
 * task writes a JPEG whose name ends in two numeric indices. merge waits for all tasks and then
 * runs mergeNewPicture, which parses those indices back out of the file names to place each tile
 * on one canvas.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class WbsxService {
    /**
     * Level probing tries levels from startLevel up to but not including maxLevel; these static
     * fields are shared by every instance.
     */
    static int maxLevel = 30;
    /**
     * When true, every tile URL uses three-digit zero-padded numbers, so 7 becomes 007, both when
     * probing and when downloading.
     */
    static boolean paddedTileNumbers = false;
    static int startLevel = 18;
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private final static String platform= "";

    // 使用线程池来并行下载和拼接图片
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * Runs in a fixed order: the base URL, then the level, the project folder and the row and
     * column counts, all probed one after another on the caller's thread; only then are the
     * downloads queued, and the call blocks until the merged image is written or a task has
     * failed.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws ExecutionException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        String oldUrl = downloadRequest.getUrl();
        String baseUrl = extractMatrixUrl(oldUrl);

        // 检测图片层数
        int level;
        if (paddedTileNumbers) {
            level = checkStringLevel(baseUrl);
        } else {
            level = checkIntLevel(baseUrl);
        }

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        int endI = getMaxRow(baseUrl, level);
        int endJ = getMaxColumn(baseUrl, level);

        // Both loops start at 0 and include their end value, so an endI of 3 queues rows 0 to 3;
        // the saved file receives each index plus one.
        for (int i = 0; i <= endI; i++) {
            for (int j = 0; j <= endJ; j++) {
                String newUrl = generateMatrixString(i, j, level, baseUrl);
                futures.add(downloadMatrix(newUrl, projectFolderPath, downloadRequest.getViewName(), i + 1, j + 1));
            }
        }
        // 等待所有图片下载完成后进行拼接和保存
        merge(executor, futures, projectFolderPath);
    }

    /**
     * Builds a sort key from the last two underscore-separated numbers of a file name:
     * "view_3_2.jpg" gives 3 * 100 + 2 = 302; a second number of 100 or more would collide with
     * the next first number.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 将行索引和列索引组合成一个唯一的标识符以便排序
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // Names that do not parse, or have fewer than three parts, get Integer.MAX_VALUE,
                // which sorts them last and never matches any key looked up during drawing.
                return Integer.MAX_VALUE; // 返回一个大值以便排序时放到最后
            }
        }
        return Integer.MAX_VALUE; // 返回一个大值以便排序时放到最后
    }

    /**
     * Reads only the last file in the list, which the caller has sorted by key, and returns its
     * two indices as {first, second}; an empty list or an unparsable name leaves {0, 0}.
     */
    public int[] extractMaxRowsAndCols(List<File> files) {
        int[] ints = new int[2];
        if (files.isEmpty()) {
            return ints;
        }
        String fileName = files.get(files.size() - 1).getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int maxRow = Integer.parseInt(parts[parts.length - 2]);
                int maxCol = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                ints[0] = maxRow;
                ints[1] = maxCol;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }
        }
        return ints;
    }

    /**
     * The folder must contain the tiles written by downloadAndSavedMatrix; listFiles returning
     * null fails here with a NullPointerException.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File tileFolder = views.toFile();
        // 读取文件夹中的图像，并按照文件名中的行和列索引排序
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());
        // keys has the same order as files, so a key's position also locates the matching decoded
        // image in tiles.
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        int[] ints = extractMaxRowsAndCols(files);
        int maxRow = ints[0];
        // The second bound is the largest second index among parsable names, falling back to the
        // last file's value when none parse.
        int maxCol = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> k % 100).max().orElse(ints[1]);
        // 读取所有图像文件并存入列表，过滤掉空的 BufferedImage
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
        // tiles keeps null entries so its positions stay aligned with keys; images drops them and
        // is used only for the size checks and tile dimensions below.
        List<BufferedImage> images = tiles.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            throw new IOException("No images found in " + views);
        }
        // 以第一张图片的尺寸作为单个瓦片尺寸，最后一张图片决定边缘尺寸
        int width = images.get(0).getWidth();
        // Canvas size example: 256-pixel tiles, maxCol 3 and a last image 100 pixels wide give a
        // width of 256 * 2 + 100 = 612.
        int height = images.get(0).getHeight();
        // 创建一个新的图像，其尺寸由单个图像的宽度和高度乘以行和列得出
        BufferedImage combinedImage = new BufferedImage(width * (maxCol - 1) + images.get(images.size() - 1).getWidth(),
                height * (maxRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                // 按文件名中的行列编号找到图像，缺失的瓦片留空
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                // 在新图像的正确位置画出图像
                if (img != null) {
                    // Every tile is drawn at a multiple of the first tile's size, so only the last
                    // row and column are expected to differ in size.
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        // 释放所有资源
        g2d.dispose();
        // 保存拼接后的图像到指定的文件夹
        String folderName = tileFolder.getName();
        // The PNG goes into the parent folder and is named after the parent and the tile folder,
        // joined by an underscore.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    /**
     * allOf completes only after every download; if any task failed, the merge step is skipped and
     * get throws ExecutionException.
     */
    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // 等待所有图片下载完成后进行拼接和保存
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        // 拼接前等待一秒
                        Thread.sleep(1000);
                        mergeNewPicture(tileFolderPath);
                    } catch (IOException | InterruptedException e) {
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        throw new CompletionException(e);
                    }
                }, executor);
        // Blocks the calling thread, so downloadImage returns only after the PNG is written or the
        // failure is rethrown.
        mergeFuture.get(); // 等待拼接完成
    }

    /**
     * Runs each download on the same pool that later runs the merge, so the tiles share the 12
     * threads.
     */
    private CompletableFuture<Void> downloadMatrix(String newUrl, Path views, String picName, int i, int j) {
        return CompletableFuture.runAsync(() -> downloadAndSavedMatrix(newUrl, views, picName, i, j), executor);
    }

    /**
     * The saved name puts the fourth argument before the third: with i = 2 and j = 5 it writes
     * picName_5_2.jpg.
     */
    private void downloadAndSavedMatrix(String newUrl, Path views, String picName, int i, int j) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connect timeout is set here; no read timeout is configured for the tile
            // body.
            connection.setConnectTimeout(10000);
            // 检查响应码
            int responseCode = connection.getResponseCode();
            // A non-200 reply only logs and returns, so the task still completes normally and the
            // tile is simply missing from the merge.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("\u8bbf\u95ee\u65e0\u6548\uff0c\u53ef\u80fd\u8d85\u51fa\u74e6\u7247\u603b\u91cf {} for URL: {}", responseCode, newUrl);
                return; // 提前结束方法执行，不再处理潜在无效的数据流
            }
            // 构建最终文件路径并写入数据
            Path minFilePath = views.resolve(picName + "_" + j + "_" + i + ".jpg").normalize();
            // Rejects a view name that would resolve outside the tile folder, or to the folder
            // itself, after normalization.
            if (!minFilePath.startsWith(views.normalize()) || minFilePath.equals(views.normalize())) {
                log.error("Invalid tile file name: {}", picName);
                return;
            }
            // The stream is copied in 8192-byte chunks until read returns -1; both streams close
            // even if a write fails.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.error("Error downloading image from URL: {}", newUrl, e);
            // Wrapping the error completes this task exceptionally, which stops merge from
            // running.
            throw new CompletionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: level 20, i 0 and j 3 give baseUrl + "20/map_tile_0_3.jpg", or
     * "20/map_tile_000_003.jpg" when padding is on.
     */
    private String generateMatrixString(int i, int j, int level, String baseUrl) {
        String base = baseUrl + level;
        if (paddedTileNumbers) {
            return base + "/map_tile_" + String.format("%03d", i) + "_" + String.format("%03d", j) + ".jpg";
        } else {
            return base + "/map_tile_" + i + "_" + j + ".jpg";
        }
    }

    /**
     * Probes tile 1_1 at each level from startLevel upward and returns the level just before the
     * first non-200 reply or exception.
     */
    private static int checkIntLevel(String oldUrl) {
        for (int j = startLevel; j < maxLevel; j++) {
            try {
                // 测试瓦片图片连接是否存在
                String testUrl = oldUrl + j + "/map_tile_1_1.jpg";
                log.info("测试Int级数 {} Url: " + testUrl, j);
                HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
                // 设置连接超时时间为200毫秒
                connection.setConnectTimeout(200);
                // 读取数据超时时间为3000毫秒
                connection.setReadTimeout(3000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // If the very first level fails, this returns startLevel - 1, which is 17 with
                    // the current settings.
                    return j - 1;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                return j - 1;
            }
        }
        // Reached only when every level up to maxLevel - 1 answered 200.
        return maxLevel - 1;
    }

    /**
     * Same probe as checkIntLevel but asks for the padded tile 001_001.
     */
    private static int checkStringLevel(String oldUrl) {
        for (int j = startLevel; j < maxLevel; j++) {
            try {
                // 测试瓦片图片连接是否存在
                String testUrl = oldUrl + j + "/map_tile_001_001.jpg";
                log.info("测试Int级数 {} Url: " + testUrl, j);
                HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
                connection.setConnectTimeout(200);
                connection.setReadTimeout(3000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return j - 1;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                return j - 1;
            }
        }
        return maxLevel - 1;
    }

    /**
     * Keeps everything up to and including the second-to-last slash: "a/b/20/x.jpg" becomes
     * "a/b/", ready for a level number and tile path to be appended.
     */
    private String extractMatrixUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 2) {
                    position = i;
                    break;
                }
            }
        }
        if (position != -1) {
            return oldUrl.substring(0, position + 1);
        } else {
            // With fewer than two slashes the URL is returned unchanged.
            return oldUrl;
        }
    }

    /**
     * Builds downloadPath/全景六面图下载/<yyyyMMdd + projectName>/<checked view name> and returns
     * whatever createDirectoriesWithSuffix gives back for it.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String currentDate = LocalDate.now().format(FORMATTER);
        Path baseFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").normalize();
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", MyUtils.checkName(downloadRequest.getViewName())).normalize();
        // Throws if the project or view name moves the path out of the base folder, or collapses
        // it onto the base folder.
        if (!projectFolderPath.startsWith(baseFolderPath) || projectFolderPath.equals(baseFolderPath)) {
            throw new IllegalArgumentException("Invalid project or view name: " + downloadRequest.getProjectName());
        }
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);

    }

    /**
     * Counts rows by requesting column 1 of rows 1, 2, 3 and so on until a reply is not 200; if
     * rows 1 to 4 exist the fifth request stops it and 4 is returned.
     */
    private int getMaxRow(String baseUrl, int level) {
        int row = 1;
        while (true) {
            String testUrl;
            if (paddedTileNumbers) {
                testUrl = baseUrl + level + "/map_tile_" + String.format("%03d", row) + "_001.jpg";
            } else {
                testUrl = baseUrl + level + "/map_tile_" + row + "_1.jpg";
            }
            log.info("测试行数：" + row + " url：" + testUrl);

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(testUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(200);// 设置连接超时时间为200毫秒
                connection.setReadTimeout(3000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // The loop has no upper bound; it ends only on a non-200 reply or an IOException.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    row++;
                } else {
                    log.info("行数 {} 超出边界，瓦片行数总量：{}", row, row - 1);
                    return row - 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException ends the count at the last row that answered 200, or 0 if none
                // did.
                return row - 1; // 出现异常时返回当前已测试的最大值
            }
        }
    }

    /**
     * Mirrors getMaxRow along row 1, stopping at the first column that does not answer 200.
     */
    private int getMaxColumn(String baseUrl, int level) {
        int column = 1;
        while (true) {
            String testUrl;
            if (paddedTileNumbers) {
                testUrl = baseUrl + level + "/map_tile_001_" + String.format("%03d", column) + ".jpg";
            } else {
                testUrl = baseUrl + level + "/map_tile_1_" + column + ".jpg";
            }
            log.info("测试列数：" + column + " url：" + testUrl);

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(testUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(200);// 设置连接超时时间为200毫秒
                connection.setReadTimeout(3000);

                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    column++;
                } else {
                    log.info("列数 {} 超出边界，瓦片列数总量：{}", column, column - 1);
                    return column - 1;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return column - 1; // 出现异常时返回当前已测试的最大值
            }
        }
    }


}
