/*
 * Downloads the six faces of a cube-map panorama tile by tile, stitches each face into one PNG and
 * then passes the project folder to MyUtils.cubeToSphere. downloadImage derives the tile level and
 * base URL from one sample tile link and gets the tiles per side from MyUtils. Face by face, it
 * queues one download per x,y pair on a 12-thread pool. mergeNewPicture then reads the saved tiles
 * back and places them on a grid by the x,y parsed from their file names, and each merge is
 * awaited before the next face is queued.
 */
package com.example.downloadvr.vrPlatforms.mgk;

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

@Slf4j
@Service
public class MgkService {

    //平台名
    private static final String platform = "()";

    // 创建一个线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);




    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        log.info("原始请求" + oldUrl);

        // level: 图片的层级
        int level = getLevel(oldUrl);
        // baseUrl: 基础链接，为倒数第4个"/"及之前的字符串
        String baseUrl = extractUrl(oldUrl);
        // Shared by all faces and never cleared, so the wait for a later face also covers the
        // tasks queued for earlier faces.
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // 获取正方体边长，也是x，y的最大数量
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // 获取六个面,方向
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        // 初始化倒计时
        CountDownLatch latch = new CountDownLatch(directions.length);

        for (char c : directions) {
            // 创建viewName\c面文件夹地址
            Path views = projectFolderPath.resolve(String.valueOf(c));
            // 创建viewName\c 的文件夹,已自动重命名
            MyUtils.createDirectoriesWithSuffix(views);

            try {
                // Both indices run from 1 to maxSide inclusive, so maxSide 4 queues 16 downloads;
                // positions the server rejects leave no file.
                for (int i = 1; i <= maxSide; i++) {
                    for (int j = 1; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // 等待所有下载任务完成
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
                    try {
                        mergeNewPicture(views);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", views, e);
                        // Makes mergeFuture fail, so get() below throws ExecutionException for
                        // this face.
                        throw new UncheckedIOException(e);
                    }
                }, executor);
                // 阻塞等待完成合并
                mergeFuture.get();
            } catch (Exception e) {
                log.error("处理 {} 面失败", c, e);
                // Rethrowing ends the face loop, so later faces are never downloaded and the
                // sphere step is skipped.
                throw e;
            } finally {
                // 倒计时
                latch.countDown();
            }
        }
        try {
            // 等待所有平面处理完成
            latch.await();
            // 六个面合成全景图
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error("全景图合成失败", e);
            throw new IOException(e.getMessage(), e);
        }
    }


    /**
     * Scans backwards counting slashes and keeps everything up to and including the fourth from
     * the end, e.g. .../tiles/x/l1/3/l1_f_3_1.jpg gives .../tiles/; with fewer than four slashes
     * the link comes back unchanged.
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
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    private int getLevel(String oldUrl) {
        // level: 图片的层级
        int lastSlash = oldUrl.lastIndexOf("/");
        // Reads the one character two places after the last slash, which is the digit after the
        // file name's leading l: l3_f_1_1.jpg gives 3, and a non-digit there throws
        // NumberFormatException.
        int level = Integer.parseInt(oldUrl.substring(lastSlash + 2, lastSlash + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    /**
     * @param baseUrl 不带分辨率的baseurl
     * @return 具体图片的url
     */
    private String generateTileUrlInt(String baseUrl, int level, char cubeDirection, int x, int y) {
        // E.g. base .../tiles/, level 3, face f, x 2 and y 5 give .../tiles/f/l3/2/l3_f_2_5.jpg.
        return baseUrl + cubeDirection + "/l" + level + "/" + x + "/l" + level + "_" + cubeDirection + "_" + x + "_" + y + ".jpg";
    }

    /**
     * Wrapping the checked exceptions in CompletionException lets the allOf wait in downloadImage
     * see the failure.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            // Only a 200 response writes a file, named viewName_face_x_y.jpg so extractFileIndices
            // can recover x and y; any other status is logged and leaves an empty cell in the
            // merged face.
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // 确保响应成功
            if (connection.getResponseCode() == 200) {
                // 拼出单个瓦片图路径
                Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192); FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + "响应:" + connection.getResponseCode());
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * @param views 某一面的瓦片文件夹路径
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile(); // 转换为File对象以便使用
        // List to collect and sort the file paths based on x, y coordinates
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles())).filter(file -> file.isFile() && file.getName().endsWith(".jpg")).sorted(Comparator.comparing(this::extractFileIndices)).collect(Collectors.toList());

        // Unreadable files stay in as nulls so indices here line up with files and keys; collect
        // keeps encounter order even on a parallel stream.
        List<BufferedImage> tiles = files.parallelStream().map(file -> {
            try {
                return ImageIO.read(file);
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e);
                return null;
            }
        }).collect(Collectors.toList());
        List<BufferedImage> images = tiles.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // The first readable tile's size is the grid step for every cell.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();

        // 按文件名中的x、y编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest x or y in any parsed key, e.g. keys 101 to 404 give 4; if
        // no name parsed, it falls back to the square root of the tile count.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // The canvas side is n-1 full steps plus the size of the highest-key tile, the
        // bottom-right one: with 512-pixel tiles, n of 4 and a 300-pixel last tile, that is
        // 3*512+300 = 1836.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(), height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // A missing key or an unreadable file leaves that cell transparent.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose(); // 清理图形上下文

        // 获取当前文件夹的名称
        String folderName = folder.getName();

        // 使用父文件夹名称和当前文件夹名称作为合并后的图片名称
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        // 写入合并后的新图片到父文件夹
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    // 提取文件名中的x、y索引并组成一个唯一数值用于排序
    private int extractFileIndices(File file) {
        // For view_f_2_3.jpg the split gives view, f, 2 and 3.jpg, so the key is 203; fewer than
        // four parts or non-numeric indices give Integer.MAX_VALUE, which sorts last and is
        // ignored when sizing the grid.
        String fileName = file.getName();
        // 假设文件名格式为 "..._x_y.jpg"
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 假设列号小于100
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // 对于格式不正确的文件名，返回一个较大的数值，使其排在末尾
                return Integer.MAX_VALUE;
            }
        }
        // 如果文件名不符合预期，也返回一个较大的数值
        return Integer.MAX_VALUE;
    }

    /**
     * Builds downloadPath/全景六面图下载/<yyyyMMdd><projectName>()/viewName and returns the path MyUtils
     * hands back, which later steps use as the project folder.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

}
