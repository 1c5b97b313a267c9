/*
 * Downloads one panorama as six cube faces, each a 4×4 grid of JPEG tiles, and stitches each face
 * into a single PNG. A request's URL is cut back to a tile base address, and every tile URL is
 * built from it. Each face's tiles are fetched on the shared pool, and then that face's grid is
 * merged into a PNG in the project folder. Once all six faces are merged, the project folder is
 * handed to MyUtils.cubeToSphere. Tiles are saved with 1-based row and column numbers in their
 * names, which the merge step reads back to place them.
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
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class XiaoMiService {
    @Autowired
    MyUtils myUtils;
    private static final String platform="";
    private final RestTemplate restTemplate;

    //正方体六个面名称
    private static final char[] CHARS = {'r', 'l', 'u', 'd', 'b', 'f'};
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Fixed pool of 12 threads, shared by the tile downloads and the merge tasks; every request
     * sent to this bean uses it.
     */
    private final  ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);
    public XiaoMiService(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {

        // Every "https" in the URL is replaced, not just the scheme, so the tiles are fetched over
        // plain HTTP.
        downloadRequest.setUrl(downloadRequest.getUrl().replace("https", "http"));

        panoDownload(downloadRequest, executor);
    }





    /**
     * 全景6面图下载
     * @param downloadRequest
     * @param executor
     * @throws ExecutionException
     * @throws InterruptedException
     */
    private void panoDownload(DownloadRequest downloadRequest, ThreadPoolExecutor executor) throws ExecutionException, InterruptedException {

        String oldUrl=downloadRequest.getUrl();
        String viewName=downloadRequest.getViewName();
        //1、根据url生成图片地址

        String baseUrl=extractPanoUrl(oldUrl);
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        // Day-stamped project folder that will hold one subfolder per face plus the merged PNGs.
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // Tiles per side of a face; with 4, each face takes 16 requests, so a panorama takes 96.
        int maxSide=4;
        // 处理每个角色的图像下载
        for (char c : CHARS) {
            // 创建角色文件夹
            Path tileFolderPath = projectFolderPath.resolve(String.valueOf(c));
            // The folder returned here, not tileFolderPath, is where tiles are written and merged.
            Path directoriesWithSuffix = MyUtils.createDirectoriesWithSuffix(tileFolderPath);

            // 下载角色中的每个瓦片
            for (int i = 0; i < maxSide; i++) {
                for (int j = 0; j < maxSide; j++) {

                    String newUrl = generateTileUrlInt(c, i ,j ,baseUrl);

                    // The futures list keeps growing across faces, so each merge also waits on the
                    // earlier faces' futures, which have already completed.
                    futures.add(downloadImageAsync(newUrl, directoriesWithSuffix, downloadRequest.getViewName(), c, i , j));

                }
            }

            // 等待当前角色的瓦片都下载完成然后开始合并
            merge(executor, futures, directoriesWithSuffix);
        }
        // Runs only after all six face merges have been awaited.
        MyUtils.cubeToSphere(projectFolderPath, viewName);
        log.info("图名:{},级别 {}", downloadRequest.getViewName());
    }

    /**
     * 合并图片
     * @param executor
     * @param futures
     * @param tileFolderPath
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void merge(ThreadPoolExecutor executor, List<CompletableFuture<Void>> futures, Path tileFolderPath) throws InterruptedException, ExecutionException {
        // Downloads never complete exceptionally, because failures are only logged, so the merge
        // runs even when some tiles are missing.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        // Waits one second after the downloads finish before reading the folder.
                        Thread.sleep(1000);
                        mergeNewPicture(tileFolderPath);
                    } catch (IOException | InterruptedException e) {
                        if (e instanceof InterruptedException) {
                            // Restores the interrupt flag before wrapping, so the pool thread
                            // still sees the interruption.
                            Thread.currentThread().interrupt();
                        }
                        log.error("Error merging images in folder: {}", tileFolderPath, e);
                        throw new CompletionException(e);
                    }
                }, executor);
        // An IOException in the merge reaches the caller here as an ExecutionException.
        mergeFuture.get(); // 等待当前角色的合并完成
    }


    /**
     * 生成图片地址
     * xiaomi平台采用的是number命名方式，例如height_r_0_0.jpg
     * @param c
     * @param i
     * @param j
     * @param baseUrl
     * @return
     */
    private String generateTileUrlInt(char c, int i, int j, String baseUrl) {
        return baseUrl + "_" + c + "_" + i + "_" + j + ".jpg";
    }



    /**
     * 从文件名中提取行和列的信息
     *
     * @param file 文件对象
     * @return 行和列的索引值
     */
    private   int extractFileIndices(File file) {
        // Reads the last two underscore-separated fields of the name as row and column.
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]);
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));
                // For example, "v_r_2_3.jpg" gives 203; this keeps row-major sort order only while
                // column numbers stay below 100.
                return rowIndex * 100 + colIndex; // 给行索引乘以100，方便排序
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 返回Integer.MAX_VALUE表示解析错误
            }
        }
        return Integer.MAX_VALUE; // 如果文件名格式不正确，返回默认值
    }




    /**
     * 计算行和列的最大值
     * */
  public   int[] extractMaxRowsAndCols(List<File> files) {
        // Stays {0, 0} when the list is empty or the last name can't be parsed.
        int[] ints=new int[2];
        if (files.isEmpty()) {
            return ints;
        }
        // Relies on the list already being sorted by extractFileIndices, so the last file carries
        // the largest row and column.
        String name = files.get(files.size() - 1).getName();

        String[] parts = name.split("_");
        if (parts.length >= 3) {
            try {
                int maxRow = Integer.parseInt(parts[parts.length - 2]);
                int maxCol = Integer.parseInt(parts[parts.length - 1].replace(".jpg", ""));

                ints[0]=maxRow;
                ints[1]=maxCol;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", name, e);

            }
        }
       return ints;
    }


    private void mergeNewPicture(Path views) throws IOException {
        File tileFolder = views.toFile();

        // 获取目录下所有子文件
        List<File> files = Stream.of(Objects.requireNonNull(tileFolder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // 分析文件名以获取所有图片的行和列的最大值
        int[] ints=extractMaxRowsAndCols(files);
        int maxRow=ints[0];
        int maxCol=ints[1];

        // An ordered parallel stream collected to a list keeps file order, so tiles.get(k) matches
        // files.get(k); a null marks an unreadable file.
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

        // The first tile's size is the grid step for every cell.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // The last tile's own size covers a smaller edge tile; for example, 4×4 tiles of 512 px
        // give 512*3+512 = 2048 px each way.
        BufferedImage combinedImage = new BufferedImage(width * (maxCol - 1) + images.get(images.size() - 1).getWidth(),
                height * (maxRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = combinedImage.createGraphics();

        for (int k = 0; k < files.size(); k++) {
            int index = extractFileIndices(files.get(k));
            BufferedImage img = tiles.get(k);
            if (img == null || index == Integer.MAX_VALUE) {
                continue;
            }
            // Saved names are 1-based, so 203 becomes row 1, column 2, drawn at (2*width,
            // 1*height).
            int row = index / 100 - 1;
            int col = index % 100 - 1;
            g2d.drawImage(img, col * width, row * height, null);
        }

        g2d.dispose();
        String folderName = tileFolder.getName();
        // The output is named after the parent folder and the face folder, for example
        // "view_r.png", and written beside the face folder.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
    }




    /**
     * 图片下载
     * @param newUrl
     * @param views
     * @param picName
     * @param c
     * @param i
     * @param j
     * @return
     */
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {

        // Runs on the shared pool; the future completes normally even when the download fails.
        return CompletableFuture.runAsync(() -> downloadAndSaveImage(newUrl, views, picName, c, i, j), executor);
    }

    private void downloadAndSaveImage(String newUrl, Path views, String picName, char c, int i, int j) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(newUrl).openConnection();
            connection.setRequestMethod("GET");
            // A timeout of 0 means connecting waits without limit.
            connection.setConnectTimeout(0);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) { // 200是OK的响应代码
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
                // No file is written for this tile, so the merge leaves its cell empty.
                return;
            }

            // Pre-increment turns the 0-based grid position into the 1-based name, so tile (0,0)
            // is saved as "<view>_r_1_1.jpg".
            Path minFilePath = views.resolve(picName + "_" + c + "_" + ++i + "_" + ++j + ".jpg");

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
     * 根据下载路径指定路径存储项目内容
     * @param downloadRequest
     * @return
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) {
        // For example, "20240101" is joined directly with the project name to make the folder
        // name.
        String currentDate = LocalDate.now().format(FORMATTER);
        String viewName = downloadRequest.getViewName();
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(),
                "全景六面图下载", currentDate + downloadRequest.getProjectName() + "", viewName);
        // Returns the folder the helper actually created, which later paths resolve against.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }


    /**
     * 根据原始的url生成为瓦片基础地址
     * @param oldUrl
     * @return
     */
    private String extractPanoUrl(String oldUrl) {
        // Scans from the end of the URL, because the tile suffix "_<face>_<row>_<col>.jpg" always
        // holds exactly three underscores.
        int count = 0;  // 计数器，用来跟踪遇到 "_" 的次数
        int position = -1; // 存储目标位置的索引

        // 从字符串的末尾开始向前遍历
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '_') {
                count++;
                if (count == 3) {
                    position = i; // 记录倒数第三个 "_" 的位置，即文件名主干之后（height_r_0_0.jpg 中的 height）
                    break;        // 找到目标位置后可以停止循环
                }
            }
        }

        // 构建最终的 URL 地址
        // 如果 position 被设置（即在循环中找到了目标位置），则截取到该位置
        // 如果没有找到足够的 "_"，则不进行截取，直接返回原字符串
        return position != -1 ? oldUrl.substring(0, position) : oldUrl;
    }


}
