/*
 * Downloads a tiled cube panorama face by face with unpadded tile URLs, stitches each face into a
 * PNG, and passes the project folder to MyUtils.cubeToSphere. A tile download that throws fails
 * the whole request: its CompletionException fails allOf, mergeFuture.get() throws, and
 * downloadImage rethrows before later faces start. A tile answered with a non-200 status just has
 * no file. The merge positions tiles by the row and column in their file names, so such a tile
 * leaves a blank cell rather than shifting the others.
 */
package com.example.downloadvr.vrPlatforms.quanjingzaixian;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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
public class QjzxService {
    /**
     * Appended after the date and project name to form the project folder name in
     * createProjectFolder.
     */
    private static final String platform="()";
    /**
     * Shared 12-thread pool that runs both downloads and merges. It lives as long as this
     * singleton service and serves every request.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        log.info("原始请求"+oldUrl);
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        // This list accumulates across faces, so each allOf also covers earlier faces' completed
        // downloads.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        //创建存储路径
        Path projectFolderPath = createProjectFolder(downloadRequest);
        //获取每面每边的瓦片数量
        int maxSide = MyUtils.getMaxSide(level,baseUrl,viewName);
        //依次下载每面的瓦片图
        char[] directions = {'r','l','u','d','b','f'};
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            Path views = projectFolderPath.resolve(String.valueOf(c));
            // 创建目录（如果它们不存在）
            MyUtils.createDirectoriesWithSuffix(views);
            try {
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // If any queued download failed, allOf completes exceptionally, the merge task
                // does not run, and get() throws ExecutionException.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException mergeException) {
                                log.error("Error merging images in folder: {}", views, mergeException);
                                throw new UncheckedIOException(mergeException);
                            }
                        }, executor);
                // 确保 mergeNewPicture 完成后再继续
                mergeFuture.get(); // 这里会阻塞直到 mergeNewPicture 完成
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // The exception is rethrown unchanged, and the finally block still counts the
                // latch down.
                throw e;
            } finally {
                latch.countDown();
            }
        }
        try {
            latch.await();
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }
    /**
     * The level is the single digit two characters after the last slash, e.g. 2 from
     * ".../l2_f_1_1.jpg".
     */
    private int getLevel(String oldUrl) {
        int lastSlash = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }
    /**
     * Keeps everything up to the fourth slash from the end, the prefix that precedes
     * "<face>/l<level>/<row>/" in a tile URL. With fewer than four slashes the URL is kept whole.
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
        // Extracting the required part of the URL based on the found position
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }
    /**
     * For example, level 2, face 'f', i 3 and j 12 give base + "f/l2/3/l2_f_3_12.jpg".
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }
    /**
     * Rethrowing as CompletionException makes the returned future complete exceptionally, which
     * fails the face's allOf.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection=(HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A non-200 status returns quietly with no file, unlike an IOException, which is
            // logged and rethrown at the end.
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK){
                log.info("访问无效，可能超出瓦片总量"+connection.getResponseCode());
                connection.disconnect();
                return;
            }
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            // 使用缓冲流进行输入/输出操作
            try (BufferedInputStream in=new BufferedInputStream(connection.getInputStream(),8192)){
                try(FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())){
                    byte[] dataBuffer=new byte[8192];
                    int bytesRead;
                    while ((bytesRead=in.read(dataBuffer,0,dataBuffer.length))!=-1){
                        fileOutputStream.write(dataBuffer,0,bytesRead);
                    }
                }
            }
        } catch (IOException e) {
            log.error("Error during download",e);
            throw e;
        }
    }
    /**
     * Builds a row/column grid from the keys parsed from the file names. The grid width is the
     * largest row or column number found; if no name parses, it falls back to the square root of
     * the readable tile count.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // 获取文件夹中所有以.jpg结尾的图片文件并按行列索引排序
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());
        // 并行读取图片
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
        // tiles keeps nulls for unreadable files so its positions match files and keys. This
        // null-free copy is used only for the tile size and the empty check.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        // 合并图片
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // For example, keys [101, 102, 201, 202] give a grid 2 tiles wide. Invalid MAX_VALUE keys
        // are skipped.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // The canvas is sized from the first and last readable tiles. A smaller trailing tile
        // shrinks only the final row and column.
        BufferedImage combinedImage = new BufferedImage(
                width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // The cell at row 1, col 0 looks up key 201. With the keys above, that is index 2.
                // Absent or unreadable tiles leave their cell transparent.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();
        // 保存合并后的图片
        String folderName = folder.getName();
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }
    /**
     * "v_f_3_12.jpg" gives 312. Names with fewer than four underscore parts or non-numeric indices
     * give Integer.MAX_VALUE, which sorts last and is ignored when sizing the grid.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 根据行和列索引排序
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }
        }
        // 如果解析失败，则返回一个无效值
        return Integer.MAX_VALUE;
    }
    /**
     * The project folder name is the yyyyMMdd date plus projectName plus platform, and viewName is
     * added under it.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path baseFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").toAbsolutePath().normalize();
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate+ downloadRequest.getProjectName() + platform, viewName);
        Path normalizedProjectPath = projectFolderPath.toAbsolutePath().normalize();
        // Refuses names that normalize onto the fixed folder or outside it. For example, viewName
        // ".." lands on the fixed folder and "../.." on its parent.
        if (normalizedProjectPath.equals(baseFolderPath) || !normalizedProjectPath.startsWith(baseFolderPath)) {
            throw new IOException("Invalid project or view name: " + projectFolderPath);
        }
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
