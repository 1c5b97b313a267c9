/*
 * Downloads tiled cube-face images for every capture point of one panorama project that answers,
 * stitches each face into one PNG and passes each point's folder to MyUtils.cubeToSphere.
 * downloadImage reads the tile count from the URL and probes point numbers 50 down to 1 through
 * filterPosition. For each point that answers 200 it walks the six faces: the first
 * downloadImageAsync queues the tiles, downloadAndSaveImage fetches them on the shared 12-thread
 * executor, and mergeNewPicture joins them once every queued download ends. Points and faces run
 * one after another because downloadImage blocks on each merge; only the tiles of one face
 * download in parallel.
 */
package com.example.downloadvr.vrPlatforms.leju;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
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
public class LejuService {

    /**
     * Highest point number probed; numbers are written as two digits, so this must stay below 100.
     */
    private final static int position = 50;

    // 创建一个ThreadPoolExecutor实例,设置线程池大小为12
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    // 方向与URL中视图编号的对应关系
    private static final Map<Character, String> directionToViewMap = new HashMap<>();

    static {
        // Maps each face letter to the digit that replaces the character before the last '.' in
        // the URL; HashMap iteration visits the faces in hash order, not in this order.
        directionToViewMap.put('u', "0");
        directionToViewMap.put('d', "5");
        directionToViewMap.put('f', "1");
        directionToViewMap.put('r', "2");
        directionToViewMap.put('b', "3");
        directionToViewMap.put('l', "4");
    }

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // 根据URL获取瓦片级数
        int level = getLevel(oldUrl);
        // The point number is the two characters from positionL up to positionR; filterPosition
        // always writes exactly two digits, so these offsets and viewPot stay valid for every
        // rewritten URL.
        int positionL = oldUrl.lastIndexOf("?") - 8;
        int positionR = oldUrl.lastIndexOf("?") - 6;
        int viewPot = oldUrl.lastIndexOf(".") - 1;
        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Shared by every face and point of this call, so each allOf below also covers tiles that
        // have already finished.
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // 开始逐个点位请求
        for (int p = position; p > 0; p--) {
            // null means the probe got no 200; that point is then skipped and no folders are made
            // for it.
            String newPositionUrl = filterPosition(oldUrl, positionL, positionR, p);
            // 创建点位文件夹（点位不存在则跳过）
            if (newPositionUrl != null) {
                Path positions = projectFolderPath.resolve(String.valueOf(p < 10 ? "0" + p : p));
                createDirectories(positions);
                // 遍历六个方向
                for (Map.Entry<Character, String> entry : directionToViewMap.entrySet()) {
                    char direction = entry.getKey();
                    String viewNumber = entry.getValue();
                    Path views = positions.resolve(String.valueOf(direction));
                    createDirectories(views);
                    String newPositionAndViewUrl = newPositionUrl.substring(0, viewPot) + viewNumber + newPositionUrl.substring(viewPot + 1);
                    downloadImageAsync(downloadRequest, futures, level, direction, newPositionAndViewUrl, views);
                    // 合并图片（异步）
                    CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                            .thenRunAsync(() -> {
                                // Runs only if every queued tile succeeded; otherwise allOf fails,
                                // this step is skipped and mergeFuture.get() throws
                                // ExecutionException, which ends downloadImage.
                                try {
                                    mergeNewPicture(views);
                                } catch (IOException e) {
                                    log.error("Error merging images in folder: {}", views, e);
                                }
                            }, executor);
                    // 等待当前views的所有子任务完成
                    mergeFuture.get();
                }
                MyUtils.cubeToSphere(positions, viewName);
            }

        }

    }

    /**
     * Rewrites the point number and sends a GET to probe it; IOExceptions propagate, and once
     * opened the connection is disconnected on every path.
     */
    private String filterPosition(String oldUrl, int positionL, int positionR, int p) throws IOException {
        // 生成新的 URL 用于尝试请求
        String newPositionUrl = oldUrl.substring(0, positionL) + (p < 10 ? "0" + p : p) + oldUrl.substring(positionR);
        // 尝试连接
        HttpURLConnection connection = (HttpURLConnection) new URL(newPositionUrl).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != 200) {
                log.error("超出点位 {} for URL: {}", p, newPositionUrl);
                return null;
            }
            return newPositionUrl;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Takes the four digits after the last "0,w_" as the crop width and divides by 512 for tiles
     * per side: "w_2048" gives 4, so 16 tiles per face.
     */
    private int getLevel(String oldUrl) {
        int cropL = oldUrl.lastIndexOf("0,w_") + 4;
        int crop = Integer.parseInt(oldUrl.substring(cropL, cropL + 4));
        int level = crop / 512;
        log.info("瓦片级数:{}", level);
        return level;
    }

    /**
     * Queues level×level tile downloads for one face by rewriting the x_ and y_ values in steps of
     * 512: with level 4, i = 2 and j = 3 give x_512 and y_1024. The slice from xR to yL keeps
     * ",y_", and the part from yR keeps "/quality," and everything after it.
     */
    private void downloadImageAsync(@RequestBody DownloadRequest downloadRequest, List<CompletableFuture<Void>> futures, int level, char direction, String newPositionAndViewUrl, Path views) {
        log.info("生成的新请求:{}", newPositionAndViewUrl);
        // 找到最后一个x_和y_之后坐标值部分的开始与结束的位置
        int xL = newPositionAndViewUrl.lastIndexOf("x_") + 2;
        int xR = newPositionAndViewUrl.lastIndexOf(",y_");
        int yL = newPositionAndViewUrl.lastIndexOf("y_") + 2;
        int yR = newPositionAndViewUrl.lastIndexOf("/quality,");
        for (int i = 1; i <= level; i++) {
            for (int j = 1; j <= level; j++) {
                // 生成新的URL,每次循环都将坐标值替换为递增后的值
                String newUrl = newPositionAndViewUrl.substring(0, xL) + (i - 1) * 512 +
                        newPositionAndViewUrl.substring(xR, yL) + (j - 1) * 512 +
                        newPositionAndViewUrl.substring(yR);
                // j and i are passed swapped, so the y index comes first in the file name: the
                // tile at x_512,y_1024 becomes name_dir_3_2.jpg, which the merge reads as row 3,
                // column 2.
                futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), direction, j, i));
            }
        }
    }

    /**
     * An IOException or InterruptedException is logged and rethrown as a CompletionException,
     * failing this future and with it the face's allOf.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char direction, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, direction, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, char direction, int i, int j) throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
        connection.setRequestMethod("GET");
        // A non-200 tile is only logged; its future still completes normally and the merge leaves
        // that cell empty.
        if (connection.getResponseCode() == 200) {
            Path minFilePath = views.resolve(picName + "_" + direction + "_" + i + "_" + j + ".jpg");
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error during download for URL: {}", newUrl, e);
                throw e;
            } finally {
                connection.disconnect();
            }
        } else {
            log.error("请求出错，URL:{}", newUrl);
            connection.disconnect();
        }
    }

    /**
     * Stitches the tiles in views into "<point>_<face>.png" in the parent point folder, e.g.
     * "07_f.png"; any .jpg in the folder takes part, placed by the row and column in its name.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();

        // 根据文件名中的序号对图片进行排序
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 并行读取所有图像（与files按顺序一一对应，读取失败的位置为null）
        List<BufferedImage> tiles = files.parallelStream().map(file -> {
            try {
                return ImageIO.read(file);
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e);
                return null;
            }
        }).collect(Collectors.toList());
        // tiles keeps its nulls so its indices stay aligned with files and keys; images drops them
        // and is used only for sizes and the empty check.
        List<BufferedImage> images = tiles.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 计算合并后图片的大小
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid side is the largest row or column index among names that parse, e.g. keys 101
        // to 404 give 4; the square root of the image count is used only when no name parses.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Edge tiles may be smaller: with side 4, full tiles 512 wide and a last readable tile 300
        // wide, the canvas is 3×512+300 = 1836 pixels wide.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(), height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);

        // 使用Graphics2D对象将图片绘制到新的图片上
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds the tile whose key is (row+1)*100+(col+1); a missing or unreadable tile
                // leaves that cell transparent.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();

        // 保存新图片到文件
        String folderName = folder.getName();
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    /**
     * Turns "view_f_3_2.jpg" into 3*100+2 = 302, using the last two underscore parts so the view
     * name may itself contain underscores; a name that does not parse gives Integer.MAX_VALUE,
     * which sorts last and is ignored when sizing the grid.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        // 文件名格式为"prefix_方向_i_j.jpg"，我们需要提取i和j的值
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // parts[parts.length - 2]是i的值，parts[parts.length - 1]包含j的值和扩展名
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                // 去除扩展名以获取j的值
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 返回计算后的排序索引
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                // 错误处理，如果文件名格式不正确
                log.error("Error parsing file name: {}", fileName, e);
                // 返回一个较大的数字确保这些文件在排序中被放到最后
                return Integer.MAX_VALUE;
            }
        }
        // 如果文件名格式不正确，返回一个较大的数字确保它们被放到列表的末尾
        return Integer.MAX_VALUE;
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（乐居）", downloadRequest.getViewName());
        createDirectories(projectFolderPath);
        return projectFolderPath;
    }

    /**
     * Skips the call when the path exists; Files.createDirectories also creates any missing
     * parents.
     */
    private void createDirectories(Path path) throws IOException {
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
    }
}
