/*
 * Downloads the six cube faces of one panorama as numbered tiles, stitches each face's tiles into
 * one PNG, and then hands the folder to MyUtils.cubeToSphere. downloadImage derives a tile URL
 * prefix per face from the request URL, queues up to 64 tile downloads on a 12-thread pool, and
 * then blocks in merge until every queued tile has finished before stitching that face. Tile file
 * names carry the view name, face letter and tile number. mergeNewPicture renames tiles to row and
 * column form, reads them back in that order and draws them into one canvas. The futures list is
 * shared across faces, so the final step waits on every tile.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Slf4j
@Service
// 各个平台的文件名不一样，需要自己解析路径地址
// (前缀_数字_数字的文件) : 需要拼方块进行合并 ， (前缀_单独的文件)
public class HongYanService {

    /**
     * Upper bound on tiles tried per face; tile numbers 1 to 64 are formatted as 01 to 64, and
     * numbers the server lacks just fail with a non-200 response and write no file.
     */
    static  int  MaxNumber=64;//这个碎片图最多就规定为8乘8=64张
    private static final String STRING_2OR3 = "%02d";
    // 方向字母到视图编号的映射
    private static final Map<Character, String> directionToViewMap = new HashMap<>();

    static {
        directionToViewMap.put('l', "0");
        directionToViewMap.put('d', "5");
        directionToViewMap.put('f', "1");
        directionToViewMap.put('r', "2");
        directionToViewMap.put('b', "3");
        directionToViewMap.put('u', "4");
    }

    /**
     * Runs tile downloads and per-face merges. merge also occupies one of the 12 threads while it
     * stitches and sleeps.
     */
    private final ThreadPoolExecutor executor;

    public HongYanService() {
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    }

    /**
     * Blocks until all faces are downloaded, stitched and passed to cubeToSphere. The URL must
     * have at least four characters before its last dot, or building the prefix throws before any
     * download starts.
     */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String downloadPath = downloadRequest.getDownloadPath();
        String projectName = downloadRequest.getProjectName();
        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();

        // 指定日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // 获取当前日期并格式化为指定格式
        String currentDate = LocalDate.now().format(formatter);
        // 拼接项目文件夹保存路径
        Path projectFolderPath = Paths.get(downloadPath, "全景六面图下载", currentDate + projectName + "（红岩革命馆）", "瓦片_" + viewName);
        // viewName and projectName come from the request, so a resolved folder that normalizes
        // outside the download root (for example via "..") is rejected before anything is written.
        if (!isInside(Paths.get(downloadPath, "全景六面图下载"), projectFolderPath)) {
            throw new IOException("项目名称或视图名称无效: " + projectName + ", " + viewName);
        }

        //下载全景碎片图
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Map.Entry<Character, String> entry : directionToViewMap.entrySet()) {
            char direction = entry.getKey();
            String viewNumber = entry.getValue();

            int dotIndex = oldUrl.lastIndexOf(".");
            // 去掉地址中点号前的4个字符，换成当前视图编号
            String okUrl = oldUrl.substring(0, dotIndex - 4) + viewNumber + "_";
            Path views = projectFolderPath.resolve(String.valueOf(direction));
            views = MyUtils.createDirectoriesWithSuffix(views);

            // 按最大碎片数循环下载全景碎片图
            try {
                for (int i = 1; i <= MaxNumber; i++) {
                    String formattedI = String.format(STRING_2OR3, i);
                    String finalOkUrl = okUrl + formattedI + ".jpg";
                    log.info(finalOkUrl);
                    futures.add(downloadImageAsync(finalOkUrl, views, viewName, direction, formattedI));
                }
                // futures still holds tiles from faces already handled, so this waits for those
                // too (already done) plus this face's 64, then stitches only this face's folder.
                merge(executor, futures, views);
            } catch (ExecutionException e) {
                // Rethrown so a failed tile future or merge stops the whole request. Other
                // exceptions are only logged, and the loop moves on to the next face.
                throw e;
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        // 在所有图片加载完成后生成全景图
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> MyUtils.cubeToSphere(projectFolderPath, viewName));

        // 等待所有异步操作完成
        mergeFuture.get();
    }


    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char direction, String formattedI) {
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, direction, formattedI), executor);
    }


    /**
     * Runs on the pool thread. IOExceptions are logged and swallowed, so a missing or failed tile
     * still completes its future normally and only leaves a gap in the folder.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char direction, String formattedI) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // Two-second limits keep a stalled tile from holding one of the 12 threads for long.
            connection.setConnectTimeout(2000); // 设置连接超时时间为2秒
            connection.setReadTimeout(2000); // 设置读取超时时间为2秒

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                return;
            }

            // URLs containing "/sign/" are treated as returning a Base64 text body, which is
            // buffered whole and decoded before writing. Invalid Base64 throws
            // IllegalArgumentException, which is not caught here and completes the future
            // exceptionally.
            boolean isBase64Encoded = newUrl.contains("/sign/");
            // Saved as view_face_NN.jpg, for example "v1_d_07.jpg". The zero padding keeps name
            // order equal to tile order in mergeNewPicture.
            Path minFilePath = views.resolve(picName + "_" + direction + "_" + formattedI + ".jpg");
            if (!isInside(views, minFilePath)) {
                log.error("Invalid file path: {}", minFilePath);
                return;
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                if (isBase64Encoded) {
                    byte[] dataBuffer = new byte[8192];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int bytesRead;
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
            }
        } catch (IOException e) {
            log.error("Error downloading image from URL: {}", newUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // Stitching is scheduled only after all given futures finish. If any of them failed, the
        // stitch step is skipped and get throws ExecutionException.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(tileFolderPath);
                        // Holds this pool thread for three seconds after writing the face PNG and
                        // before get returns, which delays the next face's loop.
                        Thread.sleep(3000);
                    } catch (IOException | InterruptedException e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                        // Wrapped so the failure surfaces as the cause of the ExecutionException
                        // thrown by get below.
                        throw new CompletionException(e);
                    }
                }, executor);

        // 等待合并操作完成
        mergeFuture.get();
    }


    // 方法用于提取文件名中的最大行数和列数
    public int[] extractMaxRowsAndCols(List<File> files) {
        int[] ints = new int[2];
        // Reads the bounds from the last file in the list, so the list must be non-empty and
        // sorted with the largest row and column last. Example "v_d_03_04.jpg" gives {3, 4}. Names
        // that do not parse leave {0, 0}.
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

    // 提取文件索引
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // Sort key row*100+col, for example "v_d_02_03.jpg" gives 203. It stays unique
                // while columns stay below 100, which holds for 8x8 tiles.
                return rowIndex * 100 + colIndex; // 唯一的索引值
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                // Integer.MAX_VALUE pushes unparseable names to the end of the sorted order.
                return Integer.MAX_VALUE; // 如果解析失败，返回一个大数，避免影响排序
            }
        }
        return Integer.MAX_VALUE; // 如果文件名不符合预期，返回一个大数
    }

    // 立方图碎片文件 先读取重命名 ，再拼图
    private void mergeNewPicture(Path views) throws IOException {

        File folder = views.toFile();  // 对应的文件夹目录
        List<File> files = new ArrayList<>();

        // 获取视图文件下的所有图片
        File[] fileArray = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));

        if (fileArray != null) {
            Collections.addAll(files, fileArray);
            // Sorting by name puts downloaded tiles 01 to 64 in numeric order because of the
            // two-digit padding.
            Collections.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
            }
        }

        // 目标矩阵大小为 N x N
        int fileCount = files.size();
        // The tile grid must be square. For example, 16 tiles give 4x4, while 12 tiles abort the
        // face. An empty folder passes this check (0*0 == 0) and stops at the empty-images check
        // below.
        int matrixSize = (int) Math.sqrt(fileCount);

        // 检查是否为平方数
        if (matrixSize * matrixSize != fileCount) {
            System.err.println("文件数量不是平方数！");
            return;
        }

        // 重命名文件
        List<File> renamedFiles = renameFiles(files, matrixSize);
        List<File> sortedFiles = sortFiles(renamedFiles);

        // 并行读取图片文件为 BufferedImage 列表
        List<BufferedImage> images = sortedFiles.parallelStream().map(file -> {
            try {
                return ImageIO.read(file);  // 读取图片为 BufferedImage
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e);
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 获取第一张图片的宽高
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // The grid side is recomputed from the images actually read, not from matrixSize.
        int imagesPerRow = (int) Math.sqrt(images.size());

        // 创建最终的合并图片
        BufferedImage combinedImage = new BufferedImage(
                width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB  // 带透明通道的格式
        );
        Graphics2D g2d = combinedImage.createGraphics();

        // 排列顺序为逐行合并
        for (int i = 0; i < imagesPerRow; i++) {
            for (int j = 0; j < imagesPerRow; j++) {
                int index = i * imagesPerRow + j;
                BufferedImage img = images.get(index);
                // Positions use the first tile's size, so every tile except the last row and
                // column is assumed to share it.
                g2d.drawImage(img, j * width, i * height, null);
            }
        }

        g2d.dispose();
        String folderName = folder.getName();
        // 生成输出文件名
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";

        // 写入文件
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));

        log.info("{} 合并完成", outputFileName);
    }


    // 按编号从小到大对File数组进行排序
    private List<File> sortFiles(List<File> files) {
        // Orders files by extractFileIndices, so row-major order follows the parsed row and column
        // rather than plain name order.
        return files.stream()
                .sorted(Comparator.comparingInt(this::extractFileIndices))
                .collect(Collectors.toList());
    }

    // 去掉文件名中最后一个下划线及其后面的部分
    private static String getFileNameWithoutSuffix(String fileName) {
        int lastUnderscoreIndex = fileName.lastIndexOf('_');

        // Only strips when at least two characters follow the underscore. "v_d_05.jpg" becomes
        // "v_d", while "a_b" is returned unchanged.
        if (lastUnderscoreIndex > 0 && fileName.length() > lastUnderscoreIndex + 2) {
            return fileName.substring(0, lastUnderscoreIndex);
        } else {
            return fileName;
        }
    }


    // 重命名函数，传入文件列表和矩阵大小
    private List<File> renameFiles(List<File> files, int matrixSize) {
        List<File> renamedFiles = new ArrayList<>();
        // 使用 List 来记录重命名的文件
        int index = 1;

        for (int row = 1; row <= matrixSize; row++) {
            for (int col = 1; col <= matrixSize; col++) {
                // 防止索引越界
                if (index > files.size()) break;

                File file = files.get(index - 1);  // 获取原文件
                String fileName = file.getName();  // 原文件名
                String fileExtension = getFileExtension(fileName);  // 获取文件扩展名
                String filePrefix = getFileNameWithoutSuffix(fileName);

                // 按照新格式生成文件名
                String newFileName = filePrefix + "_" + String.format(STRING_2OR3, row) + "_" + String.format(STRING_2OR3, col) + fileExtension;
                File newFile = new File(file.getParent(), newFileName);

                // 重命名文件
                if (file.renameTo(newFile)) {
                    renamedFiles.add(newFile);  // 记录重命名后的文件
                } else {
                    System.err.println("重命名失败：" + fileName);
                }

                index++;
            }
        }
        return renamedFiles;  // 返回重命名后的文件列表
    }

    // 判断目标路径是否位于基础目录之内
    private static boolean isInside(Path base, Path target) {
        // Both paths are made absolute and normalized before comparing path segments. For example,
        // base /d/x with target /d/x/../y becomes /d/y, which is not inside.
        return target.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize());
    }

    // 获取文件扩展名
    private static String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf(".");
        // 点号不在开头时才视为扩展名
        if (lastDotIndex > 0) {
            // Returns the dot with the extension, for example ".jpg". A name that starts with its
            // only dot, such as ".hidden", yields "".
            return fileName.substring(lastDotIndex);
        } else {
            return "";
        }
    }


    /**
     * Saves one whole-face image as viewName_face.png directly into the given folder. No timeouts
     * are set here, so the connection's defaults apply. Any exception is logged and not rethrown.
     */
    private void downloadAndSaveImage(String viewName, Path projectFolderPath, char direction, String finalReadyUrl) {
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(finalReadyUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, url);
                return;
            }
            //图片保存地址
            String filename = viewName + "_" + direction + ".png";
            Path minFilePath = projectFolderPath.resolve(filename);
            if (!isInside(projectFolderPath, minFilePath)) {
                log.error("Invalid file path: {}", minFilePath);
                return;
            }

            // The inner catch logs stream errors with the URL. The outer catch also covers a
            // malformed URL and connection failures.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            } catch (IOException e) {
                log.error("Error downloading image from URL: {}", url, e);
            }
        } catch (Exception e) {
            log.error("Error downloading image from URL: {}", url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
