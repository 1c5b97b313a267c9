/*
 * Downloads a six-face cube panorama for one scene and passes the faces to MyUtils.cubeToSphere.
 * downloadImage chooses the route from the URL. A URL that names a single face image is rewritten
 * once for each face letter r, l, u, d, b and f, and each face is fetched with the RestTemplate. A
 * tile URL is split into a base and a level; every tile of every face is fetched into a per-face
 * folder, and each face is stitched into one PNG before conversion. All downloads and merges share
 * one 12-thread pool, and each public method blocks until its own work is done.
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

@Slf4j
@Service
public class Wlwno1Service {

    /**
     * Built once from the injected builder and used only by the cube-face route; the tile route
     * opens HttpURLConnection directly.
     */
    private final RestTemplate restTemplate;
    private static final String platform = "";

    public Wlwno1Service(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    /**
     * The service is a singleton, so all requests share this pool of 12 threads; tile downloads
     * and merge steps queue on it together.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(12);;


    /* 全景六面图WLWNO1下载 */
    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {

        String url = downloadRequest.getUrl();
        // The character just before the last dot picks the route: ".../pano_f.jpg" gives 'f' and
        // the cube route, while ".../l3_f_1_2.jpg" gives '2' and the tile route; a URL with no dot
        // makes dotIndex -1 and the substring throws.
        int dotIndex = url.lastIndexOf(".");
        char c = url.substring(dotIndex - 1, dotIndex).toCharArray()[0];
        if (Character.isDigit(c)){
            log.info("瓦片拼接：" + url);
            downloadByLevel(downloadRequest);
        }
        else{
            log.info("立方体图片：" + url);
            downloadByLetter(downloadRequest);
        }

    }


    /* 根据 rludbf 下载全景 */
    public void downloadByLetter(@RequestBody DownloadRequest downloadRequest){

        String viewName = downloadRequest.getViewName();
        // Each letter replaces the face letter in the URL and also names the saved file.
        char[] ch = {'r','l','u','d','b','f'};

        // 设置Accept头，请求JPEG图片
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
        // The entity carries only the Accept header and is reused for all six requests.
        HttpEntity<String> entity = new HttpEntity<>(headers);

        String url = downloadRequest.getUrl();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);

        // The layout is downloadPath/全景六面图下载/<yyyyMMdd + projectName>/<viewName>; the path that
        // createDirectoriesWithSuffix returns is the folder that is written to.
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", (currentDate + downloadRequest.getProjectName() + "") , viewName);
        projectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);


        List<CompletableFuture<Void>> futures = new ArrayList<>();

        for (char c : ch) {
            futures.add(downloadImageAsync(downloadRequest, entity, url, projectFolderPath, c));
        }

        // join blocks until all six tasks end; if any task threw, join throws CompletionException
        // and cubeToSphere is not reached.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 所有下载任务完成后，再进行立方体转换
        MyUtils.cubeToSphere(projectFolderPath, viewName);
    }

    // 异步下载并保存图片的方法
    private CompletableFuture<Void> downloadImageAsync(DownloadRequest downloadRequest, HttpEntity<String> entity, String url, Path projectFolderPath, char c) {
        return CompletableFuture.runAsync(() -> {
            int dotIndex = url.lastIndexOf('.');
            // The face letter is the character before the dot, so with c = 'r', ".../pano_f.jpg"
            // becomes ".../pano_r.jpg".
            String finalImageUrl = url.substring(0, dotIndex - 1) + c + url.substring(dotIndex);

            ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

            MediaType contentType = response.getHeaders().getContentType();
            // Only a 200 response with a PNG or JPEG content type is saved; anything else is
            // logged without failing the future, so conversion can run with fewer than six faces.
            if (response.getStatusCode() == HttpStatus.OK && contentType != null && (contentType.includes(MediaType.IMAGE_PNG) || contentType.includes(MediaType.IMAGE_JPEG))) {
                // The name always ends in .png, but the response bytes are written unchanged, even
                // when they are JPEG.
                String substring = downloadRequest.getViewName() + "_" + c + ".png";

                File file = new File(projectFolderPath.toFile(), substring);
                log.info(file.getAbsolutePath());

                if (!file.exists()) {
                    try {
                        if(!file.createNewFile())
                        {
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // FileOutputStream truncates any existing file, so a repeated download overwrites
                // the face.
                try(FileOutputStream fos = new FileOutputStream(file)){
                    fos.write(Objects.requireNonNull(response.getBody()));
                } catch (IOException e) {
                    // The wrap lets the checked exception leave the Runnable, and it fails this
                    // face's future.
                    throw new UncheckedIOException(e);
                }
            }
            else {
                log.info("响应类型有误");
            }
        }, executor);
    }


    /* 根据 瓦片 下载全景 */
    public void downloadByLevel(@RequestBody DownloadRequest downloadRequest) throws IOException {

        String oldUrl = downloadRequest.getUrl();
        String viewName = downloadRequest.getViewName();
        // For ".../l3_f_1_1.jpg", getLevel returns 3.
        int level = getLevel(oldUrl);
        // For ".../base/f/l3/1/l3_f_1_1.jpg", extractUrl returns ".../base/".
        String baseUrl = extractUrl(oldUrl);

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // 创建主项目文件夹
        Path projectFolderPath = createProjectFolder(downloadRequest);

        // Tiles are requested for rows and columns 1..maxRow, a square grid per face.
        int maxRow = MyUtils.getMaxSide(level, baseUrl, viewName) ;
        // 定义六个方向
        char[] directions = {'r', 'l', 'u', 'd', 'b', 'f'};
        // 初始化 CountDownLatch，确保所有方向的图片下载和合并任务完成
        final CountDownLatch latch = new CountDownLatch(directions.length);

        // Faces are handled one after another: submit all of a face's tiles, wait for that face's
        // merge, then move to the next face.
        for (char c : directions) {
            try {
                Path views = projectFolderPath.resolve(String.valueOf(c));
                // 创建方向对应的文件夹
                MyUtils.createDirectoriesWithSuffix(views);

                int startLevel = 1;
                for (int i = startLevel; i <= maxRow; i++) {
                    for (int j = startLevel; j <= maxRow; j++) {
                        // For example, level 3, face 'f', i = 2, j = 5 gives base +
                        // "f/l3/2/l3_f_2_5.jpg".
                        String newUrl = generateTileUrlInt(baseUrl, level, c, i, j);

                        // 将异步任务加入列表
                        futures.add(downloadImageAsync(newUrl, views, downloadRequest.getViewName(), c, i, j));
                    }
                }

                // 所有下载任务提交后，再执行合并操作
                CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .thenRunAsync(() -> {
                            try {
                                mergeNewPicture(views);
                            } catch (IOException e) {
                                log.error("Error merging images in folder: {}", views, e);
                                throw new UncheckedIOException(e);
                            }
                        }, executor);
                // A failed tile download or merge comes out here as ExecutionException, which is
                // rethrown as IOException and ends the method before conversion.
                mergeFuture.get(); // 阻塞等待合并完成，确保下载和合并顺序

            } catch (Exception e) {
                log.info(e.getMessage());
                throw new IOException(e);
            } finally {
                // Each face counts the latch down once; await is reached only when the loop
                // finishes, which means all six faces counted down.
                latch.countDown(); // 确保每个方向完成后都减少 CountDownLatch
            }
        }

        // 等待所有下载和合并任务完成
        try {
            latch.await();
            // Conversion errors are only logged, so the method still returns normally.
            MyUtils.cubeToSphere(projectFolderPath, viewName); // 转换立方体
        } catch (Exception e) {
            log.info(e.getMessage());
        }

    }

    private int getLevel(String oldUrl){
        int slashIndex = oldUrl.lastIndexOf("/");
        // Reads the single character two places after the last slash: in "/l3_f_1_1.jpg" that is
        // '3'; only one digit is read.
        int level = Integer.parseInt(oldUrl.substring(slashIndex + 2, slashIndex + 3));
        log.info("瓦片图层级："+level);
        return level;
    }

    private String extractUrl(String oldUrl) {
        int count = 0;
        int position = -1;
        // Scans from the end for the fourth '/', which leaves out the face, level, row and
        // file-name segments.
        for (int i = oldUrl.length() - 1; i >= 0; i--) {
            if (oldUrl.charAt(i) == '/') {
                count++;
                if (count == 4) {
                    position = i;
                    break;
                }
            }
        }
        // Without four slashes the whole URL is returned unchanged.
        return position != -1 ? oldUrl.substring(0, position + 1) : oldUrl;
    }

    private String generateTileUrlInt(String baseUrl, int level, char c, int i, int j) {
        String base = baseUrl + c + "/l" + level + "/";
        return base + i + "/l" + level + "_" + c + "_" + i + "_" + j + ".jpg";
    }

    // 异步下载并保存图片的方法
    private CompletableFuture<Void> downloadImageAsync(String newUrl, Path views, String picName, char c, int i, int j) {
        return CompletableFuture.runAsync(() -> {
            try {
                // IO failures inside downloadAndSaveImage arrive as UncheckedIOException, which
                // this catch does not take, so they fail the returned future.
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
            int responseCode = connection.getResponseCode();

            // A non-200 response is logged as a probable tile beyond the grid, and no file is
            // created, so the merge sees only tiles that were fetched.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 只有当下载成功时，才创建本地文件路径并保存图片
                Path minFilePath = views.resolve(picName + "_" + c + "_" + i + "_" + j + ".jpg");

                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(),8192);
                     FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {

                    byte[] dataBuffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                    }
                }
            } else {
                log.info("访问无效，可能超出瓦片总量 " + i + "_" + j + " 响应:" + responseCode);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error during download: " + newUrl, e);
        }
    }

    private void mergeNewPicture(Path views) throws IOException {

        File folder = views.toFile();

        // listFiles returns null when the path is not a readable directory, which requireNonNull
        // turns into an exception; files are sorted row-major by extractFileIndices.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // collect keeps the sorted order even with parallel reads; one unreadable file fails the
        // whole merge.
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        BufferedImage img = ImageIO.read(file);
                        if (img == null) {
                            throw new IOException("Unreadable image file: " + file);
                        }
                        return img;
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        throw new UncheckedIOException(e);
                    }
                })
                .collect(Collectors.toList());

        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // The tiles must form a square: 16 tiles gives 4 per row, while 15 gives 3, and since 9 ≠
        // 15 an IOException is thrown.
        int imagesPerRow = (int) Math.sqrt(images.size());
        if (imagesPerRow * imagesPerRow != images.size()) {
            throw new IOException("Incomplete tile set in folder: " + views + ", tiles: " + images.size());
        }

        // The canvas is n-1 full tiles plus the last, bottom-right tile, which may be smaller: 4
        // per row of 512-pixel tiles with a 300-pixel last tile gives 512*3+300 = 1836.
        BufferedImage combinedImage = new BufferedImage(
                width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth(),
                height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight(),
                BufferedImage.TYPE_INT_ARGB
        );

        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < imagesPerRow; row++) {
            for (int col = 0; col < imagesPerRow; col++) {
                int index = row * imagesPerRow + col;
                BufferedImage img = images.get(index); // 使用已排序的图片列表

                // Offsets use the first tile's size, so smaller edge tiles fit into the remaining
                // strip.
                g2d.drawImage(img, col * width, row * height, null);
            }
        }

        g2d.dispose();

        String folderName = folder.getName(); // 获取文件夹名称
        // The output is named after the parent folder and the face letter, for example
        // "view_f.png", and is written beside the face folders.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        ImageIO.write(combinedImage, "PNG", new File(views.getParent().toString(), outputFileName));
        log.info("{} 合并完成", outputFileName);
    }

    // 辅助方法，用于从文件名中提取索引
    private int extractFileIndices(File file) {
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 4) {
            try {
                int rowIndex = Integer.parseInt(parts[parts.length - 2]); // 倒数第二个部分是行索引
                int colIndex = Integer.parseInt(parts[parts.length - 1].replace(".jpg", "")); // 最后一个部分是列索引加上扩展名
                // "view_f_2_5.jpg" gives 205; the order holds only while column indices stay below
                // 100.
                return rowIndex * 100 + colIndex; // 简单的编码，用于排序
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
            }
        }
        // Names that cannot be parsed sort after all tiles.
        return Integer.MAX_VALUE; // 如果解析失败，则返回一个较大的数，使其排在最后
    }

    /**
     * Builds the same dated layout as downloadByLetter.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String viewName = downloadRequest.getViewName();

        // 获取当前日期并格式化
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", (currentDate + downloadRequest.getProjectName() + ""), viewName);
        projectFolderPath = MyUtils.createDirectoriesWithSuffix(projectFolderPath);
        return projectFolderPath;
    }


}
