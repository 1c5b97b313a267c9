/*
 * Downloads every tile of a six-face cube panorama from a tile server, stitches each face's tiles
 * into one PNG, then hands the project folder to MyUtils.cubeToSphere. downloadImage derives the
 * zoom level and base URL from one sample tile URL and asks MyUtils for the tiles per side and the
 * naming style. For each face r, l, u, d, b, f it then queues one download per row and column on
 * the shared 12-thread executor. After each face it runs mergeNewPicture on that executor and
 * blocks on it, so faces are merged one after another. Tiles are saved as
 * viewName_face_row_col.jpg, and the merge relies on that name to order them.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
public class IvrpanoService {
    /**
     * Counts attempts in total, not extra attempts: with 1 the download loop runs once and a
     * failure is final.
     */
    private static final int MAX_RETRIES = 1;
    /**
     * Fixed pool of 12 threads shared by every request this bean serves; it runs both tile
     * downloads and merges, so at most 12 run at once and the rest wait in its queue.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int lastSlashIndex = oldUrl.lastIndexOf("/");
        // Reads a single digit, the second character after the last slash: a tile named
        // l3_f_1_1.jpg gives 3. This assumes the file name starts with one letter followed by a
        // one-digit level.
        int level = Integer.parseInt(oldUrl.substring(lastSlashIndex + 2, lastSlashIndex + 3));
        String baseUrl = extractUrl(oldUrl);
        // Shared by all six faces and never cleared, so each face's allOf also waits for the
        // downloads queued for earlier faces.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Each face gets maxSide × maxSide tiles, numbered from 1 in both directions.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // When true, the tile URLs zero-pad rows and columns below 10.
        boolean beString = MyUtils.beString(level, baseUrl, viewName);

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // 使用 r l u d b f 命名的子文件夹
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // One count per face; each loop iteration counts down in its finally block, so all six
        // counts are gone by the time await is reached.
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                // The helper's return value is discarded, so tiles go to projectFolderPath/<face>
                // exactly as resolved above.
                MyUtils.createDirectoriesWithSuffix(views);
                int startLevel = 1;
                // Rows and columns both run 1..maxSide inclusive; with maxSide 4 this queues 16
                // downloads per face, 96 in total.
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        if (beString) {
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        // Local tile names come from the request's view name, face, row and
                        // column, whichever remote naming style was used.
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // allOf completes once every queued download has finished. downloadImageAsync
                // swallows download errors, so a missing tile doesn't fail this future; it is
                // caught by mergeNewPicture's count check instead.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException mergeError) {
                                log.error("Error merging images in folder: {}", views, mergeError);
                                // Rethrown unchecked so the merge future completes exceptionally
                                // and mergeFuture.get() reports it as an ExecutionException.
                                throw new UncheckedIOException(mergeError);
                            }
                        }, executor);
                // Blocking here serialises the faces: the next face's downloads are queued only
                // after this face has been merged.
                mergeFuture.get(); // 阻塞，确保合并完成
            } catch (Exception e) {
                log.info(e.getMessage());
                // A failure on one face ends the whole request: later faces are not downloaded and
                // cubeToSphere is not called.
                throw new IOException(e.getMessage(), e);
            } finally {
                // 确保无论发生什么，至少会减少计数器
                latch.countDown();
            }
        }
        try {
            latch.await(); // 主线程等待直到计数器为0
            // Reached only after all six faces have been merged into their PNGs inside
            // projectFolderPath.
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Scans from the end for the fourth slash and keeps the prefix including it. For
     * h/x/f/l3/1/l3_f_1_1.jpg the slashes before l3_…, 1, l3 and f are counted, giving h/x/. With
     * fewer than four slashes the whole URL is returned unchanged.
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
        return (position != -1) ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    /**
     * 生成数字格式的瓦片图片 URL
     *
     * @param baseUrl   基础 URL
     * @param level     级别
     * @param c         方向字符 (r, l, u, d, b, f)
     * @param i         行索引，为数字
     * @param j         列索引，为数字
     * @return 生成的 URL
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Removes every "l1." from the directory part. Only text from baseUrl can match, since the
        // appended /lLEVEL/ segment has no dot, and the file name is appended afterwards, so it is
        // never altered.
        String base = baseUrl + c + "/l" + level + "/";
        if (base.contains("l1.")) {
            base = base.replace("l1.", "");
        }
        // E.g. base h/x/, face r, level 3, row 2, col 5 gives h/x/r/l3/2/l3_r_2_5.jpg.
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * 生成字符串格式的瓦片图片 URL
     *
     * @param baseUrl   基础 URL
     * @param level     级别
     * @param c         方向字符 (r, l, u, d, b, f)
     * @param i         行索引 (小于 10 时补零)
     * @param j         列索引 (小于 10 时补零)
     * @return 生成的 URL
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        if (base.contains("l1.")) {
            base = base.replace("l1.", "");
        }
        // Same layout with indices below 10 padded to two digits: row 2, col 12 gives
        // …/l3/02/l3_r_02_12.jpg.
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }



    /**
     * 异步下载并保存图片到本地，最多尝试下载1次。
     *
     * @param newUrl   图片的 URL 地址。
     * @param views    存储图片的文件夹路径。
     * @param picName  图片名称。
     * @param c        图片类型的标识符。
     * @param i        图片的行号。
     * @param j        图片的列号。
     * @return 返回 CompletableFuture<Void> 对象，表示异步操作。
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // Runs on the shared executor; both checked exceptions are logged and dropped, so a failed
        // download doesn't make the returned future fail.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    /**
     * Makes at most MAX_RETRIES attempts, writes the tile only on HTTP 200, and throws IOException
     * if no attempt succeeded.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        int retries = 0;
        boolean success = false;

        while (retries < MAX_RETRIES && !success) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
                connection.setRequestMethod("GET");

                // Any status other than 200 counts as a failed attempt and writes nothing.
                if (connection.getResponseCode() == 200) {
                    Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
                    // Rejects a picName that, once '..' segments are normalised, would place the
                    // tile outside the face folder.
                    requireInside(views, minFilePath);
                    // Copies the body to the file in 8 KB chunks; FileOutputStream truncates an
                    // existing file of the same name.
                    try (InputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                         FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                        byte[] dataBuffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                            fileOutputStream.write(dataBuffer, 0, bytesRead);
                        }
                        // Set only after the body has been fully copied, which ends the loop.
                        success = true;
                    }
                } else {
                    // try-with-resources also accepts a null error stream; only the status and URL
                    // are logged.
                    try (InputStream errorStream = connection.getErrorStream()) {
                        log.error("\u8bbf\u95ee\u65e0\u6548\uff0c\u53ef\u80fd\u8d85\u51fa\u74e6\u7247\u603b\u91cf {} for URL: {}", connection.getResponseCode(), newUrl);
                    }
                    retries++;
                }
            } catch (IOException e) {
                // Network or file errors count as an attempt, just like a bad status.
                log.info("Error during download, retrying...", e);
                retries++;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (!success) {
            throw new IOException("Failed to download image after " + MAX_RETRIES + " attempts");
        }
    }


    /**
     * Sorts the face's .jpg files by row and column, reads them, checks that they form a complete
     * square and draws them into one canvas. Unreadable files are logged and dropped, and their
     * absence then fails the completeness check.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();

        // listFiles returns null if the folder can't be listed, which requireNonNull turns into a
        // NullPointerException. The sort key is row*100+col, so this order holds while columns
        // stay below 100.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))  // 按行列索引排序
                .collect(Collectors.toList());

        // The parallel stream still collects in encounter order, so each tile's index in images
        // matches its sorted position.
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // With no readable tile, no output file is written and the method returns without error.
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // E.g. 16 tiles give 4 per row. 15 tiles, or any file that failed to read, throw instead
        // of producing a partial picture.
        int imagesPerRow = (int) Math.sqrt(images.size());
        if (imagesPerRow * imagesPerRow != images.size() || images.size() != files.size()) {
            throw new IOException("Tile set in folder is incomplete: " + views);
        }

        // Full columns and rows use the first tile's size and the last one uses the bottom-right
        // tile's size: 3 per row with 512 px tiles and a 300 px last tile gives 512*2+300 = 1324
        // px.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                int index = row * imagesPerRow + col;
                BufferedImage img = images.get(index);
                // Tiles are placed at their grid position times the first tile's size, so all
                // tiles except those in the last row and column must share that size.
                g2d.drawImage(img, col * width, row * height, null);
            }
        }

        g2d.dispose();

        String folderName = folder.getName();
        // The PNG is written beside the face folder and named after the parent folder and face,
        // e.g. view1_r.png for view1/r.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} \u5408\u5e76\u5b8c\u6210", outputFileName);
    }

    /**
     * 从文件名中提取行列索引，返回用于排序的合并索引。
     *
     * @param file 文件对象。
     * @return 合并后的排序索引。
     */
    private int extractFileIndices(File file) {
        // The last two '_' parts are taken as row and column, so underscores inside picName don't
        // matter: a_b_r_2_5.jpg gives 2*100+5 = 205. Names with fewer than four parts, or with
        // non-numeric indices, get Integer.MAX_VALUE and sort last.
        String fileName = file.getName();
        String[] parts = fileName.split("_");

        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;  // 返回较大的值表示无效的排序位置
            }
        }

        return Integer.MAX_VALUE;  // 如果文件名不符合预期，则返回较大的值表示无效的排序位置
    }


    /**
     * 创建项目文件夹
     *
     * @param downloadRequest 包含下载路径和项目名称的请求对象
     * @return 返回创建的项目文件夹路径
     * @throws IOException 如果文件夹创建失败
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // 获取当前日期
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // 创建项目文件夹路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "\u5168\u666f\u516d\u9762\u56fe\u4e0b\u8f7d", currentDate + downloadRequest.getProjectName() + "\uff08\u56db\u65b9\u73af\u89c6\uff09", downloadRequest.getViewName());
        // The project folder is downloadPath/<fixed folder>/<yyyyMMdd date + project name +
        // suffix>/<view name>. If the project or view name escapes that fixed folder once
        // normalised, IOException is thrown before anything is created.
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "\u5168\u666f\u516d\u9762\u56fe\u4e0b\u8f7d"), projectFolderPath);
        // The path returned by the helper is the one every face folder is resolved against.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Compares absolute, normalised paths element by element, so base /a/b accepts /a/b/c but not
     * /a/bc.
     */
    private static void requireInside(Path base, Path target) throws IOException {
        if (!target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new IOException("Invalid path: " + target);
        }
    }
}
