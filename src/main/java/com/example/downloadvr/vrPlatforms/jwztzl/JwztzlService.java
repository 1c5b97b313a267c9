/*
 * Fetches the six faces of a tiled cube panorama whose tile URLs are derived from one sample URL,
 * merges each face's tiles into a PNG and then calls MyUtils.cubeToSphere on the project folder.
 * downloadImage queues a face's grid of downloads on a shared 12-thread pool. It then waits on a
 * merge chained after them before starting the next face. Tile files are named with their row and
 * column, which extractFileIndices decodes so mergeNewPicture can sort and place them. Paths built
 * from request values go through requireInside before use.
 */
package com.example.downloadvr.vrPlatforms.jwztzl;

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

/**
 * A default singleton bean, so simultaneous requests all share the one executor below.
 */
@Slf4j
@Service
public class JwztzlService {
    private static final String platform = "()";
    /**
     * Shared by download tasks and the merge task; newFixedThreadPool's result is a
     * ThreadPoolExecutor, so the cast succeeds.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);


    /**
     * Returns only after each face is merged and cubeToSphere has run. A face error is logged and
     * rethrown unchanged, which ends the loop and leaves later faces unfetched. A failed merge
     * surfaces as ExecutionException from mergeFuture.get. Failed tiles never fail the call.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        //接受请求
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        log.info("原始请求" + oldUrl);
        //解析请求
        //解析瓦片图层级
        int level = getLevel(oldUrl);
        //获取通用部分地址
        String baseUrl = extractUrl(oldUrl);
        // Never cleared between faces, so each allOf also covers tiles of faces already merged.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Created before getMaxSide runs, so the project folder exists even when that call throws.
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Bounds both the row and column loops, giving maxSide squared requests per face.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        // Fixed face order; each letter also names a subfolder and appears in URLs and tile names.
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};

        // 创建 CountDownLatch
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            //匹配单方向请求
            Path views = projectFolderPath.resolve(String.valueOf(c));
            // Outside the try, so a failure here propagates straight out, without the log call or
            // latch countdown.
            MyUtils.createDirectoriesWithSuffix(views);
            try {
                // Row i and column j start at 1, matching the (i-1) and (j-1) offsets used in
                // mergeNewPicture.
                for (int i = 1; i <= maxSide; i++) {
                    for (int j = 1; j <= maxSide; j++) {
                        String newUrl;
                        if (beString) {
                            //生成新的组合-补零字符型
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            //生成新的组合-标准整数型
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        // viewName becomes the saved file's prefix; the task is only queued here.
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // Download futures normally complete without error because errors are swallowed,
                // so the merge runs over whatever tiles were saved.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                                // Turns the checked exception into one a Runnable may throw; get
                                // then reports it wrapped in ExecutionException.
                                throw new UncheckedIOException(e);
                            }
                        }, executor);

                // 在继续下一个方向之前，等待合并完成
                mergeFuture.get();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Precise rethrow: only IOException, InterruptedException and ExecutionException
                // can reach here, all declared by the method.
                throw e;
            } finally {
                latch.countDown();
            }
        }
        // The finally block already counted the latch down once per face, so await returns at
        // once; mergeFuture.get did the waiting.
        try {
            // 等待所有线程完成
            latch.await();
            //切图后的文件生成等距柱状图
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Wraps any failure of await or the sphere conversion as IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Values below 10 get one leading zero: level 3, face 'u', row 4, column 11 gives baseUrl +
     * "u/l3/04/l3_u_04_11.jpg".
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        //生成新的请求
        String base = baseUrl + c + "/l" + level + "/";
        // Logged once per tile, so a face with maxSide 8 writes this 64 times.
        log.info("基本路径:{}", base);
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    /**
     * Takes the single character two places after the last slash, so only one digit is read. Too
     * short a URL or a non-digit there throws before any folder is made.
     */
    private int getLevel(String oldUrl) {
        //地址最后一个"/"之后的层级数字，如 l3_1_5 中的 3
        int lastSlash = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    private String extractUrl(String oldUrl) {
        int count = 0;
        int index = -1;

        // 从后向前查找第4个 "/" 的索引
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    index = i;
                    break;
                }
            }
        }

        // 返回子字符串，包括第4个 "/" 之前的字符
        return index != -1 ? oldUrl.substring(0, index + 1) : oldUrl;
    }

    /**
     * Same layout without padding: level 3, face 'u', row 4, column 11 gives baseUrl +
     * "u/l3/4/l3_u_4_11.jpg".
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * Errors are logged and not rethrown, so the future completes normally when a tile is lost.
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
     * Only an HTTP 200 response is saved, as <picName>_<face>_<row>_<col>.jpg. Other statuses are
     * logged with no file written, so missing grid positions simply leave gaps. IOExceptions,
     * including a requireInside rejection, are logged here instead of propagating.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                //地址无效
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + "响应:" + connection.getResponseCode());
                connection.disconnect();
            } else {
                Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
                // picName is the request's viewName, so a name resolving outside the face folder
                // is rejected; the catch below then skips the tile.
                requireInside(views, minFilePath);
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                     FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    // read returns -1 at end of stream. Each chunk is at most 8 KB, and only
                    // bytesRead bytes are written.
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            }
        } catch (IOException e) {
            log.info("Error during download, retrying...", e);
        }
    }

    /**
     * Combines one face folder's tiles into <parent name>_<face>.png beside the folder, so
     * .../view1/d becomes .../view1/view1_d.png. Writes nothing when no tile decodes.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Orders tiles by row*100+column. listFiles gives null for an unlistable folder, which
        // requireNonNull turns into NullPointerException.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Order survives the parallel collect, so tiles and files share indexes. An unreadable
        // file stays in the list as null, as does any file ImageIO has no reader for.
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

        // 计算合并后的图片尺寸
        int width = images.get(0).getWidth();
        // Offsets come from the first decoded tile's size; a smaller edge tile still fits because
        // its own size is added below.
        int height = images.get(0).getHeight();
        int combinedWidth = 0;
        int combinedHeight = 0;
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            // Null tiles and names that failed to parse (Integer.MAX_VALUE) take no space on the
            // canvas.
            if (tiles.get(k) == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // index % 100 is the column and index / 100 the row. A row-4 tile 100 pixels high
            // under 256-pixel tiles ends at 3*256+100 = 868.
            combinedWidth = Math.max(combinedWidth, (index % 100 - 1) * width + tiles.get(k).getWidth());
            combinedHeight = Math.max(combinedHeight, (index / 100 - 1) * height + tiles.get(k).getHeight());
        }
        // ARGB leaves any uncovered grid cell transparent.
        BufferedImage combinedImage = new BufferedImage(combinedWidth, combinedHeight,
                BufferedImage.TYPE_INT_ARGB);

        // 在新图像上绘制每个图像
        Graphics2D g2d = combinedImage.createGraphics();
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            if (tiles.get(k) == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // Row 2, column 3 under 256-pixel tiles is drawn at x = 512, y = 256.
            g2d.drawImage(tiles.get(k), (index % 100 - 1) * width, (index / 100 - 1) * height, null);
        }
        g2d.dispose();

        // Generate the output file name
        String folderName = folder.getName();
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));

        log.info("{} 合并完成", outputFileName);
    }

    /**
     * Uses only the last two underscore fields, so "a_b_l_3_7.jpg" gives 3*100+7 = 307 whatever
     * the prefix holds. This stays unambiguous while columns stay below 100. Names with fewer than
     * four fields or non-numeric parts become Integer.MAX_VALUE, which sorts last and is skipped
     * when merging.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // Combine to get a single sortable value
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // Put it at the end if not parsable
            }
        }
        return Integer.MAX_VALUE; // Put it at the end if not properly formatted
    }

    /**
     * Builds downloadPath/全景六面图下载/<today yyyyMMdd><projectName><platform>/<viewName>. A
     * projectName or viewName that normalizes out of its parent fails a check; for example ".." as
     * viewName lands on the download folder. The returned folder comes from
     * MyUtils.createDirectoriesWithSuffix.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path downloadFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载");
        Path projectFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform);
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        requireInside(downloadFolder, projectFolder);
        requireInside(projectFolder, projectFolderPath);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Both paths are made absolute and normalized. The target must then sit strictly under base,
     * so a name that normalizes to base itself, such as "" or ".", fails. Path.startsWith matches
     * whole elements, so /x/ab is not under /x/a.
     */
    private static void requireInside(Path base, Path target) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (normalizedTarget.equals(normalizedBase) || !normalizedTarget.startsWith(normalizedBase)) {
            throw new IOException("Path is outside of its folder: " + target);
        }
    }
}
