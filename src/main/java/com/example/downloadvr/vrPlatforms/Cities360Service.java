/*
 * Downloads the six faces of a tiled cube panorama through a SOCKS proxy, stitches each face's
 * tiles into one PNG, and then passes the project folder to MyUtils.cubeToSphere. downloadImage
 * chooses between two URL layouts. Each layout gets the level from the URL, trims the URL to a
 * base, and asks MyUtils for the highest tile index. It then queues one async download per tile on
 * the shared pool, and for each face waits for those downloads before merging on the same pool.
 * Faces run one after another in the order r, l, u, d, b, f. Tiles are saved as
 * viewName_face_row_col.jpg, and mergeNewPicture reads row and column back from those names to
 * place them.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: cities360
 */

@Service
@Slf4j
public class Cities360Service {
    /**
     * Every tile request opens its connection through this proxy on the local machine.
     */
    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 7897));

    /**
     * First row and column index for the mres_ layout loop; the cube loop starts at 0 instead. It
     * is static and non-final, so a change affects every instance.
     */
    static  int startLevel = 1;
    private static final String platform="";
    @Autowired
    MyUtils myUtils;
    /**
     * Shared by tile downloads and merge steps, so at most twelve tiles are fetched at once. A
     * merge queued behind downloads waits for a free thread.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);// 这里使用固定大小的线程池
    /**
     * Year, month and day as eight digits with no separators, used as a prefix of the project
     * folder name.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * URLs containing "/cube/" use the named-face layout (front/tile/512/...); all others use the
     * mres_ layout.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        if((downloadRequest.getUrl()).contains("/cube/")){
            downloadImageCube(downloadRequest);
        } else {
            downloadImageTiles(downloadRequest);
        }
    }

/**
*   多线程下载各方向瓦片并合并*/
    public void downloadImageTiles(DownloadRequest downloadRequest) throws IOException {
        // Every "https" in the string becomes "http", not only the scheme.
        String oldUrl = downloadRequest.getUrl().replace("https", "http");
        String viewName = downloadRequest.getViewName();
        // The level is read from the full URL before extractUrl cuts it down.
        int level = getLevel(oldUrl);
        // 处理 URL
        String baseUrl = extractUrl(oldUrl);
        // 存储所有的异步任务
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // maxSide is the highest row and column index, and the loops include it, so with
        // startLevel 1 a face gets maxSide × maxSide tiles.
        int maxSide = MyUtils.getIntMaxSide(level,baseUrl,viewName);
        // 判断是否有String型的x,y
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        // 定义方向数组
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        // One count per face. It is counted down in finally, whether the face succeeded or threw.
        CountDownLatch latch = new CountDownLatch(directions.length);
        // Set only when a face throws here; download and merge errors are logged inside their own
        // tasks and leave it false.
        boolean failed = false;
        // 遍历六个视角并创建对应的文件夹
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        if(beString){
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            newUrl = generateTilesUrlInt(baseUrl,  level, c, i, j);
                        }
                        // futures is declared outside the face loop, so it keeps the tiles of
                        // earlier faces, and each face's allOf also covers them.
                        futures.add(downloadImageAsync(newUrl, views, viewName, c, i, j));
                    }
                }
                // The merge runs on the pool only after every listed download completes. get
                // blocks the caller until the merge ends, so faces never overlap.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                         
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                mergeFuture.get();
            } catch (Exception e) {
                // The remaining faces are still processed; the failure only stops the sphere
                // conversion below.
                failed = true;
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
                log.error(e.getMessage(), e);
            } finally {
                // 确保在任务完成后减少计数器
                latch.countDown();
            }
        }
        try {
            // 等待所有任务完成
            latch.await();
            // Thrown only after all six faces were attempted, so their tiles and PNGs stay on
            // disk.
            if (failed) {
                throw new IOException("视角 【" + viewName + "】 下载未完成，跳过全景转换");
            }
            MyUtils.cubeToSphere(projectFolderPath, viewName);
            log.info("视角 【{}】 下载成功", viewName);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without the sphere conversion.
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for tasks to complete", e);
        }
    }

    private String generateTilesUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + "mres_" + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }


    public void downloadImageCube(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        String oldUrl = downloadRequest.getUrl().replace("https", "http");
        String viewName = downloadRequest.getViewName();
        int level = getLevel(oldUrl);
        // 处理 URL
        String baseUrl = extractPanoUrl(oldUrl);
        // 存储所有的异步任务
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        int maxSide = MyUtils.getIntMaxSide(level,baseUrl,viewName);
        // 定义方向数组
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        // 遍历六个视角并创建对应的文件夹
        for (char c : directions) {
            Path tileFolderPath = projectFolderPath.resolve(String.valueOf(c));
            Files.createDirectories(tileFolderPath);
            // Cube indices run from 0 to maxSide inclusive, so a face has (maxSide+1)² tiles.
            for (int i = 0; i <= maxSide; i++) {
                for (int j = 0; j <= maxSide; j++) {
                    String newUrl = generateTileUrlInt(c, i, j, level,baseUrl);
                    // Spaces out submissions in the calling thread. With maxSide 3, the 16 tiles
                    // of a face take at least 1.6 seconds to queue.
                    Thread.sleep(100);
                    futures.add(downloadImageAsync(newUrl, tileFolderPath,downloadRequest.getViewName(), c, i, j));
                }
            }
            // Blocks until every download queued so far and this face's merge finish. Exceptions
            // from get propagate, so cubeToSphere is not reached.
            merge(executor, futures, tileFolderPath);
        }
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * get level
     */
    private int getLevel(String oldUrl) {
        // Takes the single character two places after the last slash as the level; e.g.
        // ".../l3_f_01_01.jpg" gives 3. Only one digit is read.
        if (oldUrl.contains("//360gigapixels.")) {
            int slashIndex = oldUrl.lastIndexOf("/");
            return Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        }
        // Takes the character right after "/512/"; e.g. ".../tile/512/3/0/0.jpg" gives 3. A
        // non-digit there throws NumberFormatException.
        int slashIndex = oldUrl.lastIndexOf("/512");
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 5, slashIndex + 6));
        log.info("瓦片图层级：" + level);
        return level;
    }

    /**
     * 生成两位补零编号的瓦片地址
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        // Example: level 3, face f, i=2, j=11 gives base + "02/l3_f_02_11.jpg". Indices of 10 or
        // more are written unpadded.
        String base = baseUrl + "mres_" + c + "/l" + level + "/";
        return base + (i<10? "0"+i : i) + "/l" + level + "_" + c + "_" + (i<10? "0"+i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    private String extractUrl(String oldUrl) {
        // 移除URL中的视图方向部分，以构建正确的URL结构
        // 截断到向上第4个斜杠之前的部分
        String baseUrl = oldUrl;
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
        if (position != -1) {
            baseUrl = oldUrl.substring(0, position + 1);
        }
        return baseUrl;
    }
    private String extractPanoUrl(String oldUrl) {
        // 移除URL中的视图方向部分，以构建正确的URL结构
        // 截断到向上第6个斜杠之前的部分
        String baseUrl = oldUrl;
        int count = 0;
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 6) {
                    position = i;
                    break;
                }
            }
        }
        if (position != -1) {
            baseUrl = oldUrl.substring(0, position + 1);
        }
        return baseUrl;
    }

    /**
     * 创建项目下载目录
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(FORMATTER);
        // The layout is downloadPath/全景六面图下载/<date><projectName>/<viewName>. A null project name
        // becomes the text "null" through concatenation.
        Path baseFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").normalize();
        Path projectFolderPath = baseFolderPath.resolve(
                Paths.get(currentDate + downloadRequest.getProjectName() + "", viewName)).normalize();
        // After normalization, names containing ".." that leave the base folder, or that collapse
        // onto it, are refused before any directory is made.
        if (!projectFolderPath.startsWith(baseFolderPath) || projectFolderPath.equals(baseFolderPath)) {
            throw new IllegalArgumentException("Invalid project or view name: " + downloadRequest.getProjectName() + ", " + viewName);
        }
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


    /**
     * Maps the face letter to its folder. For example, r with level 3, i=1 and j=2 gives baseUrl +
     * "right/tile/512/3/1/2.jpg".
     */
    private String generateTileUrlInt(char c, int i, int j, int level
            , String baseUrl) {
        String base = "";
        if (c == 'r') {
            base = baseUrl + "right/tile/512/" + level + "/";
        } else if (c == 'l') {
            base = baseUrl + "left/tile/512/" + level + "/";
        }else if (c == 'u') {
            base = baseUrl + "up/tile/512/" + level + "/";
        }else if (c == 'd') {
            base = baseUrl + "down/tile/512/" + level + "/";
        }else if (c == 'f') {
            base = baseUrl + "front/tile/512/" + level + "/";
        }else if (c == 'b') {
            base = baseUrl + "back/tile/512/" + level + "/";
        }
        return base + i + "/" + j + ".jpg";
    }
    /**
     * 异步的下载图片方法
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views
            , String picName, char c
            , int i, int j) {
        // The future completes normally even when the tile is missing, because
        // downloadAndSaveImage logs its IOExceptions instead of rethrowing them.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, c, i, j), executor);
    }

    /**
     * 下载完切出来图存图
     */
    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // Waits for every future in the list, which can include tiles of earlier faces.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(tileFolderPath);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                    }
                }, executor);
        mergeFuture.get();
    }

    /**
     * 下载最小片存图
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection(proxy);
            connection.setRequestMethod("GET");
            // Only the connect timeout is set; a server that accepts and then stalls is not
            // limited here.
            connection.setConnectTimeout(1000); // 设置连接超时时间
            int responseCode = connection.getResponseCode();
            // A non-200 response writes no file, so the merge leaves a transparent gap at that
            // position.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }
            Path viewsFolder = views.normalize();
            // Example: picName "hall", face f, i=2, j=3 gives "hall_f_2_3.jpg". That name is what
            // extractFileIndices parses.
            Path minFilePath = viewsFolder.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg").normalize();
            // Refuses a picName whose separators or ".." would place the file outside the face
            // folder.
            if (!viewsFolder.equals(minFilePath.getParent())) {
                throw new IOException("Invalid tile file name: " + minFilePath);
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // Removes a partly written tile so the merge never reads a truncated image.
                Files.deleteIfExists(minFilePath);
                throw e;
            }
        } catch (IOException e) {
            // Logged and swallowed, so the calling future and the face still count as successful.
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 把切的图拼起来
     */
    private void mergeNewPicture(Path views) throws IOException {
        // 获取目录下所有的jpg文件
        File tileFolder = views.toFile();
        // listFiles returns null when the folder can't be listed, which raises
        // NullPointerException here. Sorting by the row*100+col key orders tiles row-major.
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());
        // 计算每行放置的图像数量
        // 假设图像是按行主序存储的，计算网格大小
        // 并行读取图像
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        // ImageIO.read can also return null for an unsupported format. Nulls stay
                        // in tiles so its indexes line up with files and keys.
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());
        // Null-free copy used only for the empty check and the tile sizes.
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        // 按文件名中的行列编号计算网格大小，编号从0或1开始
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // Lowest index across rows and columns: 0 for cube tiles and 1 for mres_ tiles. Unparsable
        // names (MAX_VALUE) are ignored.
        int first = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.min(k / 100, k % 100)).min().orElse(0);
        // Grid side from the highest index. For indices 1..4 with first 1, the side is 4 - 1 + 1 =
        // 4. The square-root fallback applies only when no name parses.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100) - first + 1).max().orElse((int) Math.sqrt(images.size()));
        // 确定输出图像的尺寸
        // 假设所有图像尺寸相同
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // The last sorted tile is the bottom-right one and may be a smaller edge tile. With
        // 512-pixel tiles, a 200-pixel last tile and a side of 3, the width is 512*2 + 200 = 1224.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        // 创建Graphics2D对象并绘制图像
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds the tile whose key matches this cell. With first 1, cell (0,2) looks up
                // 1*100 + 3 = 103.
                int index = keys.indexOf((row + first) * 100 + col + first);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();
        // 生成输出文件路径
        String folderName = tileFolder.getName();
        // Named after the parent folder and the face, e.g. "<viewFolder>_f.png", and written
        // beside the face folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        // 保存合并后的图像
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    // 辅助方法：从文件名中提取图像列和行的索引
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        // Uses the last two "_" parts, so underscores inside picName do not shift the row and
        // column.
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // Example: "hall_f_2_3.jpg" gives 2*100 + 3 = 203. An index of 100 or more would
                // overlap the row part.
                return rowIndex * 100 + colIndex; // 为了简化排序，确保行索引优先
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // Unparsable names sort last and are skipped in the grid calculation.
                return Integer.MAX_VALUE; // 将无法解析的文件放到最后
            }
        }
        return Integer.MAX_VALUE; // 将无法解析的文件放到最后
    }

}
