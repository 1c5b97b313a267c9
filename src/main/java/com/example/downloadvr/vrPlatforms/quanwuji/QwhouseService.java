/*
 * Downloads the six cube faces of one panorama view as tile grids, stitches each face into a PNG
 * and then converts the faces into a sphere image. downloadImage derives the zoom level and a base
 * URL from the sample tile URL, asks MyUtils for the grid side length, and queues one download per
 * tile on a shared 12-thread pool. Faces are handled one after another: each face waits for its
 * tiles and its merge before the next face starts. Tiles go into a per-face folder under the
 * project folder, the merged face images are written into the project folder itself, and
 * cubeToSphere runs on that folder last.
 */
package com.example.downloadvr.vrPlatforms.quanwuji;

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
public class QwhouseService {
    /**
     * Shared by every request to this service; tile downloads and merge steps both run here, so at
     * most 12 of them proceed at once.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // The face order r, l, u, d, b, f sets both the subfolder names and the letter placed in
        // each tile URL.
        char[] chars = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        // Counted down once per face in the finally block; because the loop handles the faces in
        // turn, the count is already zero when await is reached.
        CountDownLatch latch = new CountDownLatch(chars.length);
        for (char c : chars) {
            Path views = projectFolderPath.resolve(String.valueOf(c));
            createDirectories(views);
            try {
                // Rows and columns both run from 1 to maxSide, so with maxSide 3 a face queues 9
                // tiles, from 1_1 to 3_3.
                for (int i = 1; i <= maxSide; i++) {
                    for (int j = 1; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // The futures list is never cleared, so for later faces allOf also covers earlier
                // faces' tiles, which are already done; the merge starts on the pool only after
                // every queued download has finished.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);

                // Blocking here keeps the faces sequential; any exception from the wait or the
                // merge is logged below, and the loop moves on to the next face.
                mergeFuture.get();
            }catch (Exception e){
                log.info(e.getMessage());
            } finally {
                latch.countDown();
            }
        }
        // Interruption is passed through unchanged; any other failure of the sphere step is
        // wrapped in an IOException that names the project folder.
        try {
            latch.await();
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        } catch (Exception e) {
            log.error("Error converting cube faces to sphere: {}", projectFolderPath, e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
            }
            throw new IOException("Sphere conversion failed: " + projectFolderPath, e);
        }
    }

    /**
     * Reads the single character two places after the last slash, so "l2_f_1_1.jpg" gives 2; only
     * one-digit levels can be read, and a non-digit there throws NumberFormatException.
     */
    private int getLevel(String oldUrl) {
        int lastSlash = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    // Cuts the URL back to (and including) the fourth slash from the end.
    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        // For "…/pano/f/l2/1/l2_f_1_1.jpg" the slashes before the file, the row, the level and the
        // face are counted, leaving "…/pano/"; with fewer than four slashes the URL is returned
        // whole.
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

    /**
     * Rebuilds the part that extractUrl removed: base "…/pano/", level 2, face f, row 1 and column
     * 3 give "…/pano/f/l2/1/l2_f_1_3.jpg".
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // An IOException or interruption is logged inside the task, so a tile that cannot be
        // fetched or saved this way does not fail the combined future in downloadImage.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // Any status other than 200 skips the tile without writing a file, and the merge later
            // leaves that grid cell empty.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                connection.disconnect();
                return;
            }
            // Named view_face_row_col.jpg, such as "v_f_2_3.jpg"; extractFileIndices reads the
            // last two parts back as row and column.
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
            // The view name comes from the request, so the resolved path must lie strictly inside
            // the face folder before anything is written.
            if (!isInside(views, minFilePath)) {
                throw new IOException("Tile file path is outside the view folder: " + minFilePath);
            }

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // Errors from connecting, the path check or copying are logged and the method returns;
            // no further attempt is made for this tile here.
            log.info("Error during download, retrying...", e);
        }
    }

    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Only .jpg files are taken, ordered by their row*100+col key, with unparseable names
        // sorted last; listFiles returns null if the folder cannot be read, which requireNonNull
        // turns into an exception.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());
        // Unreadable files stay in tiles as null so that tiles, files and keys keep matching
        // positions; collect on a parallel stream still keeps the sorted order.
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
        // Every full tile is taken to share the first tile's size, which becomes the grid step.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest row or column number found, so keys 101 to 303 give 3; only
        // when no name parses does it fall back to the square root of the tile count.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Edge tiles can be smaller, so the canvas is step*(n-1) plus the last tile's size:
        // 512-pixel tiles with a last tile of 200 in a 3x3 grid give 1224 pixels a side.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Cells are looked up by key rather than by list position, so a missing tile
                // leaves a transparent gap instead of shifting the others.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();
        String folderName = folder.getName();
        // The parent of a face folder is the project folder named after the view, so this writes
        // e.g. "v_f.png" into the folder handed to cubeToSphere.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    /**
     * Turns "v_f_2_3.jpg" into 2*100+3 = 203; names with fewer than four parts or non-numeric
     * indices give Integer.MAX_VALUE. Columns of 100 or more would share keys with the next row.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }

        }
        return Integer.MAX_VALUE;
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // The project folder is download path / 全景六面图下载 / date as yyyyMMdd + project name + a
        // fixed suffix / view name.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        Path baseFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载");
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载",  currentDate + downloadRequest.getProjectName() + "（全屋记）", downloadRequest.getViewName());
        // Project and view names come from the request; a path that normalizes to outside, or
        // exactly onto, the base folder is refused.
        if (!isInside(baseFolder, projectFolderPath)) {
            throw new IOException("Project folder is outside the download folder: " + projectFolderPath);
        }
        createDirectories(projectFolderPath);
        return projectFolderPath;
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before comparing;
     * the target must lie strictly below base, not equal it.
     */
    private static boolean isInside(Path base, Path target) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        return normalizedTarget.startsWith(normalizedBase) && !normalizedTarget.equals(normalizedBase);
    }

    /**
     * Files.createDirectories also creates any missing parent folders.
     */
    private Path createDirectories(Path path) throws IOException {
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
        return path;
    }

}
