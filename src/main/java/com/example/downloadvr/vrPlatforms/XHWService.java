/*
 * Downloads a panorama's six cube faces from a remote image host, either as one image per face or
 * as a grid of tiles per face, and saves them under a dated project folder before passing that
 * folder to MyUtils.cubeToSphere. downloadImage picks the mode from the URL. Face mode fetches six
 * images in parallel with RestTemplate. Tile mode builds one URL per tile, fetches the tiles with
 * HttpURLConnection and stitches each face's tiles into one PNG. Downloads and merges share one
 * 12-thread pool, and a static counter numbers each scene as it reaches cubeToSphere.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.utils.MyUtils;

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
import java.util.Collections;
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

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

/**
 * Spring service; the pool lives as long as the bean, while the counter is static and so is shared
 * by every instance.
 */
@Service
@Slf4j

public class XHWService {
    private final RestTemplate restTemplate;
    /**
     * Scene number used as the prefix of each final name, e.g. "1_" + viewName for the first
     * scene; it is incremented once per scene that reaches cubeToSphere.
     */
    private static int sceneCounter = 1;


    public XHWService(RestTemplateBuilder restTemplateBuilder) {
        // 在构造函数中初始化 RestTemplate
        this.restTemplate = restTemplateBuilder.build();
    }
    /**
     * Appended to the project folder name after the date and the project name.
     */
    private static final String platform = "小红屋";

    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12); // 12 线程池


    /**
     * Chooses the mode from the character just before the last dot: "…/l2_f_1_1.jpg" ends in '1'
     * and goes to tile mode, while "…/pano_f.jpg" ends in 'f' and goes to face mode. If the URL
     * has no dot, or its last dot is at index 0, substring throws.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {


        String url = downloadRequest.getUrl();
        int i = url.lastIndexOf(".");

        char c = url.substring(i - 1, i).toCharArray()[0];
        if (Character.isDigit(c)){
            log.info("瓦片拼接："+url);
            downloadByLevel(downloadRequest);
        } else {
            log.info("立方体图片："+url);
            downloadByLetter(downloadRequest);
        }


    }

    /**
     * Fetches the faces r, l, u, d, b and f by swapping the character before the extension, blocks
     * until all six tasks finish, then numbers the scene and passes the folder to cubeToSphere. A
     * write failure in any task makes join throw, so that scene is neither numbered nor converted.
     */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest) {

        String viewName = downloadRequest.getViewName();
        char[] ch = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        String url = downloadRequest.getUrl();

        Path projectFolderPath = null;

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);


        // Layout is downloadPath/全景六面图下载/<yyyyMMdd><projectName><platform>/瓦片_<viewName>; the path
        // returned by the helper replaces this one and is where every face is written.
        projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, "瓦片_" + viewName);
        projectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (char c : ch) {
            futures.add(downloadImageAsync(downloadRequest, entity, url, projectFolderPath, c));
        }

        // Wait for all tasks to complete
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();


        String finalName = sceneCounter + "_" + viewName;
        sceneCounter++;
        MyUtils.cubeToSphere(projectFolderPath, finalName);

    }

    /**
     * Example: url "…/pano_f.jpg" with c = 'r' gives "…/pano_r.jpg". Only a 200 response typed as
     * PNG or JPEG is saved; anything else is logged and skipped, leaving that face absent.
     */
    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, HttpEntity<String> entity, String url, Path projectFolderPath, char c) {
        return CompletableFuture.runAsync(() -> {
            int dotIndex = url.lastIndexOf('.');
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);
            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

            if (response.getStatusCode() == HttpStatus.OK && response.getHeaders().getContentType() != null && (response.getHeaders().getContentType().includes(MediaType.IMAGE_PNG) || response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG))) {

                // The name is always viewName_c.png, whatever image format the server returned.
                String substring = downloadRequest.getViewName() + "_" + c + ".png";

                File file = new File(projectFolderPath.toFile(), substring);
                log.info(file.getAbsolutePath());
                if (!file.exists()) {
                    try {
                        if (file.createNewFile()) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Overwrites any existing file of that name; a write error is rethrown unchecked,
                // so the caller's join fails.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new UncheckedIOException(e);
                }
            } else {
                log.info("响应类型有误");
            }
        }, executor);
    }

    /**
     * Derives the level and base URL from the sample tile. For each face it queues maxSide ×
     * maxSide tile downloads into folder <face>, waits for them and merges that folder, one face
     * after another. The futures list is never cleared, so each face's merge also waits on the
     * tiles already queued for earlier faces.
     */
    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        Path projectFolderPath = createProjectFolder(downloadRequest);
        // Rows and columns both run from 1 to this value inclusive.
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};

        // Each face counts down exactly once in finally, even when its download or merge throws,
        // so await does not block after the loop.
        CountDownLatch latch = new CountDownLatch(directions.length);
        for (char c : directions) {
            try{
                Path views = projectFolderPath.resolve(String.valueOf(c));
                MyUtils.createDirectoriesWithSuffix(views);

                // 下载
                int startLevel = 1;
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        // i is the row and j the column: level 2, face r, i=1, j=2 gives
                        // "<base>r/l2/1/l2_r_1_2.jpg", saved as "<view>_r_1_2.jpg".
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // 等待所有任务完成后执行合并操作
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException ex) {
                                log.error("Error merging images in folder: {}", views, ex);
                            }
                        }, executor);
                // 等待合并操作完成
                mergeFuture.get();
            } catch (Exception e) {
                log.info(e.getMessage());
            } finally {
                latch.countDown(); // 当前方向处理完成，计数减一
            }

        }

        try {
            latch.await();
            // The scene is numbered once every face has been handled; errors from cubeToSphere are
            // only logged, and the counter has already advanced by then.
            String finalName = sceneCounter + "_" + viewName;
            sceneCounter++;
            MyUtils.cubeToSphere(projectFolderPath, finalName);
        } catch (Exception e) {
            log.info(e.getMessage());
        }
    }




    /**
     * Reads the single character two places after the last slash, so "…/l2_f_1_1.jpg" gives 2. A
     * level with two or more digits is cut to its first digit, and a non-digit throws
     * NumberFormatException.
     */
    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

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
     * Builds the same layout that extractUrl strips off:
     * <base><c>/l<level>/<i>/l<level>_<c>_<i>_<j>.jpg.
     */
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {

        String base = baseUrl + c + "/l" + level + "/";
        base += i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
        return base;
    }


    /**
     * IO and interrupt errors are logged rather than propagated, so they never fail the future,
     * and the merge still runs with whatever tiles arrived.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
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

            // A non-200 code is treated as a tile beyond the grid edge. Nothing is written, so the
            // merge simply has no tile for that row and column.
            if (connection.getResponseCode() != 200) {
                // 瓦片不存在时跳过
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                connection.disconnect();
                return;
            }

            // The last two underscore parts of this name are the row and column that
            // extractFileIndices parses back.
            Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");

            // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // An IOException here, including one in the middle of the copy, is logged and
            // swallowed, so a tile file may be missing or cut short.
            log.info("Error during download, retrying...", e);
        }
    }



    /**
     * Step size is the first readable tile's width and height, so the tile at row r, column c is
     * drawn at ((c-1)·width, (r-1)·height) before the canvas is saved as a PNG in the parent
     * folder.
     */
    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // Sorted by row·100+column, and names that cannot be parsed get Integer.MAX_VALUE and sort
        // last. If listFiles returns null because the folder cannot be listed, requireNonNull
        // throws here.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // The parallel stream still collects in file order, so tiles.get(k) matches files.get(k);
        // an unreadable file leaves null in its slot.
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

        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        int combinedWidth = 0;
        int combinedHeight = 0;
        // The canvas covers the farthest tile edge. For a 2×2 grid of 512-pixel tiles whose second
        // column is 300 wide, the width is (2-1)·512+300 = 812.
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            if (tiles.get(k) != null && index != Integer.MAX_VALUE) {
                combinedWidth = Math.max(combinedWidth, (index % 100 - 1) * width + tiles.get(k).getWidth());
                combinedHeight = Math.max(combinedHeight, (index / 100 - 1) * height + tiles.get(k).getHeight());
            }
        }
        // ARGB, so any area with no tile stays transparent in the PNG.
        BufferedImage combinedImage = new BufferedImage(
                combinedWidth,
                combinedHeight,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();

        // Uses the same filter as the sizing loop, so every drawn tile lies inside the canvas.
        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            if (tiles.get(k) != null && index != Integer.MAX_VALUE) {
                g2d.drawImage(tiles.get(k), (index % 100 - 1) * width, (index / 100 - 1) * height, null);
            }
        }

        g2d.dispose();

        // 用父目录名和当前目录名组成保存文件名
        String folderName = folder.getName();
        // For face folder r under 瓦片_v this gives 瓦片_v_r.png, written beside the face folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        // 写入文件
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }



    // 提取文件名中的行和列索引
    private int extractFileIndices(File file) {
        // Only the last two underscore parts are used, so underscores in the view name do not
        // matter: "a_b_r_2_3.jpg" gives 2·100+3 = 203. Rows and columns stay distinct only while
        // the column is below 100.
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 用行和列的组合来排序
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }




    /**
     * Same layout that downloadByLetter builds inline; the returned path is where the per-face
     * folders are created.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();

        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + platform, "瓦片_" + viewName);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


}
