/*
 * Downloads the six faces of a cube panorama from a URL and turns them into a sphere image through
 * MyUtils.cubeToSphere. downloadImage picks a mode from the URL: one image per face is fetched by
 * swapping the face letter into the URL, while a tiled face is fetched as a grid of numbered tiles
 * that mergeNewPicture stitches into one PNG per face. All asynchronous downloads and merges share
 * one fixed pool of twelve threads. Output paths are built under
 * downloadPath/全景六面图下载/<yyyyMMdd><projectName>/<viewName> and checked with requireInside before
 * files are written.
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
import java.nio.file.Files;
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

@Slf4j
@Service
public class DouhuiService{
    private static final String platform = "";

    /**
     * Used only by the letter-mode download; tile mode opens plain HttpURLConnection requests
     * instead.
     */
    private final RestTemplate restTemplate;
    public DouhuiService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }
    /**
     * Twelve threads shared by every face download, tile download and merge task in this service.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);


    /**
     * A thumb.jpg URL loses its query string and has thumb replaced by six_d, e.g.
     * .../thumb.jpg?t=1 becomes .../six_d.jpg, then goes to letter mode. Otherwise the character
     * just before the last dot decides: a digit, as in l3_r_1_1.jpg, means tiles; a letter, as in
     * pano_f.jpg, means one image per face.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String url = downloadRequest.getUrl();

        if(url.contains("thumb.jpg")){
            int i = url.lastIndexOf("?");
            String substring = i >= 0 ? url.substring(0,i) : url;
            String replace = substring.replace("thumb","six_d");
            log.info("带密码，测试立方体图片：" + replace);
            // The request is changed in place, so downloadByLetter reads the rewritten URL from
            // it.
            downloadRequest.setUrl(replace);
            downloadByLetter(downloadRequest);
        } else {
            int i = url.lastIndexOf(".");
            // Needs a dot with at least one character before it; with no dot, lastIndexOf gives -1
            // and substring throws StringIndexOutOfBoundsException.
            char c = url.substring(i - 1, i).toCharArray()[0];
            if(Character.isDigit(c)){
                log.info("瓦片拼接：" + url);
                downloadByLevel(downloadRequest);
            }else{
                log.info("立方体图片：" + url);
                downloadByLetter(downloadRequest);
            }
        }
    }

    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest){
        String viewName = downloadRequest.getViewName();
        // Each letter is written into both the request URL and the saved file name, so it must
        // match the host's face naming.
        char[] ch = {'r','l','u','d','b','f'};
        HttpHeaders headers = new HttpHeaders();
            headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        HttpEntity<String> entity = new HttpEntity<>(headers);
        String url = downloadRequest.getUrl();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd"); // 格式化日期为字符串
        String currentDate = LocalDate.now().format(formatter); // 获取当前日期的字符串表示
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", viewName);
        // Rejects a projectName or viewName that, once normalised, climbs out of the base folder,
        // such as one containing ../.
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath);
        try {
            createDirectories(projectFolderPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // 使用CompletableFuture.allOf来等待所有面的下载任务完成
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (char c : ch) {
            futures.add(downloadImageAsync(downloadRequest,entity, url, projectFolderPath, c));
        }
        // 等待所有下载任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // If any face download threw, the join above rethrows it wrapped in CompletionException
        // and this conversion never runs; otherwise all six files exist first.
        MyUtils.cubeToSphere(projectFolderPath,viewName);
    }

    /**
     * Creates the folder and any missing parents only when absent, and returns the same path for
     * chaining.
     */
    private Path createDirectories(Path path) throws IOException {
        if (!path.toFile().exists()) {
            Files.createDirectories(path);
        }
        return path;
    }

    /**
     * Compares absolute, normalised paths component by component: with base /d/x, /d/x/v passes
     * while /d/x/../y normalises to /d/y and throws IllegalArgumentException. Returns the path as
     * given, not the normalised form.
     */
    private static Path requireInside(Path base, Path path) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("Path is outside of the download folder: " + path);
        }
        return path;
    }



    /**
     * Drops the last slash and the character before it, the one-letter face folder:
     * .../pano/r/l3_r_1_1.jpg gives .../pano/, so the URL generators can append any face letter.
     * Returns an empty string when there is no slash.
     */
    private String extractUrl(String oldUrl){
        int lastSlashIndex = oldUrl.lastIndexOf('/');
        String baseUrl = "";
        if (lastSlashIndex != -1) {
            // 提取 '/' 前面的部分
            baseUrl = oldUrl.substring(0, lastSlashIndex -1);
            log.info("Base URL: " + baseUrl);
        } else {
            log.info("No '/' found in the URL.");
        }
        return baseUrl;
    }

    /**
     * Builds and validates the same dated path as downloadByLetter, then lets
     * MyUtils.createDirectoriesWithSuffix create it; its returned path is the one all tile folders
     * go under.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();
        // 格式化日期字符串作为下载项目文件夹名的一部分
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd"); // 格式化日期为字符串
        String currentDate = LocalDate.now().format(formatter); // 获取当前日期的字符串表示
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName()+ "", viewName);
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath);
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Turns <view>_<face>_<row>_<col>.jpg into row*100+col, e.g. v_r_2_3.jpg gives 203, reading
     * the last two parts so underscores in the view name do not matter. Keys stay distinct only
     * while columns are below 100; names with under four parts or non-numeric indices get
     * Integer.MAX_VALUE and sort last.
     */
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]); // 取倒数第二个部分作为行索引
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg","")); // 取倒数第一个部分作为列索引
                return rowIndex * 100 + colIndex; // 将行索引和列索引组合成一个data 确保它们按正确的顺序排列
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 解析失败时返回最大值，防止这些文件影响排序
            }
        }
        return Integer.MAX_VALUE; // 如果文件名不符合预期格式，返回最大值
    }

    private void mergeNewPicture(Path views) throws IOException {
        File folder = views.toFile();
        // listFiles returns null when the folder cannot be listed, which requireNonNull turns into
        // a NullPointerException.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices)) // 这里使用了 this::extractFileIndices
                .collect(Collectors.toList());

        // Unreadable files map to null but stay in tiles, so tiles, files and keys share indices;
        // collect keeps encounter order even from a parallel stream.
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

        // Full tile size comes from the first readable tile in key order, normally row 1 column 1.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();

        // 计算拼接后图片的目标宽度和高度假设 images 是一个包含多张图片的列表
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // Grid side is the largest row or column number seen, e.g. keys 101 to 303 give 3; only
        // when no key parsed does it fall back to the square root of the image count. The grid is
        // treated as square.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        // Edge tiles may be smaller, so the canvas is n-1 full tiles plus the last image's size:
        // with 512-pixel tiles, n=3 and a last tile 200 wide, the width is 1224.
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds tile (row+1, col+1) by key; a missing or unreadable tile leaves that cell
                // transparent in the ARGB canvas.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();

        // 提取文件夹名称，并创建新的文件名
        String folderName = folder.getName();
        // Named after the parent folder and the face folder, e.g. parent v and face r give
        // v_r.png, written into the parent.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));

        log.info("{} 合并完成",outputFileName);
    }

    /**
     * Tile mode: takes level and base URL from the given tile URL, asks MyUtils for the grid side
     * and URL style, then for each face downloads tiles (1,1) to (maxSide,maxSide) and merges them
     * before starting the next face.
     */
    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // 提取层级
        int level = getLevel(oldUrl);

        //拼接photo根部分链接
        String baseUrl = extractUrl(oldUrl);

        // Not cleared between faces, so each face's allOf also covers earlier faces' futures,
        // which are already complete by then.
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        Path projectFolderPath = createProjectFolder(downloadRequest);
        int maxSide = MyUtils.getMaxSide(level,baseUrl,viewName);

        char[] directions = {'r','l','u','d','b','f'};
        CountDownLatch latch = new CountDownLatch(directions.length);

        boolean beString = MyUtils.beString(level,baseUrl,viewName);
        for (char c : directions) {
            Path views = projectFolderPath.resolve(String.valueOf(c));
            // An IOException here is outside the try and ends the whole method.
            createDirectories(views);

            try {
                int startLevel = 1; // 通常从1开始，具体根据实际情况调整
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        // beString picks the zero-padded nested URL form; otherwise the flat
                        // unpadded form is used.
                        if (beString) {
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        }else{
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(),c,i,j));
                    }
                }
                // 所有图片下载完毕后合并图片
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views); // 此方法用于合并当前层级的图片
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);
                // 确保文件夹中的图片合并完成后再开始下载下一个文件夹
                mergeFuture.get();
            } catch (Exception e) {
                // A failure on one face, including ExecutionException from get, is logged and the
                // next face still runs.
                log.info(e.getMessage());
            } finally {
                // Counted down on the calling thread for every face, so all six counts are done
                // before await is reached.
                latch.countDown();
            }
        }
        try {
            // 等待所有下载任务完成
            latch.await();
            // 所有下载任务完成后，执行立方体到球体的转换
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            // Errors from cubeToSphere are only logged and the method returns normally.
            log.info(e.getMessage());
        }
    }

    // 用于生成 String 类型的图片下载 URL
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        // Zero-pads row and column below 10: level 3, face r, i=2, j=11 gives
        // <base>r/l3/02/l3_r_02_11.jpg.
        String base = baseUrl + c + "/l" + level + "/";
        return base + (i < 10 ? "0" + i : i) + "/l" + level + "_" + c + "_" +
                (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    private int getLevel(String oldUrl) {
        int slashIndex = oldUrl.lastIndexOf("/");
        // Reads exactly one character, two past the last slash: l3_r_1_1.jpg gives 3. A two-digit
        // level yields only its first digit; a non-digit throws NumberFormatException.
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    // 用于生成 Int 类型的图片下载 URL
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Unpadded form: level 3, face r, i=2, j=11 gives <base>r/l3_r_2_11.jpg.
        String base = baseUrl + c + "/l" + level;
        return base + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest,HttpEntity<String> entity, String url, Path projectFolderPath,char c) {
        return CompletableFuture.runAsync(() -> {
            int dotIndex = url.lastIndexOf('.');
            // Replaces the single character before the extension with the face letter:
            // .../six_d.jpg with c='r' becomes .../six_r.jpg.
            String finalImageUrl = url.substring(0, dotIndex  - 1) + c + url.substring(dotIndex);

            // Only a 200 status with a PNG or JPEG content type is saved; anything else writes
            // nothing and logs a message.
            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);
            // 验证HTTP响应状态码和内容类型
            if (response.getStatusCode() == HttpStatus.OK &&
                    response.getHeaders().getContentType() != null &&
                            (response.getHeaders().getContentType().includes(MediaType.IMAGE_PNG) || response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG))) {
                // 构造下载图片的文件名
                String substring = downloadRequest.getViewName() + "_" + c + ".png";
                // The bytes are stored unchanged under a .png name whatever type was served.
                File file = new File(projectFolderPath.toFile(), substring);
                requireInside(projectFolderPath, file.toPath());
                log.info(file.getAbsolutePath());
                if (!file.exists()) {
                    try {
                        if (file.createNewFile()) {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Opening the stream truncates an earlier file, so repeats overwrite it; a write
                // failure escapes as UncheckedIOException and fails this face's future.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                // 如果响应不OK或内容类型不是期望的图片格式，记录错误信息
                log.info("响应类型有误");
            }
        }, executor);
    }

    // 带url实现下载
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views,String picName,char c,int i,int j) {
        // Errors are logged inside the task, so the future completes normally and the merge still
        // runs with whatever tiles were saved.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views,picName,c,i,j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }
    private void downloadAndSaveImage(String newUrl, Path views,String picName,char c,int i,int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A non-200 answer ends the task without creating a file, so mergeNewPicture finds no
            // key for that cell.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + connection.getResponseCode());
                return; // 访问无效，结束函数
            }
            // Tile names follow <picName>_<face>_<row>_<col>.jpg, the pattern extractFileIndices
            // parses.
            Path minFilePath = requireInside(views, views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg"));
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream((minFilePath).toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // 这里可以记录连接错误的信息
            log.info("Error during download, retrying...", e);
        }
    }
}
