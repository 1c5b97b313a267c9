/*
 * Downloads the six cube faces of a tiled panorama, stitches each face into a PNG and converts the
 * set with MyUtils.cubeToSphere. downloadImage derives the level and base URL from one sample tile
 * URL, asks MyUtils for the grid size and whether tile indices are zero-padded, then queues one
 * download per position on a shared 12-thread pool. Download and merge errors propagate: they fail
 * the face's future, are rethrown from the loop and end the request. Tiles are saved as
 * viewName_face_row_col.jpg so that extractFileIndices can recover their positions during the
 * merge.
 */
package com.example.downloadvr.vrPlatforms.zhongzhijingtu;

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

/**
 * 修改瓦片图链接，快速下载所有瓦片图。
 */

@Slf4j
@Service
public class ZzjtService {
    // 创建线程池，用于异步执行下载任务
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    // 下载图片并进行处理的服务方法
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        log.info("原始请求：" + oldUrl);

        // 获取图像层级
        int level = getLevel(oldUrl);
        // 提取原始URL
        String baseUrl = extractUrl(oldUrl);
        // 存储所有异步任务的List
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // 创建项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);
        // 获取最大边大小
        int maxSide = MyUtils.getMaxSide(level, baseUrl, viewName);
        // 判断是否是字符串类型的图片
        boolean beString = MyUtils.beString(level, baseUrl, viewName);

        // 定义方向数组
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 创建倒计时锁，用于等待所有下载完成
        CountDownLatch latch = new CountDownLatch(directions.length);

