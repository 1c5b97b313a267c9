/*
 * Downloads a panorama from 720yun and stitches it locally. It picks one of three paths from the
 * shape of the sample URL in the request. If the character before the extension is a letter, six
 * whole face images are fetched. If the URL contains "matrix", one tile grid is fetched, with its
 * size found by probing. If it contains "prod" or "roma", one tile grid is fetched per cube face.
 * Tiles are downloaded on a shared pool, checked against the file names the caller expects,
 * retried, and merged into a PNG; the cube-face paths then hand the project folder to
 * MyUtils.cubeToSphere.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * As a Spring singleton, the one pool and its twelve threads are shared by every request this bean
 * serves.
 */
@Service
@Slf4j
public class Yun720Service {

    private static final String platform = "";
    /**
     * Sent only by down; the tile downloads send just a referer header.
     */
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Pads to at least two digits, so 7 becomes "07" and 123 stays "123"; because the pattern
     * contains "2", getEndI and getEndJ build two-digit probe URLs.
     */
    private static final String STRING_2OR3 = "%02d";
    /**
     * Counts validation passes, not retries: missing files are re-downloaded after the first and
     * second failed checks, and the third check only decides the result.
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Pause after each retry round, before the folder is scanned again.
     */
    private static final int RETRY_DELAY_MS = 1000;

    @Autowired
    MyUtils myUtils;
    /**
     * Face letters in the order the six whole images are requested.
     */
    private static final char[] CHARS = {'r', 'l', 'u', 'd', 'b', 'f'};
    /**
     * Eight-digit year-month-day prefix glued in front of the project name in the folder path.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    // Daemon threads, so that a command-line run ends with its main: downloadImage waits for its own tasks.
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12, new ThreadFactoryBuilder().setDaemon(true).build());

    public Yun720Service(RestTemplateBuilder restTemplateBuilder) {
    }


    /**
     * The character just before the last dot decides the path: "…/pano_f.jpg" has 'f' and goes to
     * downloadByLetter, while "…/l3_f_1_1.jpg" has '1' and falls through to the keyword checks. A
     * URL with no dot, or with the dot at index 0, makes charAt throw
     * StringIndexOutOfBoundsException. Project and view names are cleaned by checkName and written
     * back, so every later folder and file name uses the cleaned values.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        downloadRequest.setProjectName(MyUtils.checkName(downloadRequest.getProjectName()));
        String viewName = downloadRequest.getViewName();
        downloadRequest.setViewName(MyUtils.checkName(viewName));
        String oldUrl = downloadRequest.getUrl();
        int dotIndex = oldUrl.lastIndexOf(".");
        char prevChar = oldUrl.charAt(dotIndex - 1);
        if (Character.isLetter(prevChar)) {
            downloadByLetter(downloadRequest);
        } else {
            if (oldUrl.contains("matrix")) {
                matrixDownload(downloadRequest, executor);
            } else if (oldUrl.contains("prod") || oldUrl.contains("roma")) {

                panoDownload(downloadRequest, executor);
            } else {
                // With no keyword matched, nothing is downloaded and the call returns normally.
                log.info("链接不包含关键字");
            }
        }
    }


    /**
     * Each pass lists the folder's .jpg files, subtracts them from expectedFiles, and returns true
     * as soon as nothing is missing. Extra .jpg files that are not expected are ignored. A missing
     * name with no entry in downloadTaskMap is never retried, so it keeps failing the check until
     * false is returned.
     */
    private boolean validateAndRetryDownload(Set<String> expectedFiles, Path tileFolderPath, Map<String, Runnable> downloadTaskMap) throws InterruptedException {


        for (int retry = 0; retry < MAX_RETRY_TIMES; retry++) {

            Set<String> existingFiles = new HashSet<>();
            File folder = tileFolderPath.toFile();
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
                if (files != null) {
                    for (File file : files) {

                        // Files of 100 bytes or less count as broken; deleting them makes them
                        // missing, so the retry writes a fresh copy.
                        if (file.length() > 100) {
                            existingFiles.add(file.getName());

                        } else {
                            log.warn("检测到损坏的文件（文件过小）: {}, 大小: {} bytes", file.getName(), file.length());
                            file.delete();
                        }
                    }
                }
            }

            Set<String> missingFiles = new HashSet<>(expectedFiles);
            missingFiles.removeAll(existingFiles);


            if (missingFiles.isEmpty()) {
                log.info("文件校验通过，所有 {} 个文件已完整下载", expectedFiles.size());
                return true;
            }

            log.warn("第 {} 次校验，发现 {} 个文件缺失/损坏，共需 {} 个文件", retry + 1, missingFiles.size(), expectedFiles.size());
            log.warn("缺失的文件: {}", missingFiles);


            // The last pass gets no retry round, so false is returned right after the third failed
            // check.
            if (retry < MAX_RETRY_TIMES - 1) {
                List<CompletableFuture<Void>> retryFutures = new ArrayList<>();
                for (String missingFile : missingFiles) {
                    Runnable downloadTask = downloadTaskMap.get(missingFile);
                    if (downloadTask != null) {
                        retryFutures.add(CompletableFuture.runAsync(downloadTask, executor));
                    }
                }


                // Waits for every retry. The tasks log and swallow their own IO errors, so
                // completion does not mean success; the next pass rescans the folder to find out.
                CompletableFuture.allOf(retryFutures.toArray(new CompletableFuture[0])).join();

                Thread.sleep(RETRY_DELAY_MS);
            }
        }

