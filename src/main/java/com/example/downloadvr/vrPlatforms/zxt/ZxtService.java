/*
 * Downloads the six faces of a cube panorama as tiles, stitches each face into one PNG, then
 * passes the project folder to MyUtils.cubeToSphere. downloadImage reads the level and base URL
 * from the request URL and creates a dated project folder. For each direction it submits one async
 * download per row and column on a shared 12-thread pool, then blocks on a merge task on that same
 * pool before moving to the next direction. Tiles are saved as viewName_direction_row_col.jpg, and
 * the merge step depends on that naming to sort them back into grid order.
 */
package com.example.downloadvr.vrPlatforms.zxt;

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
public class ZxtService {

    /**
     * Appended to the dated project folder name in createProjectFolder.
     */
    private static final String platform = "()";
    /**
     * A single pool serves both tile downloads and face merges.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {

        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        log.info("原始请求" + oldUrl);

        //获取全景图的等级
        int level = getLevel(oldUrl);
        // 获取原始请求URL的基础部分
        String baseUrl = extractUrl(oldUrl);


        // Created once, outside the direction loop, so it keeps the futures of earlier directions
        // and each later allOf also waits on those, which are already complete.
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);

        //计算每面每边的瓦片数
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);

        // Define all directions you will handle here
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // Directions run one after another and each counts down in finally, so the count is
        // already zero when await is reached on the normal path.
        CountDownLatch latch = new CountDownLatch(directions.length); // Latch to signal completion of all tasks

        for (char c : directions) {
            // Each face gets its own subfolder, named by the single direction character, e.g. "r".
            Path views = projectFolderPath.resolve(String.valueOf(c));
            MyUtils.createDirectoriesWithSuffix(views);
            try {

                //从1开始到maxSide   i 代表的是行号
                int startLevel = 1;
                // Rows and columns are 1-based and inclusive; with maxSide 3 this makes 9 tiles
                // per face.
                for (int i = startLevel; i <= maxSide; i++) {
                    //从1开始到maxSide   j 代表的是列号
                    for (int j = startLevel; j <= maxSide; j++) {
                        //生成正确的图片链接
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        // Download failures are logged inside the task, so these futures do not
                        // complete exceptionally on IO errors and allOf is not failed by a missing
                        // tile.
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // When all image downloads for a direction are complete, merge the new pictures
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                // Runs only after every collected download has finished, so the
                                // folder holds all tiles that were saved.
                                mergeNewPicture(views);
                            } catch (IOException ioException) {
                                log.error("Error merging images in folder: {}", views, ioException);
                            }
                        }, executor);

                // Wait for the current merge to complete before proceeding
                mergeFuture.get();
            } catch (Exception e) {
                log.error("Error processing direction: {}", c, e);
                // Rethrowing leaves the loop, so the remaining directions and the sphere
                // conversion are skipped; finally still counts the latch down.
                throw e;
            } finally {
                latch.countDown(); // Decrement count after processing each direction
            }
        }

        // Wait for all tasks to complete
        try {
            latch.await(); // Wait for all directions to be processed

            // Runs only after all six faces have been merged into PNGs in the project folder.
            MyUtils.cubeToSphere(projectFolderPath, viewName);

        } catch (Exception e) {
            log.error("Error converting cube to sphere: {}", projectFolderPath, e);
            // Any failure is rethrown as IOException, keeping the original as the cause.
            throw new IOException(e.getMessage(), e);
        }


    }
    //获取全景图等级  比如1   2   3
    private int getLevel(String oldUrl) {
        int lastSlash = oldUrl.lastIndexOf("/");
        // Reads exactly one character, two positions after the last slash: for a tail
        // "/l2_f_1_1.jpg", index +1 is 'l' and +2 is '2', giving level 2. A non-digit there throws
        // NumberFormatException.
        return Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
    }

    // 获取原始请求URL的基础部分
    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        // Loop from the end of the string to find the 4th '/'
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    position = i;
                    break;
                }
            }
        }
        // If the 4th '/' is found, return the substring up to that position; otherwise return the original string
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    // 生成新的瓦片URL（整数）
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    //异步下载瓦片图片
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // IOException and InterruptedException are logged and swallowed here, so the returned
        // future still completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor); // Use a given executor to manage threads
    }

    //下载瓦片图片
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // Any non-200 answer is read as a tile beyond the face's real grid; the tile is
            // skipped, and a short set can then fail the square check in mergeNewPicture.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg").normalize();
            // picName comes from the request's view name, so a name whose normalized path leaves
            // the face folder is rejected; this IOException is caught below and only logged.
            if (!minFilePath.startsWith(views.normalize())) {
                throw new IOException("Invalid tile file name: " + picName);
            }

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // Copies in 8192-byte chunks, writing only the bytes actually read; both streams
                // close via try-with-resources.
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // Catches connect, read, write and path-check errors alike, logs them and returns,
            // leaving that tile absent.
            log.info("Error during download, retrying...", e);
        }
    }

    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();

        // Retrieve all image files and sort them by their row and column indices
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Load images in parallel
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        // ImageIO.read also returns null for unrecognized formats; dropped files
                        // shift every later tile's grid position.
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // Assuming square grid, calculate rows and columns based on the number of files
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // Nine tiles give 3 per row; eight give 2, and since 2*2 is not 8 the set is rejected.
        int imagesPerRow = (int) Math.sqrt(images.size());
        if (imagesPerRow * imagesPerRow != images.size()) {
            throw new IOException("Incomplete tile set in folder: " + views);
        }

        // Create a new image to merge all slices into
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        // Draw each image into the combined image in grid order
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                int index = row * imagesPerRow + col;
                BufferedImage img = images.get(index);
                // Offsets always use the first tile's width and height, so list order must match
                // row-major grid order.
                g2d.drawImage(img, col * width, row * height, null);
            }
        }

        g2d.dispose();

        // Construct output file name based on folder name and export it
        String folderName = folder.getName();
        // Written beside the face folders, named after the parent folder and direction, e.g.
        // parentName_f.png.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    private int extractFileIndices(File file) {
        // Assuming file names are formatted like 'prefix_direction_row_column.jpg'
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) { // Ensure the file name can be split into at least four parts
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // Row 2, column 3 gives 203; ordering holds while columns stay below 100.
                return rowIndex * 100 + colIndex; // Calculate a unique index by combining row and column
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // Unparseable names get the largest key and sort after all valid tiles.
                return Integer.MAX_VALUE; // Sorts unparseable names to the end
            }
        }
        return Integer.MAX_VALUE; // Invalid file name format
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path baseFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").normalize();
        // The path is downloadPath, a fixed subfolder, then the yyyyMMdd date joined with project
        // name and platform, then the view name.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName).normalize();
        // Rejects project or view names that normalize outside the fixed subfolder or collapse
        // onto it.
        if (!projectFolderPath.startsWith(baseFolder) || projectFolderPath.equals(baseFolder)) {
            throw new IOException("Invalid project or view name");
        }
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

}
