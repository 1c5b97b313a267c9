/*
 * Downloads the six cube faces of a tiled panorama from a sample tile URL, stitches each face into
 * a PNG and hands the folder to MyUtils.cubeToSphere. downloadImage starts tile work only when the
 * URL's file name ends in a digit. downloadByLevel derives the level and the base URL, queues
 * maxSide × maxSide downloads per face on the shared pool, waits for them and merges the face
 * before starting the next one. A failed download, a failed merge or an incomplete grid fails that
 * face's future and aborts the remaining faces with an IOException.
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
public class UPVRService {

    /**
     * Fixed pool of 12 threads shared by the tile downloads and the merges of this service
     * instance.
     */
    private final ThreadPoolExecutor executor;
    private static final String platform = "";

    public UPVRService() {
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    }

    /**
     * get方法下载图片
     *
     * @param downloadRequest 请求参数
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String url = downloadRequest.getUrl();
        // Example: ...f_1_1.jpg has '1' before the dot, so it takes the tile path. A name whose
        // character before the dot is not a digit is only logged, and nothing is downloaded.
        int i = url.lastIndexOf(".");
        // 获取序号前一位
        char c = url.substring(i - 1, i).toCharArray()[0];
        // 如果序号是数字
        if (Character.isDigit(c)) {
            // 打印日志
            log.info("瓦片拼接：" + url);
            downloadByLevel(downloadRequest);
        } else {
            log.info("立方体图片：" + url);
        }
    }

    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // The level is the digit after the last /n, and the base ends at the fourth slash from the
        // end; see getLevel and extractUrl.
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // maxSide from MyUtils is the tile count per side, and the indices run from 1 to maxSide.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                // The face subfolder is created here directly, while the project folder comes from
                // MyUtils.
                createDirectories(views);
                int startLevel = 1;

                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        // futures is shared across faces, so the allOf below also waits for any
                        // earlier tiles still pending.
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                                // Rethrown so that the merge future fails and mergeFuture.get
                                // throws ExecutionException.
                                throw new CompletionException(e);
                            }
                        }, executor);
                // Blocks until this face is merged; a failed download or merge surfaces here as
                // ExecutionException.
                mergeFuture.get();
            } catch (Exception e) {
                log.info(e.getMessage());
                // Any failure is wrapped in IOException and ends the loop, so the remaining faces
                // are not downloaded. finally still counts the latch down.
                throw new IOException(e);
            } finally {
                latch.countDown();
            }
        }
        try {
            // The count is already zero when the loop completes normally, since each face counts
            // down in finally.
            latch.await();
            MyUtils.cubeToSphere(projectFolderPath, viewName);

        } catch (Exception e) {
            // Errors after the loop, including those from cubeToSphere, are logged by message only
            // and not rethrown.
            log.info(e.getMessage());
        }
    }

    /**
     * Reads the single digit right after the last /n: .../f/n2/1/f_1_1.jpg gives 2. Levels must
     * have exactly one digit.
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/n");
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    /**
     * Keeps everything up to and including the fourth slash from the end: a/b/f/n2/1/f_1_1.jpg
     * gives a/b/, which generateTileUrlInt extends back per face, row and column. With fewer than
     * four slashes the whole URL is returned.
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
     * 创建一个包含当前日期和项目名称的特定格式的项目文件夹。
     * 该方法首先获取当前日期，然后创建一个以当前日期和项目名称命名的文件夹。
     *
     * @param downloadRequest 包含下载详细信息的对象
     * @return 新创建的项目文件夹的路径
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();

        // 获取系统当前日期并格式化为字符串
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // 创建项目文件夹路径，包含当前日期
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(),
                "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + platform,
                viewName);

        // Callers use the returned path as the project folder. It is built from the download path,
        // a fixed folder, the date plus the project name and the view name.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * 创建指定路径的目录。
     *
     * @param path 需要创建的目录的路径
     * @return 已创建目录的路径
     * @throws IOException 如果在创建目录时发生IO错误
     */
    private Path createDirectories(Path path) throws IOException {
        // Files.createDirectories also creates any missing parent folders.
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
        return path;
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
        // Example: face f, level 2, i 3, j 4 appends f/n2/3/f_3_4.jpg, with indices not
        // zero-padded.
        return baseUrl + c + "/n" + level + "/" + i + "/" + c + "_" + i + "_" + j + ".jpg";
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
        // Checked errors are wrapped in CompletionException, so the future completes exceptionally
        // and the face's allOf fails.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * 合并图像文件。
     *
     * @param views 图像文件所在的目录。
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Sorting by row*100+col orders the tiles row by row; unparsable names sort last.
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
        // tiles keeps its null entries so that its positions match files and keys; images is used
        // for sizes and counts.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest row or column index parsed, so keys up to 404 give 4. It
        // falls back to the square root of the image count when no name parses.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Requires a full square with every file readable: 4 per side needs 16 decoded tiles from
        // 16 files. Otherwise the merge throws and the face fails.
        if (imagesPerRow * imagesPerRow != images.size() || images.size() != files.size()) {
            throw new IOException("瓦片数量不完整: " + images.size() + "/" + files.size());
        }

        // The canvas holds the full cells plus the last tile in sort order, allowing a narrower
        // final column and a shorter final row. Three 512-pixel columns with a 300-pixel last tile
        // give 512*2+300 = 1324.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Row 2 column 3 maps to key 203, and cells are placed using the first tile's
                // size.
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
     * 下载并保存图片。
     *
     * @param newUrl  图片的URL。
     * @param views   图片存放的文件夹。
     * @param picName 图片名称。
     * @param c       角度标识。
     * @param i       行索引。
     * @param j       列索引。
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j)
            throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // Every request carries this referer header.
            connection.setRequestProperty("referer", "https://www.upvr.net/");

            // A non-200 response skips the tile without an error. The grid check in
            // mergeNewPicture then decides whether the face can still be merged.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            // extractFileIndices parses the row and column back out of this view_face_row_col.jpg
            // name.
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8 * 1024);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                byte[] dataBuffer = new byte[8 * 1024];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8 * 1024)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // Removes a partial file before rethrowing, so a truncated tile is not left for
                // the merge.
                Files.deleteIfExists(minFilePath);
                throw e;
            }
        } catch (IOException e) {
            log.info("Error during download", e);
            // Logged and rethrown; downloadImageAsync turns it into a failed future.
            throw e;
        }
    }

    /**
     * 辅助方法：从文件名中提取行索引和列索引，并返回组合值。
     *
     * @param file 文件对象
     * @return 组合索引（行索引 * 100 + 列索引）
     */
    private int extractFileIndices(File file) {
        // Example: view_f_3_4.jpg gives 304. Only the last two underscore-separated parts are
        // read, so view names containing underscores still parse, and columns are assumed to be
        // below 100.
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

}
