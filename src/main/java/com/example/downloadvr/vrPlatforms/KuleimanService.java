/*
 * Downloads the six cube faces of a panorama from one sample tile URL, stitches each face into a
 * PNG and then calls MyUtils.cubeToSphere on the project folder. downloadImage picks one of two
 * URL layouts: downloadByKlm when the URL contains "klm", otherwise downloadByK with its
 * level/row/column scheme. Both queue one async download per tile on the common pool, then merge
 * each face after its downloads and block until that merge ends. Tiles are saved as
 * viewName_face_row_col.jpg, and the merge orders them by that name. Download failures are only
 * logged, so missing tiles surface as merge errors.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
public class KuleimanService {
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String url = downloadRequest.getUrl();
        // A plain substring test anywhere in the URL, host included.
        if (url.contains("klm")) {
            // klm 类型
            downloadByKlm(downloadRequest);
        } else {
            // 其他类型
            downloadByK(downloadRequest);
        }
    }

    /**
     * 下载 k 类型的瓦片图片
     * @param downloadRequest 包含下载信息的请求对象
     * @throws IOException 如果发生 I/O 错误
     * @throws InterruptedException 如果线程中断
     * @throws ExecutionException 如果任务执行发生错误
     */
    public void downloadByK(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        // Level and base URL are derived from the sample tile URL exactly as getLevel and
        // extractUrl describe; maxSide then sets maxSide × maxSide tiles per face.
        String  oldUrl  = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // 获取图片的基础 URL
        String baseUrl  = extractUrl(oldUrl);
        // 获取图片的层级
        int level = getLevel(oldUrl);
        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // 存储所有的下载任务
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // 获取每边的最大瓦片数
        int               maxSide       = MyUtils.getMaxSide(level, baseUrl, viewName);
        // When true, rows and columns below 10 are zero-padded in the tile URLs.
        boolean beString = MyUtils.beString(level,baseUrl,viewName);

        // 使用 r l u d b f 命名的子文件夹
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 创建一个按方向计数的倒计时门闩
        CountDownLatch latch = new CountDownLatch(directions.length);
                // The futures list isn't cleared per face, so each face's merge waits for this
                // face's downloads and all earlier ones.
                for (char c : directions) {
                    try {
                        // 创建子文件夹
                        Path views = projectFolderPath.resolve(String.valueOf(c));
                        // Files.createDirectories succeeds if the face folder already exists, and
                        // the merge reads every .jpg found in it.
                        Files.createDirectories(views);
                        // 创建下载任务
                        int startLevel = 1;
                        // Rows and columns run 1..maxSide inclusive; maxSide 3 gives 9 downloads
                        // per face.
                        for (int i = startLevel; i <= maxSide; i++) {
                            for (int j = startLevel; j <= maxSide; j++) {
                                String newUrl;
                                if (beString) {
                                    newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                                } else {
                                    newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                                }
                                // 异步下载并保存图片
                                futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                            }
                        }
                        // 等待所有文件下载完成后再合并
                        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                                .thenRunAsync(() -> {
                                    try {
                                        mergeNewPicture(views);
                                    } catch (IOException mergeError) {
                                        log.error("Error merging images in folder: {}", views, mergeError);
                                        // The unchecked rethrow makes mergeFuture.get() throw
                                        // ExecutionException, which the catch below logs and
                                        // rethrows.
                                        throw new UncheckedIOException(mergeError);
                                    }
                                });
                        // Blocks so faces are merged strictly in r, l, u, d, b, f order. The merge
                        // runs on the common pool because no executor is passed.
                        mergeFuture.get(); // 确保合并完成后再继续
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        // Rethrown unchanged, which the throws clause allows; the loop stops at
                        // the first failing face and cubeToSphere is skipped.
                        throw e;
                    }finally {
                        // 确保无论发生什么，至少会减少计数器
                        latch.countDown();
                    }
                }
        try {
            // Each loop iteration already counted down, so this proceeds straight to cubeToSphere
            // once all faces merged.
            latch.await(); // 主线程等待直到计数器为0
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns normally without calling cubeToSphere.
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for tasks to complete", e);
        }
    }

    /**
     * 异步下载并保存图片
     * @param newUrl 下载图片的 URL
     * @param views 保存图片的目录路径
     * @param picName 图片名称
     * @param c 图片方向字符
     * @param i 图片行索引
     * @param j 图片列索引
     * @return 返回一个 CompletableFuture，用于异步执行下载任务
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // 使用 runAsync 方法异步运行下载任务
        return CompletableFuture.runAsync(() -> {
            // 调用 downloadAndSaveImage 方法下载并保存图片
            downloadAndSaveImage(newUrl, views, picName, c, i, j);
        });
    }

    /**
     * 从给定的旧 URL 中提取基础 URL
     *
     * @param oldUrl 旧的 URL
     * @return 基础 URL
     */
    private String extractUrl(String oldUrl) {
        // Keeps the prefix up to and including the fourth slash from the end:
        // h/x/f/k3/1/k3_f_1_1.jpg gives h/x/. With fewer than four slashes the URL is returned
        // unchanged.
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
     * 从给定的旧 URL 中获取图片的层级
     *
     * @param oldUrl 旧的 URL
     * @return 图片的层级
     */
    private int getLevel(String oldUrl) {
        int lastSlashIndex = oldUrl.lastIndexOf("/");
        // Second character after the last slash, read as one digit: k3_f_1_1.jpg gives 3. It
        // throws NumberFormatException if that character isn't a digit.
        return Integer.parseInt(oldUrl.substring(lastSlashIndex + 2, lastSlashIndex + 3));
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
        // E.g. base h/x/, face r, level 3, row 2, col 5 gives h/x/r/k3/2/k3_r_2_5.jpg; this layout
        // strips no "l1." text.
        String base = baseUrl + c + "/k" + level + "/";
        return base + i + "/k" + level + "_" + c + "_" + i + "_" + j + ".jpg";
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
        String base = baseUrl + c + "/k" + level + "/";
        // Pads indices below 10 only: row 2, col 12 gives …/k3/02/k3_r_02_12.jpg.
        return base + (i < 10 ? "0" + i : i) + "/k" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    /**
     * 下载 klm 类型的瓦片图片并保存到指定路径
     *
     * @param downloadRequest 下载请求对象
     * @throws IOException          如果文件夹创建失败或者下载失败
     * @throws InterruptedException 如果线程在操作过程中被中断
     * @throws ExecutionException   如果异步任务执行过程中发生错误
     */
    public void downloadByKlm(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // In this layout the single character before the last slash is the face letter.
        int lastSlashIndex = oldUrl.lastIndexOf('/');
        String baseUrl = null;
        if (lastSlashIndex != -1) {
            // Drops the last slash and the character before it: h/x/f/klm_1klm1.jpg gives h/x/,
            // and each face then appends its own letter.
            baseUrl = oldUrl.substring(0, lastSlashIndex - 1);
        } else {
            log.info("No '/' found in the URL.");
        }
        // Tiles per side come from MyUtils using only the base URL; this layout has no level and
        // no padding flag.
        int maxSide = MyUtils.getKlmIntMaxSide(baseUrl);
        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
        // One count per face, decremented in each iteration's finally block.
        CountDownLatch latch = new CountDownLatch(ch.length);
        for (char c : ch) {
            try {
                String replaceUrl = baseUrl + c;
                Path views = projectFolderPath.resolve(String.valueOf(c));
                Files.createDirectories(views);
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        // E.g. base h/x/, face r, row 2, col 5 gives h/x/r/klm_2klm5.jpg; indices
                        // are never padded here.
                        String newUrl = replaceUrl + "/klm_" + i + "klm" + j + ".jpg";
                        // Copies of the loop counters, because the lambda can only capture
                        // effectively final variables.
                        int finalI = i;
                        int finalJ = j;
                        // Runs on the common pool; downloadAndSaveImage logs failures instead of
                        // throwing, so this future doesn't fail for a missing tile.
                        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                            downloadAndSaveImage(newUrl, views, downloadRequest.getViewName(), c, finalI, finalJ);
                        });
                        // Collected across all faces, so each face's allOf below also covers
                        // downloads of earlier faces.
                        futures.add(future);
                    }
                }
                // 等待所有文件下载完成后再合并
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException mergeError) {
                                log.error("Error merging images in folder: {}", views, mergeError);
                                throw new UncheckedIOException(mergeError);
                            }
                        });
                // Blocks until this face's PNG is written or its merge fails, before the next face
                // is queued.
                mergeFuture.get(); // 确保合并完成后再继续
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Rethrown as is, so the first failing face ends the method and later faces are
                // skipped.
                throw e;
            } finally {
                // 确保无论发生什么，至少会减少计数器
                latch.countDown();
            }
        }
        try {
            latch.await(); // 主线程等待直到计数器为0
            // Runs only after every face merged; an exception here is logged and rethrown
            // unchanged.
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 下载并保存单个图片的方法
     *
     * @param newUrl   图片 URL
     * @param outputDirectory 保存图片的输出文件夹
     * @param picName   图片名称
     * @param c         方向字符 (r, l, u, d, b, f)
     * @param i         行索引
     * @param j         列索引
     */
    private void downloadAndSaveImage(String newUrl, Path outputDirectory, String picName, char c, int i, int j) {
        // Makes a single attempt with 3-second connect and read timeouts. A non-200 status, a
        // timeout or any IOException is logged, and the method returns normally without a complete
        // tile.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(3000);  // 连接超时3秒
            connection.setReadTimeout(3000);     // 读取超时3秒

            // 添加 Referer 头字段
            connection.setRequestProperty("referer", "https://www.kuleiman.com/");
            // getResponseCode sends the request, so the timeouts and referer header must be set
            // before this call.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 请求成功
                Path minFilePath = outputDirectory.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
                // Rejects a picName that, once normalised, would put the tile outside the face
                // folder; that IOException is caught and logged below.
                requireInside(outputDirectory, minFilePath);
                // Copies the body to the file in 8 KB chunks; an existing file of the same name is
                // truncated.
                try (InputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                     FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                // Logs the status and URL only; no file is written for this tile.
                log.error("\u8bbf\u95ee\u65e0\u6548\uff0c\u53ef\u80fd\u8d85\u51fa\u74e6\u7247\u603b\u91cf {} for URL: {}", responseCode, newUrl);
            }
        } catch (IOException e) {
            // Covers URL, connection, timeout and file errors alike; none reach the caller.
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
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
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The yyyyMMdd date comes from the system default time zone.
        String currentDate = LocalDate.now().format(formatter);

        // 创建项目文件夹路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(),
                "\u5168\u666f\u516d\u9762\u56fe\u4e0b\u8f7d",
                currentDate + downloadRequest.getProjectName() + "\uff08\u9177\u96f7\u66fc\uff09",
                downloadRequest.getViewName());
        // If the project or view name escapes downloadPath/<fixed folder> once normalised,
        // IOException is thrown before any folder is created.
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "\u5168\u666f\u516d\u9762\u56fe\u4e0b\u8f7d"), projectFolderPath);
        // The path returned by the helper is what every face folder is resolved against.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Compares absolute, normalised paths element by element, so /a/b accepts /a/b/c but not
     * /a/bc.
     */
    private static void requireInside(Path base, Path target) throws IOException {
        if (!target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new IOException("Invalid path: " + target);
        }
    }
