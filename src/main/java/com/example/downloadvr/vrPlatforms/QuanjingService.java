/*
 * Downloads the six faces of a cube-map panorama as tiled JPEGs, stitches each face into one PNG,
 * then passes the project folder to MyUtils.cubeToSphere. downloadByLevel derives the tile level
 * and base URL from one sample tile URL, asks MyUtils for the tile count per side, and for each
 * face queues one async download per tile on a shared 12-thread pool. Each face's merge runs after
 * every download queued so far has finished, and the loop blocks on it before starting the next
 * face. Tiles are saved as viewName_face_row_col.jpg so the merge can recover each tile's grid
 * position from its file name.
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
public class QuanjingService {

    private static final String platform = "";

    /**
     * Fixed pool of 12 threads shared by every call on this service bean; both tile downloads and
     * the per-face merges run on it.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String url = downloadRequest.getUrl();
        int i = url.lastIndexOf(".");
        // Takes the character just before the last dot, e.g. ".../l2_f_3_4.jpg" gives '4', and a
        // digit selects the tiled download; if the URL has no dot, i is -1 and substring throws.
        char c = url.substring(i - 1, i).toCharArray()[0];
        if (Character.isDigit(c)) {
            downloadByLevel(downloadRequest);
        } else {
            log.info("立方体图片：" + url);
        }
    }


    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Tiles per side for this level, used as the upper bound for both row and column.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 使用CountDownLatch等待所有图片下载完成
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                // 创建输出文件夹
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectories(views);
                int startLevel = 1;
                // Row and column indices both run from 1 to maxSide, so a face with maxSide 3
                // queues 9 downloads.
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // 合并图片
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                // Blocking here makes faces download and merge one after another; futures keeps
                // every earlier face's tiles too, so later allOf calls also wait on them (already
                // done). A failed tile makes allOf fail, skips the merge, and get throws, which is
                // wrapped as IOException below.
                mergeFuture.get(); // 等待合并过程完成
            } catch (Exception e) {
                log.info(e.getMessage());
                throw new IOException(e);
            } finally {
                // Counts down once per face, also when that face throws.
                latch.countDown(); // 计数减一
            }
        }

        try {
            // Returns at once when all six faces have counted down, then the six merged PNGs in
            // the project folder are turned into the sphere image.
            latch.await();
            // 执行后续操作
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Reads the single character two places after the last slash, e.g. "l2_f_1_1.jpg" gives 2;
     * only one digit is read.
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        return Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
    }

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
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                // Wrapping in CompletionException makes the returned future fail, so the face's
                // allOf fails too.
                throw new CompletionException(e);
            }
        }, executor);
    }


    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            URL url = new URL(newUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A non-200 tile is skipped without writing a file; the merge later leaves that grid
            // cell empty.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                connection.disconnect();
                return;
            }
            // 使用Java NIO API选择文件路径
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            // Copies the response body to the file 8 KB at a time until read returns -1.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // 读取输入流并写入文件
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.info("Error during download", e);
            throw e;
        }
    }

    /**
     * Builds one PNG for a face folder from its tiles, placing each by the row and column parsed
     * from its name; unreadable or missing tiles leave transparent gaps.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // 获取文件夹下的所有文件，并过滤掉非文件类型
        List<File> validFiles = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                // 根据文件名中的数字进行升序排序
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());
        // 使用并行流读取图片
        List<BufferedImage> tiles = validFiles.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null; // 返回null以过滤掉错误的图片
                    }
                })
                .collect(Collectors.toList());
        // Nulls stay in tiles so its positions keep matching validFiles and keys; the filtered
        // list is only used to test for emptiness and to read sizes.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull) // 过滤掉null值
                .collect(Collectors.toList());
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        // Every tile is placed on a grid of the first tile's size; only the last tile's size
        // changes the canvas edge.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算每行和每列的图片数量
        List<Integer> keys = validFiles.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // Each key is row*100+col, so numTiles is the largest row or column seen, e.g. keys
        // 101..303 give 3; the square root of the image count is used only when no name parsed.
        int numTiles = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Canvas side is full tiles plus the last (bottom-right) tile, e.g. 512-pixel tiles, a
        // 300-pixel last tile and numTiles 3 give 512*2+300 = 1324.
        BufferedImage combinedImage = new BufferedImage(width * (numTiles - 1) + images.get(images.size() - 1).getWidth(), height * (numTiles - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        // 创建新的Graphics2D对象，以拼接图片
        Graphics2D g2d = combinedImage.createGraphics();
        // 遍历每个图片，按行和列顺序拼接
        for (int row = 0; row < numTiles; row++) {
            for (int col = 0; col < numTiles; col++) {
                // indexOf maps grid cell (row, col) back to a tile; -1 means no file for that cell
                // and nothing is drawn.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose(); // 释放Graphics2D对象
        String folderName = folder.getName();
        // Output is named parentFolder_face.png and written into the parent, next to the face
        // folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        // 写入合并后的图片
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    /**
     * Uses the last two underscore parts, so view names with underscores still parse, e.g.
     * "v_f_2_3.jpg" gives 203; names with fewer than four parts or non-numeric parts get
     * Integer.MAX_VALUE and sort last.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // 将最后两个部分转换为整数
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 计算索引值以确保正确的排序
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 如果解析失败，则返回一个高值
            }
        }
        return Integer.MAX_VALUE;
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // 辅助方法：创建项目文件夹
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Folder is downloadPath/全景六面图下载/<yyyyMMdd><projectName>/<viewName>; the path returned by
        // createDirectoriesWithSuffix is the one used afterwards.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", viewName);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


}