        // 遍历每个方向进行下载操作
        for (char c : directions) {
            // 为当前方向创建文件夹路径，最后添加对应的子文件夹后缀
            Path views = projectFolderPath.resolve(String.valueOf(c));
            MyUtils.createDirectoriesWithSuffix(views);

            try {
                // Rows and columns are 1-based and run to maxSide, giving maxSide squared
                // downloads per face.
                int startLevel = 1;  // 下载起始层级
                // 遍历所有图像块，进行异步下载
                for (int i = startLevel; i <= maxSide; i++) {
                    for (int j = startLevel; j <= maxSide; j++) {
                        String newUrl;
                        // beString selects the zero-padded index format, where row 3 and column 12
                        // become 03 and 12; otherwise plain numbers are used.
                        if (beString) {
                            // 生成图像的文件路径
                            newUrl = generateTileUrlString(baseUrl, level, c, i, j);
                        } else {
                            // 生成图像的文件路径
                            newUrl = generateTileUrlInt(baseUrl, level, c, i, j);
                        }
                        // 异步图像下载
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }
                // 合并当前方向下载的所有图像块
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                // 记录合并过程中出现的错误
                                log.error("Error merging images in folder: {}", views, e);
                                // Rethrowing unchecked makes mergeFuture complete exceptionally,
                                // so get below reports the merge failure.
                                throw new UncheckedIOException(e);
                            }
                        }, executor);
                // get surfaces any download or merge failure as an ExecutionException; since
                // futures keeps every earlier face's downloads, each face's allOf waits on those
                // as well.
                mergeFuture.get();  // 等待合并完成
            } catch (Exception e) {
                // 捕获并记录下载或合并时的异常
                log.info(e.getMessage());
                // This compiles through precise rethrow: the try body can throw only
                // ExecutionException, InterruptedException or unchecked exceptions, and both
                // checked ones are declared. The first failing face ends the method after its
                // finally runs, and later faces are not processed.
                throw e;
            } finally {
                // 计数倒计时，任务完成
                latch.countDown();
            }
        }

        // Every face has counted down inside the loop before this point, so the await returns at
        // once.
        try {
            // 等待所有方向的下载和合并任务完成
            latch.await();
            // 将立方体全景图转换为球面全景图
            MyUtils.cubeToSphere(projectFolderPath, viewName);
        } catch (Exception e) {
            // 捕获并记录最终处理过程中的异常
            log.info(e.getMessage());
            // Any conversion failure is rethrown as an IOException with the original as its cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    // 获取图像的层级
    private int getLevel(String oldUrl) {
        // The level is the single character two places after the last slash: for
        // a/b/f/l2/1/l2_f_1_1.jpg it is 2. Only one character is read, and a non-digit throws
        // NumberFormatException.
        int lastSlashIndex = oldUrl.lastIndexOf("/");
        // 解析层级信息
        int level = Integer.parseInt(oldUrl.substring(lastSlashIndex + 2, lastSlashIndex + 3));
        log.info("瓦片图层级：" + level);
        return level;
    }

    // 截取原始URL到从右数第4个斜杠为止的部分
    private String extractUrl(String oldUrl) {
        // Example: in a/b/f/l2/1/l2_f_1_1.jpg the fourth slash from the right is the one before f,
        // so a/b/ is returned with that slash kept for the face letter.
        int count = 0;
        int position = -1;
        // 从后向前查找第四个斜杠的位置
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    position = i;
                    break;
                }
            }
        }
        // 如果找到第4个斜杠，返回截取后的URL，否则返回原始URL
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    // 生成整数类型URL
    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        // Base a/b/, level 2, face f, row 1, column 2 gives a/b/f/l2/1/l2_f_1_2.jpg.
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/" + "l" + level + "_" +
                c + "_" + i + "_" + j + ".jpg";
    }

    // 生成字符串类型URL
    private String generateTileUrlString(String baseUrl, int level, char c, int i, int j) {
        // Base a/b/, level 2, face f, row 3, column 12 gives a/b/f/l2/03/l2_f_03_12.jpg; values of
        // 10 and above are left unpadded.
        String base = baseUrl + c + "/l" + level + "/";
        // 调整图像索引格式：如果索引小于10，就添加0
        return base + (i < 10 ? "0" + i : i) + "/" + "l" + level + "_" +
                c + "_" + (i < 10 ? "0" + i : i) + "_" + (j < 10 ? "0" + j : j) + ".jpg";
    }

    // 异步下载图像
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        // CompletionException carries the cause through allOf to mergeFuture.get; other tiles'
        // downloads keep running.
        return CompletableFuture.runAsync(() -> {
            try {
                // 下载图像并保存到本地
                downloadAndSaveImage(newUrl, views, picName, c, i, j);
            } catch (IOException | InterruptedException e) {
                // 捕获并记录下载过程中的异常
                log.error("Error downloading image from URL: {}", newUrl, e);
                throw new CompletionException(e);
            }
        }, executor);
    }

    // 下载图像并保存
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) throws IOException, InterruptedException {
        try {
            // 打开URL连接
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // 设置请求头的 Referer 字段
            connection.setRequestProperty("referer", "https://www.jt720.cn/");

            // 检查响应码是否为 200（成功）
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                // A non-200 response is not an error here: the connection is released and no file
                // is written, so that position stays blank in the merge.
                connection.disconnect();
                return; // 如果状态码不为200，直接返回
            }
            // 创建文件路径
            Path minFilePath = requireInside(views, views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg"));
            // picName comes from the request, so the path above must stay strictly inside the face
            // folder; bytes are then copied in 8 KB chunks until read returns -1.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                // 读取数据并写入文件
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // 捕获并记录下载过程中的异常
            log.info("Error during download, retrying...", e);
            // Rethrown after logging, so the face's allOf fails and its dependent merge stage does
            // not run.
            throw e;
        }
    }

    // 合并所有图像块，生成最终的全景图
    private void mergeNewPicture(Path views) throws IOException {
        // listFiles returns null when the folder cannot be listed, which requireNonNull turns into
        // a NullPointerException; files sort row by row by their key, e.g. 101, 102, 201.
        File folder = views.toFile();
        // 获取文件夹中所有的.jpg文件并按照文件名中的行列索引进行排序
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 读取图像文件并处理
        List<BufferedImage> tiles = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        // 如果图像读取失败，记录错误并跳过
                        log.error("Error reading image file: {}", file, e);
                        // A null keeps this file's slot; ImageIO.read also returns null when it
                        // has no reader, and collecting the parallel stream keeps encounter order,
                        // so tiles, files and keys share indices.
                        return null;
                    }
                })
                .collect(Collectors.toList());
        List<BufferedImage> images = tiles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // 如果图像列表为空，记录错误并退出
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // Each tile is positioned at multiples of the first tile's size.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // 按文件名中的行列编号计算行数和列数
        List<Integer> keys = files.stream().map(this::extractFileIndices).collect(Collectors.toList());
        // Grid size is the largest row or column number among parsed names: keys 101 through 303
        // give 3. The square root of the image count is used only when no name parses. Keys assume
        // indices below 100.
        int imagesPerRow = keys.stream().filter(k -> k != Integer.MAX_VALUE).mapToInt(k -> Math.max(k / 100, k % 100)).max().orElse((int) Math.sqrt(images.size()));

        // 创建最终图像（考虑最后一行的图像宽度和高度）
        BufferedImage combinedImage = new BufferedImage(width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        // The canvas above is full tiles for all but the last row and column plus the last sorted
        // tile's size: 512-pixel tiles, 3 per row and a 300-pixel last tile give 1324. ARGB leaves
        // missing tiles transparent.
        Graphics2D g2d = combinedImage.createGraphics();

        // 合并所有图像块到一个大图像中
        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                // Finds the file for this 1-based row and column; a missing or unreadable tile is
                // skipped.
                int index = keys.indexOf((row + 1) * 100 + col + 1);

                BufferedImage img = index >= 0 ? tiles.get(index) : null;

                // 将当前图像块绘制到目标图像中的相应位置
                if (img != null) {
                    g2d.drawImage(img, col * width, row * height, null);
                }
            }
        }

        g2d.dispose();  // 释放图形上下文

        // 构建输出文件名
        String folderName = folder.getName();
        // Written to the face folder's parent and named after that parent and the face letter, so
        // it is not among the .jpg tiles of the face folder.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        // 将合并后的图像保存为PNG文件
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info(outputFileName + " 合并完成");
    }

    // 从文件名中提取行列索引以确定图像块的排列顺序
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");

        // 假设文件名形如 "name_direction_row_col.jpg"
        if (parts.length >= 4) {
            try {
                // Only the last two underscore parts are used, so underscores inside the view name
                // do not shift them: view_r_2_3.jpg gives 203.
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 使用行列索引组合起来作为排序依据
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 返回一个很大的值以便将无法解析的文件排在最后
            }
        }

        // Names with fewer than four parts, such as r_2_3.jpg, also get MAX_VALUE, which sorts
        // last and is left out of the grid size.
        return Integer.MAX_VALUE;
    }

    // 创建项目文件夹
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        // The folder is downloadPath/全景六面图下载/<date as yyyyMMdd><projectName><fixed platform
        // suffix>/<viewName>, with the view name used as given for the last level.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // 组合项目文件夹的路径
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载",
                currentDate + downloadRequest.getProjectName() + "（众智精图）", downloadRequest.getViewName());
        // Rejects project or view names that would resolve outside the download base, such as ones
        // containing '..'.
        requireInside(Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载"), projectFolderPath);
        // 创建文件夹并添加可选后缀
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    // 确认路径位于基础文件夹之内
    private static Path requireInside(Path base, Path target) throws IOException {
        // Both paths are made absolute and normalized before comparing, so base/x/../../y is
        // caught; a target equal to the base is refused too, and the target is returned as given,
        // not normalized.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (normalizedTarget.equals(normalizedBase) || !normalizedTarget.startsWith(normalizedBase)) {
            throw new IOException("Path is outside of base folder: " + target);
        }
        return target;
    }
}
