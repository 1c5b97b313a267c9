/*
 * Downloads the six cube faces of a panorama as image tiles, stitches each face into one PNG, then
 * hands the folder to a cube-to-sphere conversion. downloadImage reads the tile level and base
 * address from the request URL, creates the output folder, asks MyUtils for the grid size and
 * naming style, and for each face queues one async download per grid cell on the shared pool. Once
 * a face's downloads finish, mergeNewPicture reads the saved tiles back, orders them by the row
 * and column in their file names and draws them onto one canvas. Download failures are logged, not
 * propagated, so a face is merged from whatever tiles arrived.
 */
package com.example.downloadvr.vrPlatforms.cuntuyun;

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
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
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
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
public class CuntuyunService {
    // 创建一个固定线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    @Autowired
    MyUtils myUtils;

    /**
     * 根据传入的URL下载指定项目的全景图。
     * 解析URL参数，设置下载参数，并根据下载路径和项目名称下载全景图到指定目录。
     *
     * @param downloadRequest 请求体，包含下载所需的URL等参数
     * @throws IOException          如果在下载过程中发生I/O错误
     * @throws InterruptedException 如果线程在等待下载完成时被中断
     * @throws ExecutionException   如果在执行异步下载任务时发生异常
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // 日志
        log.info("原始请求:" + oldUrl);
        // Level and base URL both come from the sample tile URL the caller supplies; every tile
        // URL below is rebuilt from these two values.
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // 获取最大边长
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // When true, tile URLs use the zero-padded form of generateTileUrlString; otherwise the
        // plain integer form.
        boolean beString = MyUtils.beString(level, baseUrl, viewName);

        // One subfolder and one merged PNG per cube face, processed in this order.
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};// 文件夹标识
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);
                // Rows i and columns j both run 1..maxSide inclusive, so maxSide 4 gives 16
                // requests per face and 96 in total; cells the server does not return with 200 are
                // simply skipped.
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        if (beString) {
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        futures.add(downloadImageAsync(newUrl, views, viewName, c, i, j));
                    }
                }

                // futures is shared across faces, so this waits for the tiles of this face and of
                // all earlier faces; because get() blocks here, the faces are downloaded and
                // merged one after another.
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                                throw new UncheckedIOException(e);
                            }
                        }, executor);
                mergeFuture.get();
            }catch (Exception e){
                log.error(e.getMessage(), e);
                throw new IOException(e.getMessage(), e);
            }finally {
                latch.countDown();
            }
        }
        try {
            latch.await();
            // Runs only after the loop has handled all six faces, so the merged face images exist
            // in projectFolderPath.
            MyUtils.cubeToSphere(projectFolderPath,viewName);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }

    }
    /**
     * 从原始URL中提取层级信息
     * 此方法通过分析URL的字符串表示来确定特定的层级信息
     *
     * @param oldUrl 原始URL字符串
     * @return 返回解析出来的层级信息
     */
    private int getLevel(String oldUrl) {
        // 获取URL中最后一个'/'的位置，用于后续的URL解析
        int i1 = oldUrl.lastIndexOf("/");
        // 从URL中提取层级数字
        int level = Integer.parseInt(oldUrl.substring(i1 + 2, i1 + 3));
        // 日志记录解析出来的层级信息
        log.info("瓦片图层级：" + level);
        return level;
    }

