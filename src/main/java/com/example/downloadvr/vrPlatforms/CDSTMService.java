/*
 * Downloads the six cube faces of a panorama for a request and saves them under a dated project
 * folder, then passes that folder to MyUtils.cubeToSphere. downloadImage picks the path from the
 * URL: a digit before the final dot means a tiled face, anything else means one image per face.
 * The single-image path fetches the faces r, l, u, d, b and f in parallel through RestTemplate.
 * The tiled path fetches every tile of each face with HttpURLConnection and then stitches that
 * face's tiles into one PNG. All downloads and merges run on one fixed pool of 12 threads held by
 * the service.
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

@Slf4j
@Service
public class CDSTMService {

    /**
     * Built once in the constructor from Spring's builder; only the single-image path uses it.
     */
    private final RestTemplate restTemplate;
    private static final String platform = "";

    /**
     * Field initializers such as the executor run before this body, so the pool exists as soon as
     * the bean is constructed.
     */
    public CDSTMService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    // 创建线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * The URL must contain a '.' with at least one character before it, because the character just
     * before the last dot decides the path.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        // 1 获取图片下载链接
        String url = downloadRequest.getUrl();
        // For ".../pano_f.jpg" the character before the dot is 'f', so the cube path is taken. For
        // ".../l2_f_1_1.jpg" it is '1', so the tile path is taken.
        int dotIndex = url.lastIndexOf(".");
        // 2 判断是瓦片拼接图片，还是立方体单个的图
        char[] chars = url.substring(dotIndex - 1, dotIndex).toCharArray();
        // 是数字就是瓦片拼接图，直接拼接下载
        if (Character.isDigit(chars[0])) {
            log.info("瓦片拼接：" + url);
            downloadByLevel(downloadRequest);
        } else {
            log.info("立方体图片：" + url);
            downloadByLetter(downloadRequest);
        }
    }

    /**
     * Blocks the calling thread until all six faces have been attempted, then runs the sphere
     * conversion on the folder.
     */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest) {

        String viewName = downloadRequest.getViewName();

        // 六个方向
        char[] direction = {'r', 'l', 'u', 'd', 'b', 'f'};

        // 设置请求头，确保接收 JPEG 格式的图片
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));

        // 创建 HttpEntity 装载请求头
        HttpEntity<String> entity = new HttpEntity<>(headers);

        // This URL is a template: each task swaps the character before its extension for one
        // direction letter.
        String url = downloadRequest.getUrl();

        // 当前日期
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The yyyyMMdd date is glued directly onto the project name with no separator to form the
        // middle folder name.
        String currentDate = LocalDate.now().format(formatter);

        // 下载文件夹+当前日期+项目描述
        Path projectFolderPath = Paths.get(
                downloadRequest.getDownloadPath(), "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "",
                viewName);

        // The returned path is the folder actually used, which may differ from projectFolderPath,
        // so every later step writes into directoriesWithSuffix.
        Path directoriesWithSuffix = MyUtils.createDirectoriesWithSuffix(projectFolderPath);

        // 使用 CompletableFuture 列表来存储每个异步任务
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 遍历每个方向进行异步下载
        for (char i : direction) {
            // All six tasks share one HttpEntity, which only carries the Accept header.
            futures.add(downloadImageAsync(downloadRequest, entity, url, directoriesWithSuffix, i));
        }

        // 等待所有异步任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Runs only after join returns. A face whose download failed or was rejected is simply
        // absent from the folder at this point.
        MyUtils.cubeToSphere(directoriesWithSuffix, viewName);
    }

    // 异步下载图片的方法
    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, HttpEntity<String> entity, String url, Path projectFolderPath, char i) {
        // Runs on the shared 12-thread pool rather than the common ForkJoin pool.
        return CompletableFuture.runAsync(() -> {
            // 将扩展名前的字母替换为当前方向字符
            int dotIndex = url.lastIndexOf('.');
            // Swaps the direction into the URL: ".../pano_f.jpg" with 'r' becomes
            // ".../pano_r.jpg".
            String finalImageUrl = url.substring(0, dotIndex - 1) + i + url.substring(dotIndex);

            // 发送请求，获取响应
            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

            // 检查响应状态码和内容类型
            if (response.getStatusCode() == HttpStatus.OK &&
                    response.getHeaders().getContentType() != null &&
                    (response.getHeaders().getContentType().includes(MediaType.IMAGE_PNG) ||
                    response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG))) {

                // 创建文件对象，传入文件夹和文件名
                String fileName = downloadRequest.getViewName() + "_" + i + ".png";
                // Files are named viewName_direction.png, for example hall_r.png. A file left by
                // an earlier run is overwritten.
                File file = new File(projectFolderPath.toFile(), fileName);

                // An IOException from createNewFile is only printed, and the write below still
                // runs.
                log.info(file.getAbsolutePath()); // 输出文件的完整路径

                if (!file.exists()) {
                    try {
                        file.createNewFile(); // 如果文件不存在，创建文件
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The response bytes are written unchanged. A null body throws inside the task,
                // and join then rethrows it as a CompletionException.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // 将响应体中的数据写入文件
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    e.printStackTrace(); // 处理文件写入异常
                }
            } else {
                log.info("响应类型有误");
            }
        }, executor);
    }

    /**
     * Faces are handled one after another: each face's tiles download in parallel, and its merge
     * must finish before the next face starts.
     */
    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // Both values come from the clicked tile URL: the level from its file name, and the base
        // from the part above the last four path segments.
        int level = getLevel(oldUrl);
        String baseUrl = extractUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        int maxSide;

        Path projectFolderPath = createProjectFolder(downloadRequest);
        // maxSide bounds both tile indices, so each face queues maxSide × maxSide downloads
        // numbered from 1.
        maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);

        char[] direction = {'r', 'l', 'u', 'd', 'b', 'f'};
        // Counted down once per direction in the finally block, whether or not that direction
        // failed.
        CountDownLatch latch = new CountDownLatch(direction.length);

        for (char i : direction) {
            try {
                // 创建方向文件夹
                Path views = projectFolderPath.resolve(String.valueOf(i));
                // Each face gets its own subfolder named by its letter, and that subfolder's tiles
                // are merged later.
                MyUtils.createDirectoriesWithSuffix(views);

                // 下载当前方向的图片
                int startLevel = 1;
                for (int lx = startLevel; lx <= maxSide; lx++) {
                    for (int ly = startLevel; ly <= maxSide; ly++) {
                        String newUrl = generateTileUrlInt(baseUrl, level, i, lx, ly);
                        // 使用CompletableFuture异步下载
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), i, lx, ly));
                    }
                }

                // 当前方向的所有图片下载完成后，启动合并操作
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                // An IOException from merging is logged here so the future still
                                // completes normally; other exceptions reach get() as an
                                // ExecutionException.
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                            }
                        }, executor);

                // 等待合并操作完成
                mergeFuture.get();
            } catch (Exception e) {
                // A failure in one face is logged and the loop moves on to the next face.
                log.info(e.getMessage());
            } finally {
                latch.countDown();  // 确保无论是否抛出异常都减少计数
            }
        }

        // 主线程等待所有任务完成
        try {
            latch.await();  // 阻塞主线程直到所有任务完成
            // Runs the sphere conversion on the whole project folder. Any exception from it, or
            // from the wait before it, is rethrown as an IOException.
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new IOException("全景图生成失败", e);
        }
    }

    // 获取层级：取最后一个 '/' 之后第二个字符，例如：.../l2_f_1_1.jpg 中的 2
    private int getLevel(String oldUrl) {
        // Only the single character two places after the last '/' is read. For ".../l2_f_1_1.jpg"
        // it is '2'; a two-digit level would yield only its first digit.
        int slashIndex = oldUrl.lastIndexOf("/");
        int charAt = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));

        log.info("瓦片图层级：" + charAt);

        return charAt;
    }

    // 获取基础链接，截取到从后往前数第4个 '/'（包含该 '/'）
    private String extractUrl(String oldUrl) {
        char[] charArray = oldUrl.toCharArray();
        int slashCount = 0;
        int targetIndex = -1;

        // 从后向前遍历字符数组
        for (int i = charArray.length - 1; i >= 0; i--) {
            if (charArray[i] == '/') {
                slashCount++;
                if (slashCount == 4) {
                    targetIndex = i;
                    break;
                }
            }
        }

        // 如果找到了目标斜杠，截取字符串并包含该斜杠
        return targetIndex != -1 ? oldUrl.substring(0, targetIndex + 1) : oldUrl;
    }

    /**
     * 生成瓦片 URL
     */
    private String generateTileUrlInt(String baseUrl, int level, char i, int lx, int ly) {
        // Rebuilds the layout that extractUrl stripped: face/lLevel/row/lLevel_face_row_col.jpg.
        String base = baseUrl + i + "/l" + level + "/";

        return base + lx + "/l" + level + "_" + i + "_" + lx + "_" + ly + ".jpg";
    }

    // 异步下载图片并保存
    private CompletableFuture<Void> downloadImageAsync(String fullPicUrl, Path projectFolderPath, String viewName, char i, int lx, int ly) {

        // Download errors are logged inside the task, so the future always completes normally and
        // the face's merge still runs.
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(fullPicUrl, projectFolderPath, viewName, i, lx, ly);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", fullPicUrl, e);
            }
        }, executor);
    }

    // 下载并保存图片
    private void downloadAndSaveImage(String fullPicUrl, Path projectFolderPath, String picName, char i, int lx, int ly) throws IOException, InterruptedException {
        // Opens a new connection per tile. Any status other than 200 is treated as a tile outside
        // the grid and skipped, which leaves a gap in the merged face.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fullPicUrl).openConnection();
            connection.setRequestMethod("GET");

            // 如果没有这张图片则停止执行
            if (connection.getResponseCode() != 200) {
                // 直接返回
                log.info("访问无效，可能超出瓦片总量 " + lx + "_" + ly + " 响应:" + connection.getResponseCode());
                // The getResponseCode call above sends the request, so this return happens before
                // any body is read.
                return;
            }
            // 保存
            Path minFilePath = projectFolderPath.resolve(picName + "_" + i + "_" + lx + "_" + ly + ".jpg");
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // Copies the tile in 8 KB chunks until end of stream, so a whole image is never
                // held in memory.
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // The failure is only logged: the tile is skipped and the method returns normally.
            log.info("Error during download, retrying...", e);
        }
    }

    // 合并
    private void mergeNewPicture(Path projectFolderPath) throws IOException {
        // Expects the face folder holding tiles named viewName_face_row_col.jpg. listFiles returns
        // null for a missing folder, and requireNonNull then throws.
        File folder = projectFolderPath.toFile();

        // Sorted by row*100+col, so tiles run row by row, and names that cannot be parsed sort
        // last.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 使用并行流读取图片
        List<BufferedImage> tiles = files.parallelStream().map(file -> {
            try {
                return ImageIO.read(file);
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e);
                return null;
            }
        }).collect(Collectors.toList());
        // images drops the nulls and is used only for tile sizes and the fallback count.
        List<BufferedImage> images = tiles.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // The first tile (row 1, column 1) fixes the cell size for every position on the grid.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // The grid is assumed square, with its side equal to the largest row or column number. For
        // keys 101 through 303 this gives 3. If no name parses, the side falls back to the square
        // root of the image count.
        int numRows = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));
        int numCols = numRows;
        // Full cells plus the last sorted tile, which is normally the bottom-right one and may be
        // smaller. With 512-pixel cells, a 200-pixel last tile and 3 columns, the width is
        // 512*2+200 = 1224.
        BufferedImage combinedImage = new BufferedImage(
                width * (numCols - 1) + images.get(images.size() - 1).getWidth(),
                height * (numRows - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB
        );

        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                // Looks each tile up by its parsed key, so a missing tile leaves that cell
                // transparent and does not shift the others.
                int index = keys.indexOf((row + 1) * 100 + col + 1);
                BufferedImage img = index >= 0 ? tiles.get(index) : null;
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }
        g2d.dispose();

        String folderName = folder.getName();
        // Writes into the parent folder, named parent_face.png (for example hall_f.png), outside
        // the tile folder and not ending in .jpg.
        String outputFileName = projectFolderPath.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(projectFolderPath.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    // 获取文件索引
    private int extractFileIndices(File file) {
        // For "hall_f_3_12.jpg" this returns 3*100+12 = 312. The last two parts are used, so a
        // view name containing '_' still parses.
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int row = Integer.parseInt(parts[parts.length - 2]);
                int col = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return row * 100 + col;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE;
            }
        }
        // Names with fewer than four parts get Integer.MAX_VALUE and are left out of the grid-size
        // calculation.
        return Integer.MAX_VALUE;
    }

    // 创建项目文件夹
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // Builds the same downloadPath/全景六面图下载/date+project/view layout as downloadByLetter and
        // returns the folder actually created.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String viewName = downloadRequest.getViewName();
        // 拼接文件夹 下载文件夹+当前日期+项目描述
        Path projectFolderPath = Paths.get(
                downloadRequest.getDownloadPath(), "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "",
                viewName
        );

        // 创建文件夹
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