        log.error("经过 {} 次重试后，仍有文件缺失，无法完成合成", MAX_RETRY_TIMES);
        return false;
    }

    /**
     * Builds each face URL by replacing the character before the last dot. For example,
     * ".../pano_f.jpg" yields ".../pano_r.jpg", ".../pano_l.jpg" and so on in CHARS order. After
     * all six finish, the folder goes to cubeToSphere. If any download threw, join rethrows it
     * wrapped in a CompletionException, and cubeToSphere is not reached.
     */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest) {
        String viewName = downloadRequest.getViewName();
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        String url = downloadRequest.getUrl();
        String currentDate = LocalDate.now().format(FORMATTER);
        // Same folder layout as createProjectFolder: base path, fixed folder, date plus project
        // name, then "瓦片_" plus the view name.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", "瓦片_" + MyUtils.checkName(viewName));
        projectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (char c : CHARS) {
            log.info("正在下载非瓦片六面图 {}", c);
            int dotIndex = url.lastIndexOf('.');
            // Keeps everything up to the letter, inserts the face letter, then reattaches the dot
            // and extension.
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);
            futures.add(down(downloadRequest, entity, projectFolderPath, c, finalImageUrl));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    /**
     * runAsync is given no executor here, so these six downloads run on the common ForkJoinPool
     * rather than the class pool. A non-200 response is only logged and leaves no file. An
     * IOException is rethrown unchecked, so the future completes exceptionally.
     */
    private CompletableFuture<Void> down(DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char c, String finalImageUrl) {
        return CompletableFuture.runAsync(() -> {
            try {
                String viewName = downloadRequest.getViewName();

                URL url = new URL(finalImageUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("referer", "https://www.720yun.com/vr/");

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String contentType = connection.getContentType();
                    String subtype = contentType.split("/")[1];
                    // The extension comes from the Content-Type subtype, so "image/jpeg" saves as
                    // "view_f.jpeg".
                    String filename = viewName + "_" + c + "." + subtype;
                    File file = new File(projectFolderPath.toFile(), filename);

                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            log.info("Failed to create file: " + file.getAbsolutePath());
                        }
                    }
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
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Grid size and padding style come from MyUtils.getMaxSide and MyUtils.beString. For each
     * face, the method creates a folder, queues all maxSide × maxSide tiles, waits, validates with
     * MyUtils.validateAndRetryDownload, then merges. A face that fails validation is only skipped
     * for merging; the loop goes on, and cubeToSphere still runs over the project folder.
     */
    private void panoDownload(DownloadRequest downloadRequest, ThreadPoolExecutor executor) throws ExecutionException, InterruptedException {

        String oldUrl = downloadRequest.getUrl();

        String viewName = downloadRequest.getViewName();
        // The level is read from the last path segment; see getLevel.
        int level = getLevel(oldUrl);

        // The base keeps its trailing slash, so tile URLs can append the face letter directly.
        String baseUrl = extractPanoUrl(oldUrl);

        Path projectFolderPath = createProjectFolder(downloadRequest);

        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        boolean beString = MyUtils.beString(level, baseUrl, viewName);
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        for (char c : directions) {
            log.info("正在下载 {} 瓦片六面图 {}", viewName, c);
            Path tileFolderPath = projectFolderPath.resolve(String.valueOf(c));
            // The returned path is used from here on, and every tile task is bound to it.
            tileFolderPath = MyUtils.createDirectoriesWithSuffix(tileFolderPath);

            Set<String> expectedFiles = new HashSet<>();
            Map<String, Runnable> downloadTaskMap = new HashMap<>();

            List<CompletableFuture<Void>> futures = new ArrayList<>();

            for (int i = 1; i <= maxSide; i++) {
                for (int j = 1; j <= maxSide; j++) {
                    String newUrl;

                    if (beString) {
                        newUrl = generateTileUrlString(c, i, j, level, baseUrl);
                    } else {
                        newUrl = generateTileUrlInt(c, i, j, level, baseUrl);
                    }

                    // Must equal the name downloadAndSaveImage writes, or the validation step can
                    // never find the tile.
                    String fileName = viewName + "_" + c + "_" + i + "_" + j + ".jpg";
                    expectedFiles.add(fileName);

                    // Copies into effectively final locals so the lambda can capture them; the
                    // lambda repeats the same download synchronously when the retry logic calls
                    // it.
                    final int finalI = i;
                    final int finalJ = j;
                    final String finalNewUrl = newUrl;
                    final Path finalTileFolderPath = tileFolderPath;
                    downloadTaskMap.put(fileName, () -> downloadAndSaveImage(finalNewUrl, finalTileFolderPath, viewName, c, finalI, finalJ));
                    // The first attempt runs on the class pool; the Runnable in downloadTaskMap is
                    // used only for retries.
                    futures.add(downloadImageAsync(newUrl, tileFolderPath, viewName, c, i, j));
                }
            }

            // All tiles of this face must finish before the folder is validated.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            boolean isComplete = MyUtils.validateAndRetryDownload(expectedFiles, tileFolderPath, downloadTaskMap, executor);
            if (!isComplete) {
                log.error("方向 {} 的图片下载不完整，跳过合成", c);
                continue;
            }

            mergeWithValidation(executor, tileFolderPath);

            futures.clear();
        }
        MyUtils.cubeToSphere(projectFolderPath, viewName);

        log.info("图名:{},级别 {}", viewName, level);
    }


    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(tileFolderPath);
                        Thread.sleep(3000);
                    } catch (IOException | InterruptedException e) {
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                    }
                }, executor);
        mergeFuture.get();
    }


    /**
     * Reads the level as the single digit two characters after the last slash, so
     * ".../l3_f_1_1.jpg" gives 3. Only one digit is read, and a non-digit there throws
     * NumberFormatException.
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        return Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
    }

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
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }


    /**
     * With base "B/", face 'f', i 2, j 3 and level 3, this gives "B/f/l3/2/l3_f_2_3.jpg".
     */
    private String generateTileUrlInt(char c, int i, int j, int level, String baseUrl) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    /**
     * With the same inputs this gives "B/f/l3/02/l3_f_02_03.jpg".
     */
    private String generateTileUrlString(char c, int i, int j, int level, String baseUrl) {
        String base = baseUrl + c + "/l" + level + "/";
        String formattedI = String.format(STRING_2OR3, i);
        String formattedJ = String.format(STRING_2OR3, j);
        return base + formattedI + "/l" + level + "_" + c + "_" + formattedI + "_" + formattedJ + ".jpg";
    }


    /**
     * Single-grid path. Rows and columns are found by probing the host. Tiles are saved flat in
     * the project folder, with no face subfolders, and checked by this class's own
     * validateAndRetryDownload. The grid is then merged in place; cubeToSphere is not called.
     */
    private void matrixDownload(DownloadRequest downloadRequest, ThreadPoolExecutor executor) throws ExecutionException, InterruptedException {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        int level = getLevel(oldUrl);
        String baseUrl = extractMatrixUrl(oldUrl);
        log.info("基础url:" + baseUrl);

        Path projectFolderPath = createProjectFolder(downloadRequest);

        int endI = getEndI(baseUrl, level);
        int endJ = getEndJ(baseUrl, level);

        Set<String> expectedFiles = new HashSet<>();
        Map<String, Runnable> downloadTaskMap = new HashMap<>();

        for (int i = 1; i <= endI; i++) {
            log.info("正在下载瓦片图 {}", i);
            for (int j = 1; j <= endJ; j++) {
                String newUrl = generateMatrixString(i, j, level, baseUrl);

                // Saved names use unpadded indices while the URL is padded, so tile "02"/"10" is
                // saved as view_2_10.jpg, matching downloadAndSavedMatrix.
                String fileName = viewName + "_" + i + "_" + j + ".jpg";
                expectedFiles.add(fileName);

                final int finalI = i;
                final int finalJ = j;
                final String finalNewUrl = newUrl;
                downloadTaskMap.put(fileName, () -> downloadAndSavedMatrix(finalNewUrl, projectFolderPath, viewName, finalI, finalJ));
                futures.add(downloadMatrix(newUrl, projectFolderPath, viewName, i, j));
            }
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        boolean isComplete = validateAndRetryDownload(expectedFiles, projectFolderPath, downloadTaskMap);
        // On an incomplete grid, the method returns without merging and without throwing.
        if (!isComplete) {
            log.error("矩阵图片下载不完整，跳过合成");
            return;
        }

        mergeWithValidation(executor, projectFolderPath);
    }

    /**
     * Runs mergeNewPicture on the pool and blocks in get until it finishes, including the
     * three-second sleep after it. A merge IOException is logged, not thrown, so callers carry on.
     */
    private void mergeWithValidation(ThreadPoolExecutor executor, Path tileFolderPath)
            throws InterruptedException, ExecutionException {


        CompletableFuture<Void> mergeFuture = CompletableFuture.runAsync(() -> {
            try {
                mergeNewPicture(tileFolderPath);
                Thread.sleep(3000);
            } catch (IOException | InterruptedException e) {
                log.error("Error merging images in folder: {}", tileFolderPath, e);
            }
        }, executor);
        mergeFuture.get();
    }

    /**
     * Requests column 01 of rows 01, 02, … until a row answers with something other than 200, then
     * returns the last row that answered. For example, if rows 01–08 answer and 09 returns 404,
     * the result is 8. A network error is rethrown unchecked and aborts the whole download.
     */
    private int getEndI(String baseUrl, int level) {
        int row;
        // The condition row > 0 would only fail on int overflow; in practice the loop ends through
        // break or an exception.
        for (row = 1; row > 0; row++) {
            String formattedRow = String.format(STRING_2OR3, row);

            String testUrl;
            if (STRING_2OR3.contains("2")) {
                testUrl = baseUrl + "l" + level + "/" + formattedRow + "/l" + level + "_" + formattedRow + "_01.jpg";
            } else {
                testUrl = baseUrl + "l" + level + "/" + formattedRow + "/l" + level + "_" + formattedRow + "_001.jpg";
            }
            log.info("测试行数：" + row + " url：" + testUrl);
            try {
                URL url = new URL(testUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(300);
                connection.setRequestProperty("referer", "https://www.720yun.com/vr/");

                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                } else {
                    log.info("行数 {} 超出边界,瓦片行数总量： {} ", row, row - 1);
                    break;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // If row 01 already fails, 0 is returned and matrixDownload queues no tiles.
        return row - 1;
    }

    /**
     * Same probe along row 01, walking columns 01, 02, … and returning the last column that
     * answered 200.
     */
    private int getEndJ(String baseUrl, int level) {
        int col;
        for (col = 1; col > 0; col++) {
            String formattedRow = String.format(STRING_2OR3, col);

            String testUrl;
            if (STRING_2OR3.contains("2")) {
                testUrl = baseUrl + "l" + level + "/01/l" + level + "_01_" + formattedRow + ".jpg";
            } else {
                testUrl = baseUrl + "l" + level + "/001/l" + level + "_001_" + formattedRow + ".jpg";
            }
            log.info("测试列数：" + col + " url：" + testUrl);

            try {
                URL url = new URL(testUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(300);
                connection.setRequestProperty("referer", "https://www.720yun.com/vr/");

                int responseCode = connection.getResponseCode();
                connection.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                } else {
                    log.info("列数 {} 超出边界,瓦片列数总量： {} ", col, col - 1);
                    break;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return col - 1;
    }

    private CompletableFuture<Void> downloadMatrix(String newUrl, Path views, String picName, int i, int j) {
        // Runs on the class pool, so at most twelve tiles download at once.
        return CompletableFuture.runAsync(() -> downloadAndSavedMatrix(newUrl, views, picName, i, j), executor);
    }

    /**
     * A non-200 response is logged and leaves no file. IO errors are logged, not thrown. The
     * connection is disconnected in every case. Only a 500 ms connect timeout is set, and no read
     * timeout.
     */
    private void downloadAndSavedMatrix(String newUrl, Path views, String picName, int i, int j) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(500);
            connection.setRequestProperty("referer", "https://www.720yun.com/vr/");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }

            // This name format matches the expectedFiles entries built in matrixDownload.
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
            log.error("Error downloading image from URL:{} {}", picName, newUrl);
            log.error(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * With base "B/", level 3, i 2 and j 10, this gives "B/l3/02/l3_02_10.jpg".
     */
    private String generateMatrixString(int i, int j, int level, String baseUrl) {
        String base = baseUrl + "l" + level;
        String formattedI = String.format(STRING_2OR3, i);
        String formattedJ = String.format(STRING_2OR3, j);
        return base + "/" + formattedI + "/l" + level + "_" + formattedI + "_" + formattedJ + ".jpg";
    }


    /**
     * Builds the sort key from the last two underscore-separated parts as row × 100 + col. For
     * example, "v_f_2_3.jpg" gives 203 and "v_02_10.jpg" gives 210. Row-major order holds only
     * while columns stay below 100. Names that do not parse get Integer.MAX_VALUE and sort last.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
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

    /**
     * Takes the grid size from the last file of the sorted list, the one with the highest row and
     * then column, so "v_f_4_4.jpg" gives {4, 4}. The list must not be empty, because get(size -
     * 1) throws on an empty list. A parse failure leaves {0, 0}, and then nothing is drawn.
     */
    public int[] extractMaxRowsAndCols(List<File> files) {
        int[] ints = new int[2];
        String name = files.get(files.size() - 1).getName();
        String[] parts = name.split("_");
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

    private void mergeNewPicture(Path views) throws IOException {
        File tileFolder = views.toFile();
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());


        int[] ints = extractMaxRowsAndCols(files);
        int maxRow = ints[0];
        int maxCol = ints[1];
        // The read is parallel, but collecting an ordered stream keeps the sorted order. Files
        // ImageIO cannot read are dropped.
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

        // The first tile's size is the step between grid positions.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();

        // Edge tiles may be smaller, so the canvas is full tiles plus the last tile's size. For
        // example, with a 4×4 grid of 512-pixel tiles and a last tile of 200×300, the canvas is
        // 512×3+200 = 1736 wide and 512×3+300 = 1836 high.
        BufferedImage combinedImage = new BufferedImage(width * (maxCol - 1) + images.get(images.size() - 1).getWidth(), height * (maxRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                // The row-major index matches the sort order. The images list must hold maxRow ×
                // maxCol entries, or get throws IndexOutOfBoundsException.
                int index = row * maxCol + col;
                BufferedImage img = images.get(index);
                g2d.drawImage(img, col * width, row * height, null);
            }

        }
        g2d.dispose();
        String folderName = tileFolder.getName();
        // The PNG is written into the parent folder and named parent name, "_", folder name. A
        // face folder "f" under folder "P" therefore produces "P_f.png" beside the face folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));

    }


    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // Runs on the class pool, like downloadMatrix.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, c, i, j), executor);
    }

    /**
     * Uses a 5-second connect timeout and a 10-second read timeout. A non-200 response returns
     * before any file is created. On an IOException, a partly written file is deleted, so
     * validation sees the tile as missing.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) {
        HttpURLConnection connection = null;
        String fileName = picName + "_" + c + "_" + i + "_" + j + ".jpg";
        Path minFilePath = views.resolve(fileName);

        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("referer", "https://www.720yun.com/vr/");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("下载失败 [{}]: 响应码 {} - URL: {}", fileName, responseCode, newUrl);
                return;
            }

            // tiles under "/sign/" are delivered as Base64 text
            boolean isBase64Encoded = newUrl.contains("/sign/");

            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                // A Base64 body is buffered whole in memory because the decoder needs the complete
                // text; a plain body is streamed straight to disk.
                if (isBase64Encoded) {
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        baos.write(dataBuffer, 0, bytesRead);
                    }
                    byte[] decodedData = Base64.getDecoder().decode(baos.toByteArray());
                    fileOutputStream.write(decodedData);
                } else {
                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
                // This only logs; an empty file stays in place for the validation step to judge.
                if (!minFilePath.toFile().exists() || minFilePath.toFile().length() == 0) {
                    log.error("文件写入失败或为空: {}", fileName);
                }
            }

        } catch (IOException e) {
            log.error("下载异常 [{}]: {} - URL: {}", fileName, e.getMessage(), newUrl);
            if (minFilePath.toFile().exists()) {
                minFilePath.toFile().delete();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds base path / fixed folder / date plus project name / "瓦片_" plus view name, and uses
     * whatever path createDirectoriesWithSuffix returns.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        String currentDate = LocalDate.now().format(FORMATTER);
        String viewName = downloadRequest.getViewName();
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "", "瓦片_" + MyUtils.checkName(viewName));
        projectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);
        return projectFolderPath;
    }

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
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

}