    /**
     * 从原始URL中提取基础URL。
     * 通过计算第四个斜杠（'/'）的位置来截取URL的一部分。
     *
     * @param oldUrl 原始URL字符串
     * @return 提取的基础URL，若未找到第四个斜杠，则返回原始URL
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

    /**
     * 生成瓦片图的URL字符串，使用整数表示瓦片坐标。
     *
     * @param baseUrl 基础URL
     * @param level   瓦片的缩放级别
     * @param c       瓦片所在的生成方向
     * @param i       瓦片的行序号
     * @param j       瓦片的列序号
     * @return 生成的瓦片URL字符串
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * 生成瓦片图的URL字符串，使用字符串表示瓦片坐标，并在坐标小于10时自动补零。
     *
     * @param baseUrl 基础URL
     * @param level   瓦片的缩放级别
     * @param c       瓦片所在的生成方向
     * @param i       瓦片的行序号
     * @param j       瓦片的列序号
     * @return 生成的瓦片URL字符串
     */
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        // Values below 10 get one leading zero, so i 3 and j 12 give ".../03/l3_r_03_12.jpg";
        // values of 10 or more are used unchanged.
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    /**
     * 异步下载图片。
     *
     * @param newUrl    要下载的图片URL
     * @param views     包含图片的文件系统路径
     * @param picName   图片的名称
     * @param c         字符参数，用于构建文件名
     * @param i         整数参数，用于构建文件名
     * @param j         整数参数，用于构建文件名
     * @return          返回一个CompletableFuture<Void>，表示异步操作的结果
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // 使用runAsync方法异步执行下载图片的操作
        return CompletableFuture.runAsync(() -> {
            // Errors are logged and swallowed, so the returned future always completes normally
            // and the merge step cannot tell that a tile is missing.
            try {
                // 下载并保存图片
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                // 记录下载图片时出现的错误
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    /**
     * 下载并保存图片。
     * 该方法通过HTTP请求下载指定URL的图片，并将其保存到指定路径。
     *
     * @param newUrl 要下载的图片URL
     * @param views 保存图片的目录路径
     * @param picName 图片的名称前缀
     * @param c 字符参数，用于构建图片的名称
     * @param i 整数参数，用于构建图片的名称
     * @param j 整数参数，用于构建图片的名称
     * @throws IOException 如果在下载或保存过程中发生I/O错误
     * @throws InterruptedException 如果线程在等待下载完成时被中断
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};

            // Prepare the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = (hostname, session) -> true;

           // Proceed with creating the URL connection
            URL url = new URL(newUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Install the all-trusting trust manager and host verifier on this connection only
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(allHostsValid);
            }
            connection.setRequestMethod("GET");

            // A non-200 reply leaves no file for that cell; the merge then just has a gap there.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            // The saved name ends in _c_i_j.jpg with unpadded numbers, which is the pattern
            // extractFileIndices parses back into a row and column.
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // Removes a partly written tile so the merge never reads a truncated image; the
                // rethrown exception is caught by the outer handler below.
                Files.deleteIfExists(minFilePath);
                throw e;
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Catches the rethrow above as well, so this method returns normally on any of these
            // errors and the tile is not requested again here.
            log.info("Error during download, retrying...", e);
        }
    }

    /**
     * 将指定文件夹中的图片合并为一张新图片。
     *
     * @param views 指定文件夹的路径，包含要合并的图片。
     * @throws IOException 如果在文件操作或图片处理过程中出现错误。
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Only .jpg files are taken, so the merged PNG, which is written to the parent folder
        // anyway, is never read back as a tile. Sorting uses the row*100+column key, placing
        // unparsable names last.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices)) // 自定义比较器
                .collect(Collectors.toList());

        // Collecting an ordered parallel stream keeps the list order, so images.get(k) still
        // matches files.get(k) in the loops below; unreadable files stay as null entries.
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());
        List<BufferedImage> loadedImages = images.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (loadedImages.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // Every tile is placed on a grid of the first loaded tile's size; edge tiles may be
        // smaller, which is why the canvas size is taken as the furthest extent of any tile.
        int width = loadedImages.get(0).getWidth();
        int height = loadedImages.get(0).getHeight();
        int combinedWidth = 0;
        int combinedHeight = 0;
        for (int k = 0; k < files.size(); k++) {
            int key = extractFileIndices(files.get(k));
            BufferedImage img = images.get(k);
            if (img != null && key != Integer.MAX_VALUE) {
                // The key splits back into a 1-based column (key % 100) and row (key / 100): key
                // 304 with width 512 and a 200-pixel-wide tile gives x from 1024 to 1224. Columns
                // of 100 or more would collide with the row part.
                combinedWidth = Math.max(combinedWidth, (key % 100 - 1) * width + img.getWidth());
                combinedHeight = Math.max(combinedHeight, (key / 100 - 1) * height + img.getHeight());
            }
        }

        // ARGB, so any grid cell without a tile stays transparent in the output.
        BufferedImage combinedImage = new BufferedImage(
                combinedWidth,
                combinedHeight,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        for (int k = 0; k < files.size(); k++) {
            int key = extractFileIndices(files.get(k));
            BufferedImage img = images.get(k);
            if (img != null && key != Integer.MAX_VALUE) {
                // Same key decoding as above, so each tile lands at exactly the offset used to
                // size the canvas.
                g2d.drawImage(img, (key % 100 - 1) * width, (key / 100 - 1) * height, null);
            }
        }

        g2d.dispose();

        String folderName = folder.getName();
        // The PNG goes next to the face folder, named after the parent and face folders, e.g.
        // "v1_r.png" for face folder "r" inside "v1".
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    /**
     * Reads the last two underscore-separated parts as row and column, so "pano_r_2_3.jpg" gives
     * 2*100+3 = 203; underscores earlier in the name do not matter. Fewer than four parts or
     * non-numeric values return Integer.MAX_VALUE, which the merge skips.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                // 提取行和列的索引
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // 组合为排序键
                return rowIndex * 100 + colIndex;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }
        }
        return Integer.MAX_VALUE; // 如果解析失败，排在最后
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String url = downloadRequest.getUrl();
        Path projectFolderPath;

        // The first matching host fragment picks the label in the project folder name; any other
        // URL falls into the unknown label.
        if (url.contains(".cuntuyun.")) {
            projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（村图云）", downloadRequest.getViewName());
        } else if (url.contains(".lzmuseum.")) {
            projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（良渚）", downloadRequest.getViewName());
        } else {
            projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（未知）", downloadRequest.getViewName());
        }
        // The path returned here, not the one built above, is what downloadImage uses for all
        // later writes.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
