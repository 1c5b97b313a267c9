/*
 * Downloads a tiled cube panorama face by face, stitches each face's tiles into one PNG, and then
 * passes the project folder to MyUtils.cubeToSphere. downloadImage reads the tile level and base
 * URL from a sample tile URL, asks MyUtils for the tiles per side and the number style, and
 * submits one task per tile to the bean's shared pool. After a face's tiles finish,
 * mergeNewPicture runs on the same pool, and the caller blocks on it before starting the next
 * face. Tile file names carry the row and column that extractFileIndices decodes for ordering and
 * placement.
 */
package com.example.downloadvr.vrPlatforms.hn360;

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
public class Hunan360 {
    private static final String platform = "";
    /**
     * The pool lives as long as the bean and is shared by every call for tile downloads and face
     * merges, so concurrent calls compete for its twelve threads.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * > 按瓦片下载六个面的图片，逐面合并，最后调用cubeToSphere。
     * @param downloadRequest 类型为DownloadRequest的对象，因此它包含此代码所需的必要数据。
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);

        // Declared outside the face loop, so it accumulates futures across faces, and each face's
        // allOf also covers the earlier, already finished tiles.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Bounds both tile loops below; beString picks zero-padded or plain numbers for the tile
        // URLs.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        // Start tasks for each directory (r, l, u, d, b, f)

        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // Counted down once per face in the finally; since each face blocks on its merge, all six
        // counts are made by the time await is reached.
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                // 创建子目录
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);

                // Download images for the current direction
                for (int i = 1; i <= maxSide; i++) {
                    for (int j = 1; j <= maxSide; j++) {
                        // 拼接
                        String newUrl;
                        if (beString) {
                            newUrl = generateTileUrlString(level, baseUrl, c, i, j);
                        } else {
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // After all images in the current direction are downloaded, merge them
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                // Merge the images for this direction
                                mergeNewPicture(views);
                            } catch (IOException ioException) {
                                // Handle merge errors
                                log.error("Error merging images in folder: {}", views, ioException);
                            }
                        }, executor);

                // Wait for the merge to complete before moving on to the next direction
                mergeFuture.get();
            } catch (Exception e) {
                log.info(e.getMessage());
                throw e;
            }finally {
                latch.countDown();
            }
        }
        // 等待所有方向处理完成
        try {
            // Wait for all the tasks to finish
            latch.await();

            // Perform the final step after all directions are processed
            MyUtils.cubeToSphere(projectFolderPath, viewName);

        } catch (Exception e) {
            // Handle any exceptions
            log.info(e.getMessage());
            throw e;
        }
    }

    // 拼接
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Plain numbers, e.g. face r, level 3, row 1, column 12 gives <base>r/l3/1/l3_r_1_12.jpg.
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    private int getLevel(String oldUrl) {
        int lastSlash = oldUrl.lastIndexOf("/");
        // Reads the single character two places after the last slash, so "/l3_f_01_01.jpg" yields
        // 3. A two-digit level is cut to its first digit, and a non-digit there throws
        // NumberFormatException.
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            // Counts slashes from the end and stops at the fourth, which is kept in the result,
            // e.g. ".../pano/f/l3/01/l3_f_01_01.jpg" gives ".../pano/". With fewer than four
            // slashes the whole URL is returned.
            if (oldUrl.charAt(i) == '/' && ++count == 4) {
                position = i;
                break;
            }
        }
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    // 拼接url
    private String generateTileUrlString(int level, String baseUrl, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        // Numbers below 10 get a leading zero, e.g. row 3, column 12 gives
        // <base>r/l3/03/l3_r_03_12.jpg.
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName,
                                                       char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                // Wrapping keeps the cause while failing the future, and that makes the face's
                // allOf fail.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * > 下载图像并将其保存到指定路径。
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A non-200 tile is skipped without an exception, so the merge leaves that area empty.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                return; // 或者抛出异常
            }

            // Saved under plain row and column numbers, e.g. "hall_r_2_3.jpg", whatever padding
            // the URL used; extractFileIndices parses this form.
            Path minFilePath = views.resolve(picName + "_" + c  + "_" + i  + "_" + j + ".jpg");

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.info("Error during download", e);
            throw e;
        }
    }

    /**
     * 合并该方向的所有图片
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // listFiles returns null when the path is not a directory or cannot be read, and
        // requireNonNull turns that into a NullPointerException. Sorting by row*100+column puts
        // the tiles in row order, with unparseable names last.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices)) // 按 i 和 j 排序
                .collect(Collectors.toList());

        // Read all images in parallel
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());

        // An empty folder, or one with no readable tile, produces no output file.
        if (images.stream().noneMatch(Objects::nonNull)) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // The largest tile width and height set the grid cell size used to place every tile.
        int width = images.stream().filter(Objects::nonNull).mapToInt(BufferedImage::getWidth).max().getAsInt();
        int height = images.stream().filter(Objects::nonNull).mapToInt(BufferedImage::getHeight).max().getAsInt();
        int combinedWidth = 0;
        int combinedHeight = 0;
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            BufferedImage img = images.get(k);
            if (img == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // index % 100 is the column and index / 100 is the row. The canvas reaches the far
            // edge of the farthest tile, e.g. 512-pixel cells with a 300-pixel tile in column 2
            // give 512 + 300 = 812. The encoding holds only while columns stay below 100.
            combinedWidth = Math.max(combinedWidth, (index % 100 - 1) * width + img.getWidth());
            combinedHeight = Math.max(combinedHeight, (index / 100 - 1) * height + img.getHeight());
        }
        BufferedImage combinedImage = new BufferedImage(combinedWidth, combinedHeight,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            BufferedImage img = images.get(k);
            if (img == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // The top-left corner of tile (i, j) is ((j-1)*width, (i-1)*height). Areas no tile
            // covers stay transparent in the ARGB canvas.
            g2d.drawImage(img, (index % 100 - 1) * width, (index / 100 - 1) * height, null);
        }
        g2d.dispose();
        // 获取当前文件夹名称作为输出文件名称
        String folderName = folder.getName();
        // Written one level up and named after that parent folder plus the face letter, e.g.
        // parent "hall" and face r give "hall_r.png".
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }


    // Helper method to extract i and j from file names
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // Takes the last two underscore parts, so "hall_r_2_3.jpg" gives 2*100+3 = 203
                // even when the view name contains underscores. Fewer than four parts, or
                // non-numeric values, give Integer.MAX_VALUE.
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }


    // 创建项目文件夹
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        // The path returned by createDirectoriesWithSuffix, not the one built above, becomes the
        // project folder used for all faces.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


}
