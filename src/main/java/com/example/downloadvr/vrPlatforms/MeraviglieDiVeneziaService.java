/*
 * Downloads panorama tiles for one view, stitches them into PNG images and, for cube panoramas,
 * converts the six faces with MyUtils.cubeToSphere. downloadImage picks the mode from the URL. The
 * flat mode requests 31 tile series, each on an 11 by 8 grid, and the cube mode requests a square
 * grid per face whose size comes from MyUtils.getIntMaxSide. Every tile goes through
 * downloadImageAsync on the shared 12-thread executor and the SOCKS proxy, and is saved as
 * <viewName>_<row>_<col>.jpg. mergeNewPicture then rebuilds the grid positions from those names.
 * Each merge waits for its downloads, and the cube mode finishes one face before it starts the
 * next.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class MeraviglieDiVeneziaService {
    /**
     * Every tile connection goes through this SOCKS proxy.
     */
    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 7897)); // 7897
    /**
     * Used both as the zoom level placed in cube URLs and as the start of the row and column loops
     * in the flat mode.
     */
    static int startLevel = 0;
    /**
     * Appended to the project folder name right after the project name.
     */
    private static final String platform = "";
    //注入工具类
    @Autowired
    MyUtils myUtils;
    //固定线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);//正常是12

    //设置DateTimeFormatter
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");


    /**
     * For a flat URL, everything up to and including "/tiles/" is kept, so
     * ".../tiles/c5_l0_0_0.jpg" gives ".../tiles/". The series c0 to c30 are then fetched one
     * after another, and each call blocks until its series is merged.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        //准备金字塔的链接
        if (!downloadRequest.getUrl().contains("/cube/")) {
            String url = downloadRequest.getUrl();
            String base_url = url.contains("/tiles/") ? url.substring(0, url.lastIndexOf("/tiles/") + "/tiles/".length()) : "http://www.meravigliedivenezia.it/venezia-media/VO/TSM/TSM_027/tiles/";
            String suffix = "_l0_0_0.jpg";

            for (int i = 0; i <= 30; i++) {
                String cValue = "c" + i;
                String fullUrl = base_url + cValue + suffix;
                // This overwrites the caller's request, so after the loop it holds the c30 URL.
                downloadRequest.setUrl(fullUrl);
                downloadImageTiles(downloadRequest);
            }
        } else {
            downloadImageCube(downloadRequest);
        }
    }

    /**
     * Errors are logged and not rethrown, so one failed series does not stop the loop in
     * downloadImage.
     */
    public void downloadImageTiles(DownloadRequest downloadRequest) {
        // 创建一个修改后的URL（将其中的"https"替换为"http"）
        String oldUrl = downloadRequest.getUrl().replace("https", "http");
        int level = startLevel;//初始层
        // 从URL中提取基本路径
        String baseUrl = extractUrl(oldUrl);
        //线程
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        //创建文件路径
        Path projectFolderPath = createProjectFolder(downloadRequest);
        try {
            Path views = projectFolderPath;
            //创建该级目录
            MyUtils.createDirectoriesWithSuffix(views);

            //循环遍历生成所有瓦片的new Url
            for (int i = startLevel; i <= 10; i++) {
                for (int j = startLevel; j <= 7; j++) {
                    //生成新的请求url
                    String newUrl = generateTilesUrlInt(baseUrl, level, i, j);
                    log.info("生成的新请求:{}", newUrl);
                    futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), i, j));

                }
            }
            //开启一个单开线程，去合并图片
            CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenRunAsync(() -> {
                        try {
                            mergeNewPicture(views);
                        } catch (IOException e) {
                            log.error("Error merging images in folder: {}", views, e);
                        }
                    }, executor);

            // 等待合并任务完成
            mergeFuture.get();
            log.info("视角 【{}】 下载成功", downloadRequest.getViewName());
        } catch (Exception e) {
            log.error("视角 【{}】 下载失败", downloadRequest.getViewName(), e);
        }
    }

    /**
     * Appends "<i>_<j>.jpg" to the base, which the caller has already cut to end with an
     * underscore.
     */
    private String generateTilesUrlInt(String baseUrl, int level, int i, int j) {
        return baseUrl + i + "_" + j + ".jpg";
    }


    /**
     * Faces are processed in the order r, l, u, d, b, f. Each face gets its own subfolder and its
     * own merged image before cubeToSphere combines them.
     */
    public void downloadImageCube(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        // 创建一个修改后的URL（将其中的"https"替换为"http"）
        String oldUrl = downloadRequest.getUrl().replace("https", "http");
        // 从下载请求中获取视图名称
        String viewName = downloadRequest.getViewName();
        int level = startLevel;//初始层，为最小级别
        // 从URL中提取基本路径
        String baseUrl = extractPanoUrl(oldUrl);

        List<CompletableFuture<Void>> futures = new ArrayList<>(); // 存储异步任务的列表

        Path projectFolderPath = createProjectFolder(downloadRequest);//创建第一层文件路径

        //获取当前层的最大横纵坐标
        int maxSide = MyUtils.getIntMaxSide(level, baseUrl, viewName);

        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'}; // 方向数组

        for (char c : directions) {
            // 为每个方向创建对应的新路径
            Path tileFolderPath = projectFolderPath.resolve(String.valueOf(c));
            // 创建该路径所需的所有父目录及目标目录本身，如果它们不存在
            Files.createDirectories(tileFolderPath);
            // Both bounds are inclusive. A maxSide of 3 therefore gives 16 tiles per face.
            for (int i = 0; i <= maxSide; i++) { // 遍历每个方向的最大横纵坐标
                for (int j = 0; j <= maxSide; j++) {
                    String newUrl = generateTileUrlInt(c, i, j, level, baseUrl); // 生成newUrl
                    // The 100 ms pause between submissions slows the request rate. With 16 tiles
                    // it adds at least 1.6 s per face.
                    Thread.sleep(100);
                    futures.add(downloadImageAsync(newUrl, tileFolderPath, downloadRequest.getViewName(), i, j));
                }
            }
            // futures is never cleared, so later faces also wait on earlier, already finished
            // tasks. Each face is merged before the next face's downloads start.
            merge(executor, futures, tileFolderPath);
        }
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }


    /**
     * Walks back from the end to the second-last underscore and keeps everything up to and
     * including it. If there are fewer than two underscores, the URL is returned unchanged.
     */
    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;

        // 从字符串的末尾开始向前搜索下划线
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '_') {
                count++;
                // 如果找到第二个下划线，记录其位置并退出循环
                if (count == 2) {
                    position = i;
                    break;
                }
            }
        }
        // 如果找到了第二个下划线，则返回其之前的部分（包括下划线）
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    /**
     * Works like extractUrl but counts slashes. It keeps the prefix up to the sixth slash from the
     * end, which removes the "<face>/tile/512/<level>/<i>/<j>.jpg" part.
     */
    private String extractPanoUrl(String oldUrl) {
        int count = 0;
        int position = -1;

        // 从字符串的末尾开始向前搜索斜杠
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                // 如果找到第六个斜杠，记录其位置并退出循环
                if (count == 6) {
                    position = i;
                    break;
                }
            }
        }
        // 如果找到了第六个斜杠，则返回其之前的部分（包括斜杠）
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) {
        // 提取场景信息
        String viewName = downloadRequest.getViewName();
        // 获取当前日期的格式化字符串
        String currentDate = LocalDate.now().format(FORMATTER);
        // 构建项目文件夹路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, viewName);
        // 返回构建好的项目文件夹路径
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Any letter other than the six faces leaves base empty, and the result is then just
     * "<i>/<j>.jpg".
     */
    private String generateTileUrlInt(char c, int i, int j, int level, String baseUrl) {
        String base = "";
        if (c == 'r') {
            base = baseUrl + "right/tile/512/" + level + "/";
        } else if (c == 'l') {
            base = baseUrl + "left/tile/512/" + level + "/";
        } else if (c == 'u') {
            base = baseUrl + "up/tile/512/" + level + "/";
        } else if (c == 'd') {
            base = baseUrl + "down/tile/512/" + level + "/";
        } else if (c == 'f') {
            base = baseUrl + "front/tile/512/" + level + "/";
        } else if (c == 'b') {
            base = baseUrl + "back/tile/512/" + level + "/";
        }
        return base + i + "/" + j + ".jpg";
    }


    //异步下载图片
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, int i, int j) {
        // Runs on the shared executor instead of the common pool, so the 12-thread limit applies
        // to tile downloads.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, i, j), executor);
    }

    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // Wait for all downloads to complete
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(tileFolderPath);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                    }
                }, executor);
        // Wait for the merge to complete
        mergeFuture.get();

    }

    /**
     * I/O errors are logged and swallowed, so the future still completes normally and the merge
     * runs with whatever tiles exist. The file name format picName_i_j.jpg is what
     * extractFileIndices parses.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, int i, int j) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection(proxy);
            connection.setRequestMethod("GET");
            // Only the connect phase is limited to one second.
            connection.setConnectTimeout(1000);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }

            Path minFilePath = views.resolve(picName + "_" + i + "_" + j + ".jpg");
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Sorting by row*100+col puts the tile with the highest index last, and extractMaxRowsAndCols
     * reads the grid size from that tile. A parallel stream collected to a list keeps the order of
     * files, so read.get(k) matches files.get(k).
     */
    private void mergeNewPicture(Path views) throws IOException {
        File tileFolder = views.toFile();

        // Get all files in the tile folder and sort them based on the row and column indices extracted from their names
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Find the maximum row and column indices from the file names
        int[] ints = extractMaxRowsAndCols(files);
        int maxRow = ints[0];
        int maxCol = ints[1];
        log.info(String.valueOf(maxRow));
        log.info(String.valueOf(maxCol));

        // Read all images in parallel
        List<BufferedImage> read = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());
        List<File> readFiles = new ArrayList<>();
        List<BufferedImage> images = new ArrayList<>();
        // Undecodable files are dropped from both lists together, so image k stays matched with
        // the file its position is taken from.
        for (int k = 0; k < read.size(); k++) {
            if (read.get(k) != null) {
                readFiles.add(files.get(k));
                images.add(read.get(k));
            }
        }

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 获取其中一张图片的宽度和高度
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();

        // Create a new BufferedImage to draw the images onto
        BufferedImage combinedImage = new BufferedImage(width * (maxCol) + images.get(images.size() - 1).getWidth(), height * (maxRow) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        // Draw images onto the combined image
        for (int k = 0; k < images.size(); k++) {
            int index = extractFileIndices(readFiles.get(k));
            // For index 307 (row 3, column 7), the tile goes at x = 7*width, y = 3*height. A
            // column of 100 or more would collide with the next row.
            g2d.drawImage(images.get(k), (index % 100) * width, (index / 100) * height, null);
        }

        // Dispose the Graphics2D object
        g2d.dispose();

        // Save the final combined image
        String folderName = tileFolder.getName();
        // The image is saved in the parent folder, named after the parent folder plus this folder.
        // For a cube face, that gives one PNG per face letter beside the face subfolders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }


    /**
     * Relies on the list being sorted by ascending index, because only the last name is parsed.
     * The result is {0, 0} if that name does not parse. Underscores inside the view name are fine,
     * since the last two parts are used.
     */
    public static int[] extractMaxRowsAndCols(List<File> files) {
        // Return an array of length 2
        int[] ints = new int[2];

        // Get the last file name from the list
        String name = files.get(files.size() - 1).getName();
        // Split the file name by the '_' character
        String[] parts = name.split("_");

        // Check if the split parts array has at least 3 elements
        if (parts.length >= 3) {
            try {
                // Extract the row index from the second last part and parse it as an integer
                int maxRow = Integer.parseInt(parts[parts.length - 2]);
                // Extract the column index from the last part, remove ".jpg", and parse it as an integer
                int maxCol = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));

                // Store the row index in the first element of the array
                ints[0] = maxRow;
                // Store the column index in the second element of the array
                ints[1] = maxCol;
            } catch (NumberFormatException e) {
                // Log an error message if there is an exception during parsing
                log.error("Error parsing file name: {}", name, e);
            }
        }

        // Return the array containing the max row and column indices
        return ints;
    }


    //在sorted内部将“名字”转数字
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");

        // Ensure that the split parts array has at least 3 elements
        if (parts.length >= 3) {
            try {
                // Extract the row index from the second last part
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                // Extract the column index from the last part, removing ".jpg" extension
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));

                // Combine the row and column indices into a single integer
                return rowIndex * 100 + colIndex; // Adjust multiplier based on your maximum expected column index
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }
        }
        // Names that do not parse sort after all valid tiles.
        return Integer.MAX_VALUE; // Return a high value if the file name is not in the expected format
    }

}
