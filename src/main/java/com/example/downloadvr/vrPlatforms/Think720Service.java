/*
 * Downloads the six cube faces of a tiled panorama and stitches each face into one PNG.
 * downloadImage derives a base URL and a level from a sample tile URL. It asks MyUtils for the
 * grid size and the index style, then queues one download task per tile on the shared pool. After
 * queuing a face, it blocks until the pending downloads finish, merges that face's folder with
 * mergeNewPicture and only then moves to the next face. Tile file names carry the row and column,
 * which extractFileIndices decodes to place each tile, and the finished project folder is passed
 * to MyUtils.cubeToSphere.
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
public class Think720Service {

    /**
     * Fixed pool of 30 threads owned by this service instance; it runs both the tile downloads and
     * the per-face merge step.
     */
    private final ThreadPoolExecutor executor;

    public Think720Service() {
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(30);
    }

    /**
     * get方法下载图片
     *
     * @param downloadRequest 请求参数
     * @see Think720Service#downloadImage(DownloadRequest)
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // 截取到倒数第四个"/"为止的基础URL
        String baseUrl = extractUrl(oldUrl);
        // 局部字符串调整
        if (baseUrl.contains("linked-reality") || baseUrl.contains(".testred.")) {
            // Puts a prefix between the base and the face letter, so tile paths become base +
            // mres_f/... for face f.
            baseUrl = baseUrl + "mres_";
        }
        // The level is the single digit read from the sample URL's file name; see getLevel.
        int level = getLevel(oldUrl);

        // 这些平台的图层级固定为1
        if (oldUrl.contains(".zgyvrqj.") || oldUrl.contains("linked-reality")) {
            level = 1;
        }
        // Created first, because every face subfolder is resolved under the path it returns.
        Path projectFolderPath = createProjectFolder(downloadRequest);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // maxSide is the tile count per side and beString selects zero-padded indices; both come
        // from MyUtils. The loops below then request maxSide × maxSide tiles per face, with
        // indices starting at 1.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        // Each face letter is used as the subfolder name, as the URL path segment and as the
        // middle part of every tile file name.
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);
                int startLevel = 1;

                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        if (beString) {
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        // The list is shared by all faces and keeps growing. Each task saves its
                        // tile as view_face_row_col.jpg.
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // allOf over the whole list makes this face's merge wait for its own tiles and for
                // any earlier tiles still pending. The merge runs on the same pool.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                // Blocks the caller until this face is merged, so faces are processed strictly one
                // after another.
                mergeFuture.get();
            } catch (Exception e) {
                log.error("Error processing direction: {}", c, e);
                // Rethrowing stops the remaining faces; the finally block still counts the latch
                // down.
                throw e;
            } finally {
                latch.countDown();
            }
        }
        try {
            // Each face counts down in its own finally before the loop continues, so the count is
            // already zero once the loop ends.
            latch.await();
            // Reached only when no face threw, so all six merged PNGs have been attempted by now.
            MyUtils.cubeToSphere(projectFolderPath, viewName);
            log.info("视角 【{}】 下载成功", downloadRequest.getViewName());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted status
            log.error("Interrupted while waiting for tasks to complete", e);
        }
    }

    /**
     * Reads exactly one character, the second after the last slash, as the level: for
     * .../l3_f_1_1.jpg that is 3. Levels above 9 or a different name shape make substring or
     * parseInt throw.
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        return Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
    }

    /**
     * Keeps the URL up to and including the fourth slash from the end, dropping face, level, row
     * folder and file name. Example: a/b/f/l3/1/l3_f_1_1.jpg gives a/b/, which the URL builders
     * extend again per face, row and column.
     */
    private String extractUrl(String oldUrl) {
        String baseUrl;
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
            baseUrl = oldUrl.substring(0, position + 1);
        } else {
            // 如果没有找到四个"/"，则原样返回
            baseUrl = oldUrl;
        }
        return baseUrl;
    }

    /**
     * 生成瓦片完整的下载URL路径。
     *
     * <p>根据基础URL、视图方向、级别以及两个特定坐标轴上的索引，构造出一个
     * 完整URL，用于标识和访问特定的瓦片资源。</p>
     *
     * @param baseUrl 基础URL。
     * @param level   级别，表示图片的分辨率或缩放级别。
     * @param c       视图方向字符，如 'u' 表示上方视图。
     * @param i       第一个坐标轴上的索引。
     * @param j       第二个坐标轴上的索引。
     * @return 完整的瓦片URL路径字符串。
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Example: face f, level 3, i 2, j 5 appends f/l3/2/l3_f_2_5.jpg to the base.
        return baseUrl + c + "/l" + level + "/" + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * 生成瓦片完整的下载URL路径，索引不足两位时补零。
     *
     * <p>根据基础URL、视图方向、级别以及两个特定坐标轴上的索引，构造出一个
     * 完整URL，用于标识和访问特定的瓦片资源。</p>
     *
     * @param baseUrl 基础URL。
     * @param level   级别，表示图片的分辨率或缩放级别。
     * @param c       视图方向字符，如 'u' 表示上方视图。
     * @param i       第一个坐标轴上的索引。
     * @param j       第二个坐标轴上的索引。
     * @return 完整的瓦片URL路径字符串。
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        // Same layout with two-digit row and column: i 2, j 12 gives f/l3/02/l3_f_02_12.jpg, and
        // values of 10 or more are used unchanged.
        return baseUrl + c + "/l" + level + "/"
                + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_"
                + (i < 10 ? "0" + i : i) + "_"
                + (j < 10 ? "0" + j : j) + ".jpg";
    }

    /**
     * 异步下载图片。
     *
     * @param newUrl  图片的URL。
     * @param views   图片存放的文件夹。
     * @param picName 图片名称。
     * @param c       角度标识。
     * @param i       行索引。
     * @param j       列索引。
     * @return 返回下载图片的CompletableFuture对象。
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // The task logs its own IO errors instead of throwing, so the returned future completes
        // normally even when a tile fails.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, c, i, j), executor);
    }

    /**
     * 下载并保存图片。
     *
     * @param newUrl  图片的URL。
     * @param views   图片存放的文件夹。
     * @param picName 图片名称。
     * @param c       角度标识。
     * @param i       行索引。
     * @param j       列索引。
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only URLs containing this marker get the referer header.
            if (newUrl.contains(".720xr.")) {
                connection.setRequestProperty("referer", "https://www.720xr.vip/");
            }
            int responseCode = connection.getResponseCode();
            // A non-200 answer leaves no file for this tile, and the merge later leaves that cell
            // empty.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }

            // extractFileIndices reads the last two underscore-separated parts of this name back
            // as row and column.
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8 * 1024);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8 * 1024];
                int bytesRead;
                // Copies the body in 8 KB chunks until read returns -1 at end of stream.
                while ((bytesRead = in.read(dataBuffer, 0, 8 * 1024)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // The error is logged, not thrown, so one failed tile neither fails its future nor
            // stops the merge.
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Stitches the tiles of one face folder into a single PNG written to the parent folder.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Sorting by row*100+col orders the tiles row by row; names whose indices cannot be parsed
        // sort last.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 使用并行流读取图像文件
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
        // tiles keeps its null entries so that its positions match files and keys. images drops
        // them and is used only for sizes and the empty check.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // Every cell is placed on a grid sized by the first tile.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest row or column index found, so keys up to 303 give 3.
        // Unparsed names are excluded, and if none parse the square root of the image count is
        // used.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));

        // The canvas holds the full cells plus the last tile in sort order, which allows a smaller
        // final row and column. With 512-pixel tiles and a 300-pixel last tile on a 3×3 grid, the
        // width is 512*2+300 = 1324.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds the tile for a 1-based row and column; row 2 column 3 is key 203. Missing
                // or unreadable tiles leave a transparent cell on the ARGB canvas.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose();
        // 获取 views 的文件夹名称
        String folderName = folder.getName();
        // 构造输出文件名
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        // 写入文件
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    /**
     * 辅助方法：从文件名中提取行索引和列索引，并返回组合值。
     *
     * @param file 文件对象
     * @return 组合索引（行索引 * 100 + 列索引）
     */
    private int extractFileIndices(File file) {
        // Example: view_f_2_3.jpg splits into view, f, 2 and 3.jpg and returns 203. Only the last
        // two parts are read, so view names containing underscores still parse, and the encoding
        // assumes columns below 100.
        String fileName = file.getName();
        String[] parts = fileName.split("_");

        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;  // 返回一个大数以避免影响排序
            }
        } else {
            return Integer.MAX_VALUE;  // 返回一个大数以避免影响排序
        }
    }

    /**
     * 它在指定的下载路径下创建一个新的项目文件夹。
     *
     * @param downloadRequest 包含下载详细信息的对象
     * @return 新项目文件夹的 Path 对象
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        // 获取系统当前日期并格式化为字符串
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // 创建项目文件夹路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(),
                "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "（蛙色）",
                "瓦片_" + downloadRequest.getViewName());

        // Callers use the path returned here as the project folder. It is built from the download
        // path, a fixed folder, the date plus the project name and a tile-prefixed view name.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
