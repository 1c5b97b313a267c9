/*
 * Downloads panorama images named by a DownloadRequest and saves them under a dated project
 * folder. downloadImage chooses one of three paths from the URL: six whole face images when the
 * character before the last dot is a letter, one tiled "matrix" image, or six tiled cube faces.
 * Tile downloads run as CompletableFutures on the shared 12-thread pool, and merge waits for all
 * of them before stitching one folder's tiles into a single PNG. Both cube paths end by passing
 * the project folder to MyUtils.cubeToSphere once every face is on disk.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
public class QnService {
    /**
     * Highest tile level that checkImageUrls probes; it counts down from here to 1.
     */
    static int maxLevel = 10;
    private static final String platform = "";
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Format for row and column numbers in tile URLs, so 3 becomes "03"; getEndI and getEndJ look
     * for "2" in it to pick the "01" or "001" form of the fixed first row or column.
     */
    private static final String STRING_2OR3 = "%02d";  //路径时2位还是3位  %03d->3位
    @Autowired
    MyUtils myUtils;
    /**
     * Face letters, in the order their downloads are issued.
     */
    private static final char[] CHARS = {'r', 'l', 'u', 'd', 'b', 'f'};
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Shared by tile downloads, matrix downloads and the merge step; the face downloads in down
     * are not submitted here.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * Names are passed through MyUtils.checkName before branching, so folder paths and file names
     * all use the checked values. The URL needs a '.' after its first character, or charAt throws.
     * For example ".../pano_f.jpg" has 'f' before the dot and goes to downloadByLetter, while
     * ".../l3_f_02_01.jpg" has '1' and goes on to the tiled checks.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        downloadRequest.setProjectName(MyUtils.checkName(downloadRequest.getProjectName()));
        downloadRequest.setViewName(MyUtils.checkName(downloadRequest.getViewName()));
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int dotIndex = oldUrl.lastIndexOf(".");
        char charBeforeDot = oldUrl.charAt(dotIndex - 1);
        if (Character.isLetter(charBeforeDot)) {
            downloadByLetter(downloadRequest);
        } else {
            // "matrix" is tested first, so a URL holding both keywords takes the matrix path; a
            // URL with neither is only logged and nothing is downloaded.
            if (oldUrl.contains("matrix")) {
                matrixDownload(downloadRequest, executor);
            } else {
                if (oldUrl.contains("prod") || oldUrl.contains("/node_")) {
                    panoDownload(downloadRequest, executor);
                } else {
                    log.info("链接不包含关键字");
                }
            }
        }
    }

    /**
     * 非瓦片格式的下载
     *
     * @param downloadRequest DTO
     */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        String url = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        String currentDate = LocalDate.now().format(FORMATTER);
        // Layout is downloadPath/全景六面图下载/<yyyyMMdd date + project name>/<view name>, the same
        // layout createProjectFolder builds.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", MyUtils.checkName(viewName));
        MyUtils.createDirectoriesWithSuffix(projectFolderPath);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (char direction : CHARS) {
            log.info("正在下载非瓦片六面图 {}", direction);
            int dotIndex = url.lastIndexOf('.');
            // Replaces the single character before the extension with each face letter, so
            // "pano_f.jpg" with direction 'r' becomes "pano_r.jpg".
            String finalImageUrl = url.substring(0, dotIndex - 1) + direction + url.substring(dotIndex);
            log.info("访问地址：" + finalImageUrl);
            futures.add(down(downloadRequest, entity, projectFolderPath, direction, finalImageUrl));
        }
        // 等待所有下载任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // 生成全景图
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * 异步下载单个非瓦片面图，文件后缀取自响应的 Content-Type
     */
    private CompletableFuture<Void> down(DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char direction, String finalImageUrl) {
        // No executor is given, so these six tasks run on the common ForkJoinPool rather than the
        // class pool.
        return CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(finalImageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String contentType = connection.getContentType();
                    // The extension comes from the MIME subtype: "image/jpeg" gives "jpeg", so
                    // face 'r' of view "v" is saved as "v_r.jpeg".
                    String[] split = contentType.split("/");
                    String subtype = split[1];
                    String filename = downloadRequest.getViewName() + "_" + direction + "." + subtype;
                    File file = new File(projectFolderPath.toFile(), filename);
                    Path folder = projectFolderPath.toAbsolutePath().normalize();
                    Path target = file.toPath().toAbsolutePath().normalize();
                    // The resolved file must sit directly inside the project folder; a view name
                    // whose separators or ".." would place it elsewhere is logged and that face is
                    // skipped.
                    if (!folder.equals(target.getParent())) {
                        log.info("Invalid file name: " + filename);
                        return;
                    }
                    if (!file.exists()) {
                        boolean newFile = file.createNewFile();
                        if (!newFile) {
                            log.info("Failed to create file: " + file.getAbsolutePath());
                        }
                    }
                    // FileOutputStream creates or truncates the file, so the body replaces any
                    // earlier content.
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                    }
                } else {
                    log.info("Failed to download file. Response code: " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Wrapping lets the IOException leave the Runnable; the future completes
                // exceptionally and the join in downloadByLetter throws.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Probes one tile per level from maxLevel down and returns the first level answering HTTP 200,
     * or 0 when none does; connection errors propagate to the caller.
     */
    private static int checkImageUrls(String oldUrl) throws IOException {
        // 从最高级别往下试，返回第一个可访问的级别
        for (int j = maxLevel; j > 0; j--) {
            String testUrl = createImageUrl(oldUrl, j);
            HttpURLConnection connection = MyUtils.openUrlConnection(testUrl);
            int responseCode = connection.getResponseCode();
            connection.disconnect();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return j;
            }
        }
        return 0;
    }

    private static String createImageUrl(String previewPath, int level) {
        // 层级目录(如l1)之前的字符，包括项目名称。
        int levelMarkerIndex = previewPath.indexOf("/l1");
        if (levelMarkerIndex < 0) {
            levelMarkerIndex = previewPath.replaceFirst("/l\\d+/.*$", "").length();
        }
        String basePath = previewPath.substring(0, levelMarkerIndex);
        // 构建测试用的URL字符串
        return basePath + "/l" + level + "/01/l" + level + "_u_01_01.jpg";
    }

    /**
     * 全景图下载
     *
     * @param downloadRequest dto
     */
    private void panoDownload(DownloadRequest downloadRequest, ThreadPoolExecutor executor) throws ExecutionException, InterruptedException, IOException {
        // Level 0 from the probe still proceeds; the tile grid then comes from MyUtils with that
        // level.
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int level = checkImageUrls(oldUrl);
        String baseUrl = extractPanoUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Each face is fetched as a maxSide by maxSide grid; beString chooses zero-padded or plain
        // row and column numbers in tile URLs.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        for (char direction : directions) {
            log.info("正在下载瓦片六面图 {}", direction);
            Path tileFolderPath = projectFolderPath.resolve(String.valueOf(direction));
            // The folder actually created is used from here on, so tiles and the merged name
            // follow it.
            tileFolderPath = MyUtils.createDirectoriesWithSuffix(tileFolderPath);
            // 遍历生成的所有子路径
            for (int i = 1; i <= maxSide; i++) {
                for (int j = 1; j <= maxSide; j++) {
                    String newUrl;
                    if (beString) {
                        newUrl = generateTileUrlString(direction, i, j, level, baseUrl);
                    } else {
                        newUrl = generateTileUrlInt(direction, i, j, level, baseUrl);
                    }
                    futures.add(downloadImageAsync(newUrl, tileFolderPath, viewName, direction, i, j));
                }
            }
            // Merging inside the loop finishes each face's PNG before the next face's downloads
            // start. futures is never cleared, so later merges also wait on earlier faces' already
            // completed futures.
            merge(executor, futures, tileFolderPath);
        }
        // Each face PNG was written into projectFolderPath by mergeNewPicture, one level above its
        // tile folder.
        MyUtils.cubeToSphere(projectFolderPath, viewName);
        log.info("图名:{},级别 {}", downloadRequest.getViewName(), level);
    }

    /**
     * Stitching runs on the executor only after every future completes; if any download failed,
     * the merge is skipped and get throws ExecutionException to the caller.
     */
    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // 合并图片的任务所有任务完成后再合并
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        // The merge starts one second after the downloads report completion.
                        Thread.sleep(1000);
                        mergeNewPicture(tileFolderPath);
                    } catch (IOException | InterruptedException e) {
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                        throw new CompletionException(e);
                    }
                }, executor);
        // Blocks the calling thread, so downloadImage returns only after the merged file is
        // written or an error is thrown.
        mergeFuture.get();
    }

    /**
     * 获取url级别
     *
     * @param oldUrl url
     * @return 级别
     */
    private int getLevel(String oldUrl) {
        int lastSlashIndex = oldUrl.lastIndexOf("/");
        // Reads the single character two places after the last slash: "/l3_02_01.jpg" gives 3, so
        // only the first digit of a two-digit level is read.
        return Integer.parseInt(oldUrl.substring(lastSlashIndex + 2, lastSlashIndex + 3));
    }

    /**
     * 截取matrix下图片路径
     *
     * @param oldUrl url
     * @return matrix /level 保留部分
     */
    private String extractMatrixUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 3) {
                    position = i;
                    break;
                }
            }
        }
        if (position != -1) {
            return oldUrl.substring(0, position + 1);
        } else {
            return oldUrl;
        }
    }

    private String generateTileUrlInt(char direction, int i, int j, int level, String baseUrl) {
        String base = baseUrl + direction + "/l" + level + "/";
        // Face 'r', row 1, column 2, level 5 gives base + "r/l5/1/l5_r_1_2.jpg" with no padding.
        return base + i + "/l" + level + "_" + direction + "_" + i + "_" + j + ".jpg";
    }

    private String generateTileUrlString(char direction, int i, int j, int level, String baseUrl) {
        String base = baseUrl + direction + "/l" + level + "/";
        String formattedI = String.format(STRING_2OR3, i);
        String formattedJ = String.format(STRING_2OR3, j);
        // The same tile as padded numbers: base + "r/l5/01/l5_r_01_02.jpg".
        return base + formattedI + "/l" + level + "_" + direction + "_" + formattedI + "_" + formattedJ + ".jpg";
    }

    /**
     * 参照八个面合一，直接合成长条图
     *
     * @param downloadRequest dto
     * @param executor        多线程
     * @throws ExecutionException   异常
     * @throws InterruptedException 异常
     */
    private void matrixDownload(DownloadRequest downloadRequest, ThreadPoolExecutor executor) throws ExecutionException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int level = getLevel(oldUrl);
        String baseUrl = extractMatrixUrl(oldUrl);
        log.info("基础url:" + baseUrl);
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Rows are counted down the first column and columns along the first row; the grid is
        // assumed to be rectangular.
        int endI = getEndI(baseUrl, level);
        int endJ = getEndJ(baseUrl, level);
        for (int i = 1; i <= endI; i++) {
            log.info("正在下载瓦片图 {}", i);
            for (int j = 1; j <= endJ; j++) {
                String newUrl = generateMatrixString(i, j, level, baseUrl);
                futures.add(downloadMatrix(newUrl, projectFolderPath, downloadRequest.getViewName(), i, j));
            }
        }
        // The project folder itself is merged, so the PNG lands in its parent folder.
        merge(executor, futures, projectFolderPath);
    }

    /**
     * 逐个尝试求行数
     *
     * @param baseUrl 完整url。不带xxx.jpg
     * @param level   层级
     * @return 最后值
     */
    private int getEndI(String baseUrl, int level) {
        int row;
        // row > 0 ends the loop only on int overflow; a non-200 answer or an IOException breaks
        // out. If rows 1 to 4 answer 200 and row 5 does not, the result is 4.
        for (row = 1; row > 0; row++) {
            String formattedRow = String.format(STRING_2OR3, row);
            String testUrl;
            // The column in the probe URL is fixed at "01" or "001" to match the padding width,
            // while the row uses the format.
            if (STRING_2OR3.contains("2")) {
                testUrl = baseUrl + "l" + level + "/" + formattedRow + "/l" + level + "_" + formattedRow + "_01.jpg";   //路径是2位的
            } else {
                testUrl = baseUrl + "l" + level + "/" + formattedRow + "/l" + level + "_" + formattedRow + "_001.jpg";  //路径是3位的
            }
            log.info("测试行数：" + row + " url：" + testUrl);
            try {
                URL url = new URL(testUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    log.info("行数 {} 超出边界,瓦片行数总量： {} ", row, row - 1);
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        // row is one past the last row that answered, so subtracting 1 gives the count, and 0 when
        // even row 1 fails.
        return row - 1;
    }

    /**
     * 逐个尝试求列数
     *
     * @param baseUrl 完整url。不带xxx.jpg
     * @param level   层级
     * @return 最后值
     */
    private int getEndJ(String baseUrl, int level) {
        int col;
        // Same probing as getEndI with the row fixed at the first one; col - 1 is the count of
        // consecutive columns answering 200.
        for (col = 1; col > 0; col++) {
            String formattedNumber = String.format(STRING_2OR3, col);
            String testUrl = baseUrl + "l" + level + "/";
            if (STRING_2OR3.contains("2")) {
                testUrl += "01/l" + level + "_01_" + formattedNumber + ".jpg";
            } else {
                testUrl += "001/l" + level + "_001_" + formattedNumber + ".jpg";
            }
            log.info("测试列数：" + col + " url：" + testUrl);

            try {
                URL url = new URL(testUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    log.info("列数 {} 超出边界,瓦片列数总量： {} ", col, col - 1);
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return col - 1;
    }

    private CompletableFuture<Void> downloadMatrix(String newUrl, Path views, String picName, int i, int j) {
        return CompletableFuture.runAsync(() -> downloadAndSavedMatrix(newUrl, views, picName, i, j), executor);
    }

    private void downloadAndSavedMatrix(String newUrl, Path views, String picName, int i, int j) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            int responseCode = connection.getResponseCode();
            // A tile that does not answer 200 leaves no file, and the tile count check in
            // mergeNewPicture then throws.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }
            // Numbers are unpadded in the file name, for example "v_2_10.jpg", so
            // extractFileIndices can parse them as integers.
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
            // Rethrown so the future fails and merge's get reports it.
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 生成matrix瓦片的下载地址
     *
     * @param level 级别
     * @param i     行号
     * @param j     列号
     * @return 完整地址
     */
    private String generateMatrixString(int i, int j, int level, String baseUrl) {
        String base = baseUrl + "l" + level;
        String formattedI = String.format(STRING_2OR3, i);
        String formattedJ = String.format(STRING_2OR3, j);
        return base + "/" + formattedI + "/l" + level + "_" + formattedI + "_" + formattedJ + ".jpg";
    }

    /**
     * 解析文件名中的行号和列号，加工成一个数字，用于排序
     *
     * @param file 文件
     * @return 行号*100+列号，无法解析时为 Integer.MAX_VALUE
     */
    private int extractFileIndices(File file) {
        // Only the last two underscore parts are read, so view names containing underscores still
        // parse.
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        // Parse row and column from the last two parts of the filename
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // "v_r_2_10.jpg" gives 2*100+10 = 210; this sorts row-major only while column
                // numbers stay below 100. Names with fewer than three parts or non-numeric parts
                // sort last.
                return rowIndex * 100 + colIndex; // Adjust multiplier as needed for expected range of columns
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // Fallback for files that don't match the expected format
            }
        }
        return Integer.MAX_VALUE; // Fallback for files that don't match the expected format
    }

    /**
     * 从排序后最后一个文件名解析最大行数和列数
     *
     * @param files 排序后的图片文件
     * @return 行和列
     */
    public int[] extractMaxRowsAndCols(List<File> files) {
        // Relies on files already being sorted, so the last file carries the highest row and,
        // within that row, the highest column. It returns {0, 0} for an empty list or an
        // unparseable name.
        int[] ints = new int[2];
        if (files.isEmpty()) {
            return ints;
        }
        String name = files.get(files.size() - 1).getName();
        String[] parts = name.split("_");
        // Parse row and column from the last two parts of the filename
        if (parts.length >= 3) {
            try {
                int maxRow = Integer.parseInt(parts[parts.length - 2]);
                int maxCol = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                ints[0] = maxRow;
                ints[1] = maxCol;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", name, e);
            }
        }
        return ints;
    }

    /**
     * 将下载的图片合并成一张
     *
     * @param views 层级路径
     * @throws IOException IO
     */
    private void mergeNewPicture(Path views) throws IOException {
        File tileFolder = views.toFile();
        // Get the list of image files in the directory
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        int[] ints = extractMaxRowsAndCols(files);
        int maxRow = ints[0];
        int maxCol = ints[1];

        // Read all image files and store them in a list using parallelStream
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }
        // With a 4-row, 5-column grid exactly 20 tiles must have been read; any missing or
        // unreadable tile fails the whole merge.
        if (images.size() != maxRow * maxCol) {
            throw new IOException("Expected " + maxRow * maxCol + " tiles but got " + images.size() + " in " + views);
        }
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // Edge tiles may be smaller, so the size is full tiles for all but the last row and column
        // plus the bottom-right tile's size. Tiles 512 wide with a 300-wide last tile and 5
        // columns give 512*4+300 = 2348.
        BufferedImage combinedImage = new BufferedImage(width * (maxCol - 1) + images.get(images.size() - 1).getWidth(), height * (maxRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Create a Graphics2D object to draw the images
        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                // Tile order is row-major, so row 1, column 2 of a 5-column grid is index 7, drawn
                // at (2*width, 1*height).
                int index = row * maxCol + col;
                BufferedImage img = images.get(index);
                g2d.drawImage(img, col * width, row * height, null);
            }
        }
        g2d.dispose();
        // Save the combined image
        String folderName = tileFolder.getName();
        // For a face folder "r" inside project folder "v", the output is "v_r.png" in "v"; for a
        // matrix, the view folder name is joined to its parent's name and written into that
        // parent.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }

    /**
     * 异步下载图片
     *
     * @param newUrl      新的url
     * @param views       层级路径
     * @param picName     包括项目名称。不带后缀
     * @param direction   6面图
     * @param iValue      x路径
     * @param jValue      y路径
     * @return CompletableFuture t
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char direction, int iValue, int jValue) {
        // Runs on the class executor so that merge can wait on these futures as one group.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, direction, iValue, jValue), executor);
    }

    /**
     * 下载图片
     *
     * @param newUrl      url
     * @param views       层级路径
     * @param picName     包括项目名称。不带后缀
     * @param direction   6面图
     * @param iValue      x路径
     * @param jValue      y路径
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char direction, int iValue, int jValue) {
        HttpURLConnection connection = null;
        try {
            // 创建URL对象
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);

            // 建立连接
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }

            // A URL containing "/sign/" is taken to carry a Base64 text body instead of raw image
            // bytes.
            boolean isBase64Encoded = newUrl.contains("/sign/");
            // 设置输出文件路径
            Path minFilePath = views.resolve(picName + "_" + direction + "_" + iValue + "_" + jValue + ".jpg");
            // 使用BufferedInputStream
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                if (isBase64Encoded) {
                    // Handle Base64 encoded image data
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Read all bytes from the input stream
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        baos.write(dataBuffer, 0, bytesRead);
                    }

                    // Decode Base64
                    byte[] base64Bytes = baos.toByteArray();
                    // The whole body is buffered before decoding, since the decoder needs the full
                    // text. Bytes outside the Base64 alphabet make it throw
                    // IllegalArgumentException, which is not caught below and fails the future.
                    byte[] decodedBytes = Base64.getDecoder().decode(base64Bytes);

                    // Write the decoded bytes to the output file
                    fileOutputStream.write(decodedBytes);
                } else {
                    // Handle regular image data
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            }
        } catch (IOException e) {
            log.error("Error downloading image from URL: {}", newUrl, e);
            // Rethrowing completes the future exceptionally, which makes merge's get throw and
            // stops the merge for this face.
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 在指定的下载路径下创建项目文件夹
     *
     * @param downloadRequest dto
     * @return 文件夹
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String currentDate = LocalDate.now().format(FORMATTER);
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", MyUtils.checkName(downloadRequest.getViewName()));
        // Returns the folder createDirectoriesWithSuffix reports, so callers write into that
        // folder.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * 工具方法，截取url路径
     *
     * @param oldUrl url
     * @return 截取到倒数第四个'/'（含）的部分
     */
    private String extractPanoUrl(String oldUrl) {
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
            return oldUrl.substring(0, position + 1);
        } else {
            return oldUrl;
        }
    }
}
