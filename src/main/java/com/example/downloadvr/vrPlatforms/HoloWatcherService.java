/*
 * Downloads a panorama view as a fixed 2 by 2 tile grid per cube face, stitches each face into one
 * PNG and hands the folder to MyUtils.cubeToSphere. Tile URLs are the request URL with the face
 * letter and a 0-based row_column appended, so the request URL must end just before that part.
 * Faces are processed one at a time, and each face's merge waits for its tile downloads. Download
 * I/O failures are only logged, so a missing tile leaves a blank cell rather than stopping the
 * run.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;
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
public class HoloWatcherService {
    private final static String platform = "";
    // Daemon threads, so that a command-line run ends with its main: downloadImage waits for its own tasks.
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12, new ThreadFactoryBuilder().setDaemon(true).build());

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        downloadByLevel(downloadRequest);
    }

    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // generateTileUrlInt does not use this value.
        int level = 2;
        // This list accumulates across faces, so each later allOf also waits on earlier faces'
        // tiles, which have already completed.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // With startLevel 0 below, the indices run 0 and 1, which gives four tiles per face.
        int maxSide = 1;
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};

        CountDownLatch latch = new CountDownLatch(directions.length);

        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectories(views);

                int startLevel = 0;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(oldUrl, level, c, i, j);
                        log.info("生成的新int请求:{}",newUrl);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                //合并图片
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            // Tile futures never fail on I/O errors, so this merge runs even when
                            // some tiles are missing.
                            try {
                                mergeNewPicture(views);

                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor); // 添加合并操作的异步任务
                // 等待合并操作完成
                mergeFuture.get();
            } catch (Exception e) {
                // Reached if the wait is interrupted or the merge throws an unchecked exception;
                // rethrowing skips the remaining faces.
                throw new IOException(e.getMessage(), e);
            } finally {
                latch.countDown();
            }
        }

        try {
            latch.await();
            //全景图转换
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            // Unlike a tile failure, a conversion failure reaches the caller as an IOException.
            throw new IOException(e.getMessage(), e);
        }

    }
    /**
     * 获取层级总数
     *
     * @param oldUrl 原请求
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        // Reads the single character two places after the last slash, so .../l2_x.jpg gives 2. A
        // non-digit there throws NumberFormatException.
        return Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
    }
    /**
     * 截取url
     *
     * @param oldUrl 原
     * @return 图片请求前缀
     */
    private String extractUrl(String oldUrl) {
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                position = i;
                break;
            }
        }
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    /**
     * There is no separator before the face letter, so baseUrl must already end where that letter
     * belongs.
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c ;
        return base + i + "_" + j + ".jpg";
    }

    /**
     * I/O errors are logged here, so the future completes normally and never fails the face's
     * allOf.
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
     * Writes the tile to <picName>_<c>_<i>_<j>.jpg. A non-200 response is logged and skipped, and
     * an IOException is logged and swallowed.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j)
            throws IOException, InterruptedException {
        try {
            URL urlObject = new URL(newUrl);
            HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
            connection.setRequestMethod("GET");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.info("Error during download, retrying...", e);
        }
    }
    /**
     * 合并当前文件夹下图片
     *
     * @param views 路径
     * @throws IOException io异常
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Only .jpg files are kept, ordered by their row*100+col key. An unreadable folder makes
        // requireNonNull throw.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices)) // 按照第三个和第四个坐标值升序排序
                .collect(Collectors.toList());

        // collect keeps the sorted order, so tiles, files and keys share indices. Unreadable files
        // stay as null to preserve that.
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
        // The +1 turns 0-based indices into a side length: keys 0, 1, 100 and 101 give max(1,1)+1
        // = 2.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100) + 1).max().orElse((int) Math.sqrt(images.size()));

        // With 512-pixel tiles, side 2 and a 300-pixel last tile, the width is 512+300 = 812.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Keys are 0-based here, so cell (1,0) looks for key 100. A missing key leaves the
                // cell transparent.
                int index = keys.indexOf(row * 100 + col);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose();

        String folderName = folder.getName();
        // The result is written beside the face folders, for example .../hall/hall_r.png.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    // 辅助方法用于提取文件名中的索引信息
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        // pano_r_1_0.jpg parses to 1*100+0 = 100. Names with fewer than four fields, or with
        // non-numeric fields, get Integer.MAX_VALUE and stay out of the grid.
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // Combine row and column indices for sorting
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // Place unparseable files at the end
            }
        }
        return Integer.MAX_VALUE; // Place files without expected format at the end
    }

    /**
     * 创建存放文件夹
     *
     * @param downloadRequest vr信息
     * @return path路径
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String viewName = downloadRequest.getViewName();
        // 获取当前时间
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        // The caller uses the path that MyUtils.createDirectoriesWithSuffix returns, not the one
        // built above.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
