/*
 * Downloads a grid of street-view tiles by rewriting the coordinate pair in one sample URL, saves
 * each tile as a JPEG in a per-view folder, then stitches them into one PNG. downloadImage builds
 * every tile URL and submits each download to the shared 12-thread executor. Only after all
 * downloads finish does it queue mergeNewPicture on that same executor, and the caller blocks
 * until the merge is done. A tile that answers with a non-200 status is not saved, so the merge
 * works from whatever files exist. During the merge, tile order comes from the row and column
 * numbers in each file name.
 */
package com.example.downloadvr.vrPlatforms.baidujiejing;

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

import org.springframework.stereotype.Service;

/****************************************************
 * 下载步骤：
 * 1、获取用户输入的下载路径和项目名
 * 2、创建项目文件夹
 * 3、根据街景图瓦片的url规律，修改其中的坐标数字生成各瓦片的url
 * 4、创建线程池并发下图片
 * 5、合并图片
 * 6、信息数据用log.info打到日志
 ***************************************************/
@Slf4j
@Service
public class BaiduStreetService {
    // 创建线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    // 瓦片图规律范围，i代表上下，j代表左右,i、j都是越大越靠下
    int iEnd = 10,jEnd = 20;
    /**
     * Both loop bounds are inclusive, so iEnd=10 and jEnd=20 give 11 × 21 = 231 tile requests,
     * however many tiles the panorama really has.
     */
    public void downloadImage(DownloadRequest downloadRequest
                              ) throws IOException, ExecutionException, InterruptedException {
        String oldUrl = downloadRequest.getUrl();
        // url中形如 ...#pos=0_0&z=2，替换pos=与&z=之间的坐标
        int x = oldUrl.lastIndexOf("pos=") + 4;
        // x points just past "pos=" and y at "&z=", so everything between them is the coordinate
        // pair that gets replaced; if "&z=" is absent, y is -1 and substring(y) throws.
        int y = oldUrl.lastIndexOf("&z=");
        // 创建CompletableFuture列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // 按坐标修改url参数，生成每个瓦片的请求
        for (int i = 0; i <= iEnd; i++) {
            for (int j = 0; j <= jEnd; j++) {
                // 生成新的请求
                String newUrl = oldUrl.substring(0, x) + i + "_" + j + oldUrl.substring(y);
                log.info("生成的新请求:{}",newUrl);
                // 异步下载图片，文件名中的坐标从1开始
                futures.add(downloadImageAsync(newUrl, projectFolderPath, downloadRequest.getViewName(), i + 1, j + 1));
            }
        }
        // 等待所有CompletableFuture完成后合并图片
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    // Merge failures are only logged, so mergeFuture still completes normally and
                    // get() does not report them.
                    try {
                        mergeNewPicture(projectFolderPath);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", projectFolderPath, e);
                    }
                }, executor);

        // 处理全部CompletableFutures的结果
        mergeFuture.get();
    }
    // 计算文件排序权重
    private long calculateFileWeight(File file) {
        // Builds the sort key as second field × 1000 + third field, so "view_3_12.jpg" gives 3012:
        // rows sort first, and columns up to 999 stay ordered within a row. Names with too few
        // fields or non-numeric fields get Long.MAX_VALUE and sort last.
        String fileName = file.getName().replace(".jpg","");
        String[] parts = fileName.split("_");
        try {
            int part1 = Integer.parseInt(parts[1]); // 第二段转换为整数
            int part2 = Integer.parseInt(parts[2]); // 第三段转换为整数
            return part1*1000L + part2;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return Long.MAX_VALUE; // 如果无法转换为整数，则将文件放到最后
        }
    }
    /**
     * Reads the sorted tiles, sizes the canvas from the last file's name, and draws the tiles in
     * row-major order into one ARGB image that is saved as a PNG beside the tile folder.
     */
    private void mergeNewPicture(Path views) throws IOException {

        File folder = views.toFile();
        // listFiles returns null when the folder cannot be listed, and requireNonNull turns that
        // into a NullPointerException.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparingLong(this::calculateFileWeight))
                .collect(Collectors.toList());

        // 读取所有图片
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    // collect on a parallel stream keeps encounter order, so images stays in
                    // sorted file order; files that fail to read are dropped.
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null; // 如果读取失败，返回null
                    }
                })
                .filter(Objects::nonNull) // 过滤掉读取失败的图片
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 获取图片的宽度和高度
        int width = images.get(0).getWidth();
        // Every cell is laid out on the first tile's size; only the last tile's own size is used
        // for the canvas edge.
        int height = images.get(0).getHeight();

        // 计算行数和列数（长度和宽度）
        int imagesIRow = iEnd;
        int imagesJRow = jEnd;
        // The grid size comes from the last sorted name: "view_4_8.jpg" gives imagesIRow=3 and
        // imagesJRow=7, one less than the row and column counts, and replaces the iEnd and jEnd
        // defaults.
        String s = files.get(files.size() - 1).getName();
        log.info(s);
        String s1 = s.split("\\.")[0];
        String[] s2 = s1.split("_");
        imagesIRow = Integer.parseInt(s2[1]) - 1;
        imagesJRow = Integer.parseInt(s2[2]) - 1;
        log.info(String.valueOf(imagesIRow));
        log.info(String.valueOf(imagesJRow));
        // 计算合并后图片的宽度和高度
        BufferedImage combinedImage = new BufferedImage(width * imagesJRow + images.get(images.size() - 1).getWidth(), height * imagesIRow + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB); // 使用ARGB类型以支持透明度
        Graphics2D g2d = combinedImage.createGraphics();

        // 遍历每张图片，并将其绘制到合并图片上
        for (int row = 0; row < imagesIRow + 1; row++) {
            for (int col = 0; col < imagesJRow + 1; col++) {
                // The index walks images row by row, so with 8 columns, row 1, col 2 takes the
                // tile at index 1×8+2 = 10 in sorted order.
                int index = row * (imagesJRow + 1) + col;
                BufferedImage img = images.get(index);
                g2d.drawImage(img, col * width, row * height, null);
            }
        }
        g2d.dispose(); // 释放Graphics2D资源

        // 保存合并后的图片
        String folderName = folder.getName();
        // The PNG is named "<parent>_<folder>.png" and is written into the parent directory.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);

    }

    /**
     * Checked exceptions are logged inside the task, so a failed tile does not fail its future or
     * the allOf in downloadImage.
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                downloadAndSaveImage(newUrl, views, picName, i, j);
            } catch (IOException | InterruptedException e) {
                log.error("Error downloading image from URL: {}", newUrl, e);
            }
        }, executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, int i, int j) throws IOException, InterruptedException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");

            // 响应码不是200则认为超出瓦片总量，跳过该瓦片
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is logged with the tile coordinates and nothing is
                // written, so that cell has no file.
                log.info(i + "_" + j + " 访问无效，可能超出瓦片总量" + connection.getResponseCode());
                return;
            }

            // 使用 try-with-resources 语句自动管理资源释放
            Path minFilePath = views.resolve(picName + "_" + i + "_" + j + ".jpg");
            // Copies the body to disk in 8192-byte chunks; both streams are closed when the block
            // ends, even on error.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192]; // 可以调整缓冲区大小
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // I/O errors are logged and swallowed, so the caller sees a normal return, and a
            // transfer that stops partway can leave a partial file.
            log.info("Error during download, retrying...", e);
        }
    }

    /**
     * Builds <downloadPath>/全景六面图下载/<yyyyMMdd><projectName>（百度街景）/<viewName>; the path used
     * afterwards is whatever MyUtils.createDirectoriesWithSuffix returns.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（百度街景）", downloadRequest.getViewName());
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
