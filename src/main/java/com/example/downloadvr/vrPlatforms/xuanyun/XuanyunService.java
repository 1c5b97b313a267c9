/*
 * Downloads the six cube faces of a panorama from a URL into a dated project folder, then passes
 * that folder to MyUtils.cubeToSphere. downloadImage picks the mode from the character before the
 * URL's last dot. A letter means each face is one whole image, fetched by downloadByLetter through
 * RestTemplate on its own 12-thread pool. Otherwise the URL names a tile: its level and prefix
 * drive a grid of tile URLs per face, downloaded on the shared executor and stitched by
 * mergeNewPicture into one PNG per face. Each face runs to completion before the next starts, and
 * every write path is first checked with isInside against its base folder.
 */
package com.example.downloadvr.vrPlatforms.xuanyun;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class XuanyunService {


    /**
     * Built once from the injected builder; only downloadByLetter uses it, while tile downloads
     * open plain HttpURLConnections.
     */
    private final RestTemplate restTemplate;
    /**
     * Shared by all calls of this singleton service for both tile downloads and the per-face merge
     * step, so at most 12 of these tasks run at once across concurrent requests.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    /**
     * Face letters, used as the URL segment, the per-face subfolder name, and the filename suffix;
     * the array length also sizes both latches.
     */
    private static final char[] CHARS = {'r', 'l', 'u', 'd', 'b', 'f'};
    /**
     * Produces the eight-digit date prefix of the project folder name.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");


    public XuanyunService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }


    /**
     * 下载文件
     *
     * @param downloadRequest 下载请求
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest)
            throws IOException, InterruptedException, ExecutionException {
        // Precondition: the URL must contain a dot with at least one character before it, or
        // charAt below throws.
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int dotIndex = oldUrl.lastIndexOf(".");
        char charBeforeDot = oldUrl.charAt(dotIndex - 1);

        // A URL such as ".../pano_f.jpg" ends in a face letter and takes the single-image path;
        // one ending "_1_1.jpg" ends in a digit and is treated as a tile.
        if (Character.isLetter(charBeforeDot)) {
            downloadByLetter(downloadRequest);
            return;
        }

        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Used as both the row and column bound, so each face requests a square maxSide by maxSide
        // grid, indices starting at 1.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);

        // Each face is awaited synchronously inside the loop, so by the time the loop ends the
        // latch is already at zero and the await below returns at once.
        CountDownLatch latch = new CountDownLatch(CHARS.length);

        for (char c : CHARS) {
            Path views = projectFolderPath.resolve(String.valueOf(c));
            createDirectories(views);

            try {
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        // For tile (2,3) of face 'f' at level 3 this yields baseUrl +
                        // "f/l3/2/l3_f_2_3.jpg".
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // The futures list is never cleared, so for later faces allOf also covers earlier
                // faces' tasks, which are already complete; the merge starts only once this face's
                // whole grid has finished or one task has failed.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException mergeException) {
                                log.error("Error merging images in folder: {}", views, mergeException);
                                throw new CompletionException(mergeException);
                            }
                        }, executor);

                // Blocking here makes faces strictly sequential; a failed tile or merge arrives as
                // an ExecutionException, is rethrown below, and stops the remaining faces and the
                // sphere conversion.
                mergeFuture.get();

            } catch (Exception e) {
                log.error("Error downloading view: {}", c, e);
                throw e;
            } finally {
                latch.countDown();
            }
        }

        try {
            latch.await();
            // Runs only when all six faces downloaded and merged without an exception.
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error("Error converting cube to sphere: {}", projectFolderPath, e);
            throw e;
        }

        log.info("图名 {}，级别 {}", downloadRequest.getViewName(), level);

    }

    /**
     * 获取级别
     *
     * @param oldUrl 旧地址
     * @return 层级
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        // Reads the single character two places after the last slash, so for ".../l3_f_1_1.jpg"
        // the level is 3; only one-digit levels parse.
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }


    /**
     * 下载带有字母的图片
     *
     * @param downloadRequest 下载请求
     */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        // A pool local to this call, shut down on every exit path below, separate from the shared
        // executor field.
        ExecutorService executor = Executors.newFixedThreadPool(12);
        String url = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(FORMATTER);
        // Same layout as createProjectFolder, but a bad path here is logged and returns instead of
        // throwing.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（炫云）", viewName);
        // Rejects names containing ".." or similar segments that would normalize to a path outside
        // the download root.
        if (!isInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath)) {
            log.error("Project folder is outside of download folder: {}", projectFolderPath);
            executor.shutdown();
            return;
        }
        try {
            createDirectories(projectFolderPath);
        } catch (IOException e) {
            log.error("Error creating project folder: {}", projectFolderPath, e);
            executor.shutdown();
            throw new UncheckedIOException(e);
        }
        CountDownLatch latch = new CountDownLatch(CHARS.length);
        for (char c : CHARS) {
            int dotIndex = url.lastIndexOf('.');
            // Swaps the single character before the dot for each face letter, e.g.
            // ".../pano_f.jpg" becomes ".../pano_r.jpg".
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);
            log.info("访问地址：" + finalImageUrl);
            executor.submit(() -> {
                try {
                    ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);
                    // Responses that are not 200 or carry no content type are skipped without
                    // writing a file, and the latch still counts down.
                    if (response.getStatusCode() == HttpStatus.OK && response.getHeaders().getContentType() != null) {
                        String contentType = response.getHeaders().getContentType().getSubtype();
                        // The extension comes from the media subtype, so an image/jpeg reply is
                        // saved as viewName_r.jpeg.
                        String fileName = downloadRequest.getViewName() + "_" + c + "." + contentType;
                        Path filePath = projectFolderPath.resolve(fileName);
                        if (!isInside(projectFolderPath, filePath)) {
                            log.error("File is outside of project folder: {}", filePath);
                            return;
                        }
                        File file = filePath.toFile();
                        log.info(file.getAbsolutePath());
                        // An existing file is overwritten in place rather than skipped.
                        if (file.exists() || file.createNewFile()) {
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(Objects.requireNonNull(response.getBody()));
                            } catch (IOException e) {
                                log.error("Error writing file: {}", file.getAbsolutePath(), e);
                            }
                        } else {
                            log.info("Failed to create file: " + file.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    log.error("Error downloading image from URL: {}", finalImageUrl, e);
                } finally {
                    latch.countDown();
                }
            });
        }
        // 在所有任务完成之后，调用 MyUtils.cubeToSphere 处理图片
        try {
            // Each task counts down in its finally block, so failed downloads do not block this
            // wait; cubeToSphere still runs with whatever faces were written.
            latch.await(); // 等待所有下载任务完成
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for tasks to complete", e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * 获取url开头的地址
     *
     * @param oldUrl 旧url
     * @return 前缀
     */
    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        // Walks backwards to the fourth slash from the end, which for
        // ".../pano/f/l3/1/l3_f_1_1.jpg" is the one after "pano".
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/' && ++count == 4) {
                position = i;
                break;
            }
        }
        // Keeps the trailing slash so generateTileUrlInt can append the face letter directly; with
        // fewer than four slashes the whole URL is returned.
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    /**
     * 获取新地址
     *
     * @param baseUrl 基础地址
     * @param level   层级
     * @param c       字符
     * @param i       i
     * @param j       j
     * @return 新的地址
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Rebuilds the four trailing segments removed by extractUrl: face, level, row folder, and
        // the tile file name.
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * 异步下载图片
     *
     * @param newUrl  新地址
     * @param views   文件夹路径
     * @param picName 图名
     * @param c       字符
     * @param i       i
     * @param j       j
     * @return 返回异步
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                // Wrapping the checked exception lets the future complete exceptionally, which
                // propagates through allOf to the merge future.
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * 下载并保存图片
     *
     * @param newUrl  新地址
     * @param views   文件夹地址
     * @param picName 图名
     * @param c       字符
     * @param i       i
     * @param j       j
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            // A non-200 reply is treated as a tile beyond the grid and returns normally, leaving a
            // gap that the merge simply does not draw.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            if (!isInside(views, minFilePath)) {
                throw new IOException("File is outside of folder: " + minFilePath);
            }
            // Streams the body straight to disk in 8 KB chunks rather than buffering the whole
            // tile in memory.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] data = new byte[8192];
                int count;
                while ((count = in.read(data, 0, 8192)) != -1) {
                    fileOutputStream.write(data, 0, count);
                }
            }
        } catch (IOException ioException) {
            log.error("Error during download: {}", newUrl, ioException);
            throw ioException;
        }
    }

    /**
     * 合并图片
     *
     * @param views 所有图片集合的文件夹
     * @throws IOException IO异常
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Only .jpg files count, sorted by the row*100+col key so the first entry is the top-left
        // tile; listFiles returning null fails here.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Collecting a parallel stream keeps encounter order, so tiles stays index-aligned with
        // files and keys; unreadable files stay as null placeholders.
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
        // Nulls are dropped only for sizing; lookups below still go through the aligned tiles
        // list.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // Every tile is assumed to share the first tile's size except edge tiles, which may be
        // smaller.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest row or column seen, so keys 101 through 303 give 3; sqrt of
        // the image count is the fallback when no name parses.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Full tiles fill all but the last row and column, and the last image, the bottom-right
        // tile, supplies the edge size: three 512-pixel columns with a 300-pixel final tile give
        // 1324 pixels.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Looks up each grid cell by its key; a missing tile leaves that area transparent
                // in the ARGB canvas.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();

        String folderName = folder.getName();
        // Written beside the face folder as parentFolder_face.png, e.g. viewName_f.png for folder
        // f.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    /**
     * 提取文件名的数字
     *
     * @param file 限定文件类型
     * @return 文件数字
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        // For "view_f_2_3.jpg" the last two parts give row 2 and column 3, so the key is 203;
        // underscores in the view name do not matter because only the last two parts are read.
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // Keys stay unique only while the column index is below 100.
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;
            }
        }
        // Names that do not match sort last and are excluded from the grid size calculation.
        return Integer.MAX_VALUE;
    }

    /**
     * 创建项目文件夹路径
     *
     * @param downloadRequest 下载请求
     * @return 项目文件夹路径
     * @throws IOException IO异常
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（炫云）", downloadRequest.getViewName());
        // Throws instead of creating anything when the project or view name would escape the
        // download root.
        if (!isInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath)) {
            throw new IOException("Project folder is outside of download folder: " + projectFolderPath);
        }
        createDirectories(projectFolderPath);
        return projectFolderPath;
    }

    /**
     * 判断路径是否位于基础文件夹内
     *
     * @param base   基础文件夹
     * @param target 目标路径
     * @return 是否在基础文件夹内
     */
    private static boolean isInside(Path base, Path target) {
        // Both paths are normalized first, so "root/a/../../x" no longer starts with "root"; the
        // comparison is per path element, not per character.
        return target.normalize().startsWith(base.normalize());
    }

    /**
     * 创建文件夹
     *
     * @param path 文件夹地址
     * @throws IOException IO异常
     */
    private Path createDirectories(Path path) throws IOException {
        // Files.createDirectories already accepts existing directories, so the check only skips
        // the call.
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
        return path;
    }

}