/**
 * Stitches one face folder into a PNG. Files are ordered by row*100+col parsed from the last two
 * '_' parts of the name, so a .jpg without numeric tails throws NumberFormatException out of the
 * sort. Any unreadable tile aborts the merge, and the tile count must be a perfect square.
 */
private void mergeNewPicture(Path views) throws IOException {
    File folder = new File(String.valueOf(views));

    // 获取文件夹下的所有 .jpg 文件，并按照文件名中的行号、列号排序
    List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
            .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
            .sorted(Comparator.comparingInt(file -> { String[] parts = file.getName().replace(".jpg", "").split("_"); return Integer.parseInt(parts[parts.length - 2]) * 100 + Integer.parseInt(parts[parts.length - 1]); }))
            .collect(Collectors.toList());

    // 读取图片文件并转换为 BufferedImage 对象
    List<BufferedImage> images = files.parallelStream()
            .map(file -> {
                try {
                    // ImageIO.read returns null for a format it can't decode, which the check
                    // below treats like a read error.
                    return ImageIO.read(file);
                } catch (IOException e) {
                    log.error("Error reading image file: {}", file, e);
                    return null;
                }
            })
            .collect(Collectors.toList());
    // Nulls are kept in the list, so a single unreadable tile fails the whole face here.
    if (images.contains(null)) {
        throw new IOException("Failed to read tile image in folder: " + views);
    }

    // 获取第一张图片的宽度和高度
    int width = images.get(0).getWidth();
    // The first tile's size is the step between grid positions for every tile.
    int height = images.get(0).getHeight();

    // 计算每行需要放置的图片数量
    int imagesPerRow = (int) Math.sqrt(images.size());
    // E.g. 9 tiles give 3 per row, while 8 throw.
    if (imagesPerRow * imagesPerRow != images.size()) {
        throw new IOException("Incomplete tile set in folder: " + views + ", tiles: " + images.size());
    }

    // 创建一个新的 BufferedImage 对象来保存合并后的图片
    BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
            height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
            BufferedImage.TYPE_INT_ARGB);

    // 将每张图片绘制到合并后的图片上
    for (int row = 0; row < imagesPerRow; row++) {
        for (int col = 0; col < imagesPerRow; col++) {
            // Row-major index into the sorted list, e.g. row 1, col 2 with 3 per row gives index
            // 5.
            int index = row * imagesPerRow + col;
            BufferedImage img = images.get(index);
            // A Graphics2D is created and disposed per tile; all of them draw onto the same
            // canvas.
            Graphics2D g2d = combinedImage.createGraphics();
            g2d.drawImage(img, col * width, row * height, null);
            g2d.dispose();
        }
    }

    // 输出到指定文件夹上一级
    String folderName = new File(String.valueOf(views)).getName();
    // Named after the parent folder and face, e.g. view1_r.png for view1/r.
    String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
    File   outputFile     = new File(views.getParent().toString(), outputFileName);
    // Written beside the face folder, replacing any file of the same name.
    ImageIO.write(combinedImage, "PNG", outputFile);
}
}
