/*
 * Downloads the six cube faces of a tiled panorama, stitches each face into a PNG, then hands the
 * project folder to MyUtils.cubeToSphere. downloadImage derives a level and base URL from one
 * sample tile URL and queues one download per grid position on a shared 12-thread pool. Tiles are
 * saved as viewName_face_row_col.jpg so that extractFileIndices can recover their grid position
 * when mergeNewPicture runs. Paths built from request values pass through requireInside before
 * use. Download and merge errors are logged and not rethrown, so a failed tile only leaves a blank
 * area.
 */
package com.example.downloadvr.vrPlatforms.zhaofangshiyanshi;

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
public class JinFuYunService {
    /**
     * Appended to the dated project folder name in createProjectFolder.
     */
    private static final String platform = "()";
    /**
     * Shared by every request to this service; it runs both the tile downloads and the per-face
     * merge steps.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // 获得图层级
        int level = getLevel(oldUrl);
        // 获得原始url
        String baseUrl = extractUrl(oldUrl);
        // Never cleared between faces, so the allOf built for a later face also waits on every
        // download queued for earlier faces.
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // 六个方向
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // One count per face; each face counts down in the finally block even when its downloads
        // or merge throw.
        CountDownLatch latch = new CountDownLatch(directions.length);

        // Number of tiles along one edge at this level; each face is fetched as a maxSide by
        // maxSide grid with 1-based row and column indices.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        for (char c : directions) {
            // 创建方向文件夹
            Path views = projectFolderPath.resolve(String.valueOf(c));
            createDirectories(views);
            try {
                // 遍历文件下对应的图片名字
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        // Every position from 1 to maxSide in both directions is requested; a
                        // position answered with a non-200 status just writes no file.
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                // Blocks until this face is merged, so faces are handled one after another even
                // though their tiles download in parallel.
                mergeFuture.get(); // 等待合并任务完成

            } catch (Exception e) {
                // A failure for one face is only logged and the loop continues with the next face.
                log.info(e.getMessage());
            } finally {
                latch.countDown();
            }
        }

        // Each face has already counted down inside the loop before this point, so the await
        // returns at once and the conversion uses whatever PNGs were produced.
        try {
            // 等待所有图像文件下载完成
            latch.await();
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        } catch (Exception e) {
            log.info(e.getMessage());
        }
    }

    // 获得图层级
    private int getLevel(String oldUrl) {
        // Reads the single character two places after the last slash, the digit after the tile
        // name's leading letter: for a/b/f/l3/1/l3_f_1_1.jpg the level is 3. Only one character is
        // read, and a non-digit throws NumberFormatException.
        int lastSlashIndex = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(lastSlashIndex + 2, lastSlashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    // 获得原始url
    private String extractUrl(String oldUrl) {
        // 获得从右数第4个/的位置
        int count = 0;
        int position = -1;
        // Scans from the end counting slashes: in a/b/f/l3/1/l3_f_1_1.jpg the fourth slash from
        // the right is the one before f, so the result is a/b/.
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    position = i;
                    break;
                }
            }
        }
        // 如果找到了第4个 '/'，则截取字符串
        if (position != -1) {
            // The fourth slash is kept so the face letter can be appended directly; with fewer
            // than four slashes the URL comes back unchanged.
            return oldUrl.substring(0, position + 1);
        } else {
            return oldUrl;
        }
    }

    // 整数url生成
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Rebuilds the part extractUrl cut away: base a/b/, level 3, face f, row 1, column 2 gives
        // a/b/f/l3/1/l3_f_1_2.jpg.
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/" + "l" + level + "_" +
                c + "_" + i + "_" + j + ".jpg";
    }

    // 异步下载
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // Checked errors are logged inside the task, so they do not fail the allOf that
        // downloadImage waits on.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    // 下载图片
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A non-200 response leaves no file for this position, and the merge draws nothing
            // there.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                return;
            }
            // picName comes from the request's view name, so the resolved file must stay strictly
            // inside the face folder before any bytes are written.
            Path minFilePath = requireInside(views, views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg"));
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // Logged and not rethrown, so the caller sees success and this tile is absent from the
            // merge.
            log.info("Error during download, retrying...", e);
        }
    }

    // 合并图片
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();

        // listFiles returns null when the folder cannot be listed, which requireNonNull turns into
        // a NullPointerException; sorting by extractFileIndices orders tiles row by row, e.g. 101,
        // 102, 201.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Collecting a parallel stream keeps encounter order, so tiles, files and keys share
        // indices; a file that fails to read, or that ImageIO has no reader for, stays as a null
        // entry holding its slot.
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

        // Every tile is placed at a multiple of the first tile's size, so all rows and columns
        // except the last are expected to share it.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // Grid size is the largest row or column number among parsed names: keys 101 through 303
        // give 3. The square root of the image count is used only when no name parses. The key
        // encoding assumes indices below 100.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));

        // 创建最终图像，调整尺寸以处理不规则的最后一行图片
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        // The canvas above is full tiles for all but the last row and column plus the last sorted
        // tile's size: 512-pixel tiles, 3 per row and a 300-pixel last tile give 1324. ARGB leaves
        // missing tiles transparent.
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds the file for this 1-based row and column; a missing or unreadable tile is
                // skipped.
                int index = keys.indexOf((row + 1) * 100 + col + 1);

                BufferedImage img = index >= 0 ? tiles.get(index) : null;

                // 直接放置图片到最终图像中
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose();

        // 获取文件夹名，进行命名
        String folderName = folder.getName();
        // Written to the face folder's parent, named after that parent and the face letter, e.g.
        // 瓦片_view_r.png, so it is not among the .jpg tiles of the face folder.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info(outputFileName + " 合并完成");
    }


    // 提取文件名中的行号和列号
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");

        // Uses the last two underscore parts, so underscores inside the view name do not shift
        // them: view_r_2_3.jpg gives 203. Shorter names or non-numeric indices get
        // Integer.MAX_VALUE, which sorts last and is left out of the grid size.
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 使用行号和列号进行排序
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
        // The folder is downloadPath/全景六面图下载/<date as
        // yyyyMMdd><projectName><platform>/瓦片_<viewName>.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + platform, "瓦片_" + viewName);
        // Rejects project or view names that would resolve outside the download base, such as ones
        // containing '..'.
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath);
        createDirectories(projectFolderPath);
        return projectFolderPath;
    }

    // 确认路径位于基础文件夹之内
    private static Path requireInside(Path base, Path target) throws IOException {
        // Both paths are made absolute and normalized before comparing, so base/x/../../y is
        // caught; a target equal to the base is refused too, and the target is returned as given,
        // not normalized.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (normalizedTarget.equals(normalizedBase) || !normalizedTarget.startsWith(normalizedBase)) {
            throw new IOException("Path is outside of base folder: " + target);
        }
        return target;
    }

    // 创建文件夹
    private void createDirectories(Path path) throws IOException {
        // Files.createDirectories also succeeds on an existing directory; the check only skips the
        // call.
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
    }


}
