/*
 * Downloads a panorama as a grid of square image tiles and stitches them into one PNG. The public
 * entry point picks one of three strategies from substrings of the request URL. Each strategy
 * works out a zoom level, builds one tile URL per (i, j) cell of a 2^zoom by 2^(zoom-1) grid, and
 * submits each download to a shared 12-thread pool. Tiles are saved in a per-view folder as
 * <view>_<j>_<i>.jpg. After every download future finishes, a merge task on the same pool reads
 * the tiles back, places each at column i and row j, and writes the PNG beside the folder. The
 * coordinate-based strategy also passes the merged file and the latitude and longitude parsed from
 * the URL to MyUtils.buildPhoto.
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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.springframework.stereotype.Service;

/**
 * Spring service with three fields: a SOCKS proxy on localhost port 7897 that every tile
 * connection uses, a default zoom of 5, and a fixed pool of 12 threads that all calls share for
 * both downloads and merges. Only downloadImageByJW reads the zoom field; the other two strategies
 * use a local zoom parsed from the URL.
 */
@Slf4j
@Service
public class GoogleMapService {

    //网络代理
    Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 7897));
    //渲染级别
    private int zoom = 5;

    //创建一个线程池
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    /**
     * Dispatches on substrings of the URL. A URL matching none of the three patterns returns
     * without downloading anything. Otherwise the call blocks until the chosen strategy has merged
     * its tiles.
     */
    public void downloadImage(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException, ImageWriteException, ImageReadException {
        String url = downloadRequest.getUrl();
        if (url.contains(".googleapis.")) {
            downloadImageByZoom(downloadRequest);
        } else if (url.contains(".google.")) {
            downloadImageByJW(downloadRequest);
        } else if (url.contains(".googleusercontent.")) {
            downloadImageByContent(downloadRequest);
        }
    }

    /**
     * 通用谷歌地址下载方法
     *
     * @param downloadRequest
     * @throws IOException
     */
    private void downloadImageByContent(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        String oldUrl = downloadRequest.getUrl();
        String views = downloadRequest.getViewName();
        //获取渲染级别
        int zoom = getZoomAfterDashZ(oldUrl);
        //瓦片索引上限：横向 2^zoom 张，纵向 2^(zoom-1) 张
        int iEnd = ((int) Math.pow(2, zoom)) - 1;
        // Example: zoom 3 gives iEnd 7 and jEnd 3, so 8 × 4 = 32 tile requests. For zoom 0 the
        // cast of 0.5 yields 0, so jEnd becomes -1 and no tiles are requested.
        int jEnd = ((int) Math.pow(2, zoom - 1)) - 1;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // The folder is created before any download is queued, because every tile is written
        // straight into it.
        Path projectFolderPath = createProjectFolder(downloadRequest);
        for (int i = 0; i <= iEnd; i++) {
            for (int j = 0; j <= jEnd; j++) {
                // Each tile URL keeps the original up to its last '=' and appends fresh x, y and z
                // values.
                String newUrl = replaceTileParams(oldUrl, i, j, zoom);
                log.info("生成的新请求:{}", newUrl);
                futures.add(downloadImageAsync(newUrl, projectFolderPath, downloadRequest.getViewName(), i, j));
            }
        }
        // The merge runs only after all tile futures complete. Downloads log their own checked
        // errors, so allOf completes normally even when tiles fail, and cells for missing tiles
        // stay black.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(projectFolderPath, iEnd, jEnd);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", projectFolderPath, e);
                    }
                }, executor);
        // get() blocks the caller until the merge has finished, so the PNG has been written, or
        // the failure logged, by the time this method returns.
        mergeFuture.get();
    }

    private int getZoomAfterDashZ(String oldUrl) {
        int markerIndex = oldUrl.lastIndexOf("-z");
        // Reads exactly one character after the last '-z', so only zoom levels 0 to 9 parse; for
        // example, '...=x0-y0-z4' yields 4.
        return Integer.parseInt(oldUrl.substring(markerIndex + 2, markerIndex + 3));
    }

    /**
     * 第一类：服务端根据zoom参数生成图片
     *
     * @param downloadRequest
     * @throws IOException
     */
    public void downloadImageByZoom(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException {
        String oldUrl = downloadRequest.getUrl();
        String views = downloadRequest.getViewName();
        //获取渲染级别
        int zoom = getZoom(oldUrl);
        //瓦片索引上限：横向 2^zoom 张，纵向 2^(zoom-1) 张
        int iEnd = ((int) Math.pow(2, zoom)) - 1;
        int jEnd = ((int) Math.pow(2, zoom - 1)) - 1;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        for (int i = 0; i <= iEnd; i++) {
            for (int j = 0; j <= jEnd; j++) {
                String newUrl = getNewUrl(oldUrl.substring(oldUrl.indexOf("://")), i, j, zoom);
                futures.add(downloadImageAsync(newUrl, projectFolderPath, downloadRequest.getViewName(), i, j));
            }
        }
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        mergeNewPicture(projectFolderPath, iEnd, jEnd);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", projectFolderPath, e);
                    }
                }, executor);
        mergeFuture.get();
    }

    /**
     * 原始处理方式
     *
     * @param downloadRequest
     */
    public void downloadImageByJW(DownloadRequest downloadRequest) throws IOException, ExecutionException, InterruptedException, ImageWriteException, ImageReadException {
        String oldUrl = downloadRequest.getUrl();
        String views = downloadRequest.getViewName();
        // The page URL can embed a second, percent-encoded URL. Splitting on 'https' keeps the
        // text after the last occurrence, splitting on '%3D' (an encoded '=') drops its trailing
        // parameters, and decoding turns escapes such as %2F back into '/'. getNewUrl puts the
        // 'https' prefix back later.
        String[] httpsParts = oldUrl.split("https");
        String[] equalsParts = httpsParts[httpsParts.length - 1].split("%3D");
        String baseUrl = URLDecoder.decode(equalsParts[0], "UTF-8");
        //瓦片索引上限：横向 2^zoom 张，纵向 2^(zoom-1) 张
        int iEnd = ((int) Math.pow(2, zoom)) - 1;
        // Uses the zoom field (5), giving 32 × 16 = 512 tiles.
        int jEnd = ((int) Math.pow(2, zoom - 1)) - 1;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        Path projectFolderPath = createProjectFolder(downloadRequest);
        for (int i = 0; i <= iEnd; i++) {
            for (int j = 0; j <= jEnd; j++) {
                String newUrl = getNewUrl(baseUrl, i, j, zoom);
                log.info("生成的新请求:{}", newUrl);
                futures.add(downloadImageAsync(newUrl, projectFolderPath, downloadRequest.getViewName(), i, j));
            }
        }
        //合并图片的地址
        AtomicReference<String> newMergePngRef = new AtomicReference<>(null);
        // A lambda cannot assign a local variable, so the merged file path travels out through an
        // AtomicReference. It stays null if merging throws or finds no images.
        CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenRunAsync(() -> {
                    try {
                        String newMergePng = mergeNewPicture(projectFolderPath, iEnd, jEnd);
                        //设置合并图片的地址
                        newMergePngRef.set(newMergePng);
                    } catch (IOException e) {
                        log.error("Error merging images in folder: {}", projectFolderPath, e);
                    }
                }, executor);
        // Waiting here guarantees the reference has been set, if it is set at all, before it is
        // read below.
        mergeFuture.get();
        //从地址中 @ 之后的部分解析纬度和经度
        String[] atParts = oldUrl.split("@");
        String[] slashParts = atParts[1].split("/");
        String[] coordParts = slashParts[0].split(",");
        double latitude = Double.parseDouble(coordParts[0]);
        double longitude = Double.parseDouble(coordParts[1]);
        log.info(String.valueOf(longitude));
        log.info(String.valueOf(latitude));
        log.info(newMergePngRef.get());
        // This check comes after logging, so a null path is still recorded. buildPhoto is reached
        // only with a merged file path.
        if (newMergePngRef.get() == null) {
            throw new IOException("Merged image was not created in folder: " + projectFolderPath);
        }
        //开始制作照片
        MyUtils.buildPhoto(newMergePngRef.get(), latitude, longitude);
    }

    /**
     * The caller passes the part from '://' onward. The suffix =x<i>-y<j>-z<zoom>-k-no is appended
     * to the whole string.
     */
    private String getNewUrl(String oldUrl, int i, int j, int zoom) {
        return "https" + oldUrl + "=x" + i + "-y" + j + "-z" + zoom + "-k-no";
    }

    /**
     * Example: '.../abc=x0-y0-z3' with i=2, j=1 and zoom=3 becomes '.../abc=x2-y1-z3'; anything
     * after the last '=' is discarded.
     */
    private String replaceTileParams(String oldUrl, int i, int j, int zoom) {
        // 找到最后一个等号的位置
        int lastEqualsIndex = oldUrl.lastIndexOf("=");

        // 截取等号之前的部分，并忽略当前的 z 参数
        String prefix = oldUrl.substring(0, lastEqualsIndex);

        // 拼接新的 URL
        return prefix + "=x" + i + "-y" + j + "-z" + zoom;
    }

    /**
     * 获取渲染的级别
     */
    private int getZoom(String oldUrl) {
        //zoom=
        int markerIndex = oldUrl.lastIndexOf("zoom=");
        // Like getZoomAfterDashZ, this reads a single digit, here the one after the last 'zoom='
        // marker.
        return Integer.parseInt(oldUrl.substring(markerIndex + 5, markerIndex + 6));
    }

    /**
     * Builds a sort key from names of the form <prefix>_<j>_<i>.jpg as j * 100 + i, so tiles order
     * by row j, then by column i, while i stays below 100; 'front_3_7.jpg' gives 307. Names with
     * fewer than three parts, or with non-numeric indices, sort last through Integer.MAX_VALUE.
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
                return Integer.MAX_VALUE; // Place unparseable files at the end
            }
        }
        return Integer.MAX_VALUE;
    }

    private String mergeNewPicture(Path views, int iEnd, int jEnd) throws IOException {
        File folder = views.toFile();
        // requireNonNull turns a null result from listFiles (a folder that is missing or cannot be
        // listed) into a NullPointerException. Only .jpg files are kept.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles()))
                .filter(file -> file.isFile() && file.getName().endsWith(".jpg"))
                .sorted(Comparator.comparing(this::extractFileIndices))
                .collect(Collectors.toList());

        // Collecting a parallel stream into a list keeps encounter order, so images.get(k) belongs
        // to files.get(k). A failed read leaves null at that position.
        List<BufferedImage> images = files.parallelStream()
                .map(file -> {
                    try {
                        return ImageIO.read(file);
                    } catch (IOException e) {
                        log.error("Error reading image file: {}", file, e);
                        return null;
                    }
                })
                .collect(Collectors.toList());

        // allMatch is also true for an empty list, so a run that saved no tiles returns null
        // instead of writing a PNG.
        if (images.stream().allMatch(Objects::isNull)) {
            log.error("No images found in the directory to merge.");
            return null;
        }
        int imagesIRow = iEnd;
        int imagesJRow = jEnd;
        // The last sorted file carries the highest row and column indices
        String lastFileName = files.get(files.size() - 1).getName();
        log.info(lastFileName);
        String lastBaseName = lastFileName.substring(0, lastFileName.lastIndexOf('.')); // Remove the file extension
        String[] nameParts = lastBaseName.split("_");
        // The grid size is taken from the last sorted file, which replaces the iEnd and jEnd
        // values assigned above; 'front_3_7' gives imagesJRow 3 and imagesIRow 7.
        imagesJRow = Integer.parseInt(nameParts[nameParts.length - 2]);
        imagesIRow = Integer.parseInt(nameParts[nameParts.length - 1]);
        // Strips the last two '_' fields to recover the view prefix: 'front_3_7' yields 'front',
        // and a view name containing underscores keeps them.
        String tilePrefix = lastBaseName.substring(0, lastBaseName.lastIndexOf('_', lastBaseName.lastIndexOf('_') - 1));
        log.info(String.valueOf(imagesJRow));
        log.info(String.valueOf(imagesIRow));
        int width = 512;
        int height = 512;

        // The canvas is 512 × (max i + 1) pixels wide and 512 × (max j + 1) pixels tall; with max
        // i 7 and max j 3 that is 4096 × 2048. Pixels of a TYPE_INT_RGB image that are never drawn
        // stay black.
        BufferedImage combinedImage = new BufferedImage(width * imagesIRow + 512, height * imagesJRow + 512, BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = combinedImage.createGraphics();
        for (int row = 0; row < imagesIRow + 1; row++) {
            for (int col = 0; col < imagesJRow + 1; col++) {
                // Finds tile <prefix>_<j>_<i>.jpg by path equality with the File objects from
                // listFiles. A tile that is absent or failed to decode leaves its cell black.
                int index = files.indexOf(new File(folder, tilePrefix + "_" + col + "_" + row + ".jpg"));
                BufferedImage img = index >= 0 ? images.get(index) : null;
                if (img == null) {
                    continue;
                }
                // Tiles of any other width are scaled to 512 × 512 so each still fills one cell.
                // row (i) sets x and col (j) sets y.
                if (img.getWidth() != width) {
                    g2d.drawImage(img, row * width, col * height, width, height, null);
                } else {
                    g2d.drawImage(img, row * width, col * height, null);
                }
            }
        }
        g2d.dispose();

        // Add the views name to the output filename
        String folderName = folder.getName();
        // The PNG is named <parent folder>_<view folder>.png and written to the parent folder,
        // beside the tile folder.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        Path parentPath = views.getParent();
        File outputFile = new File(parentPath.toString(), outputFileName);

        ImageIO.write(combinedImage, "PNG", outputFile);
        String fullPath = outputFile.getAbsolutePath();
        MyUtils.checkRatio(fullPath);
        log.info("{} 合并完成", outputFileName);
        return fullPath;
    }

    /**
     * Checked failures are logged inside the task, so they do not complete the returned future
     * exceptionally.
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
            // The connection goes through the SOCKS proxy, with a 30 s connect timeout and a 60 s
            // read timeout.
            HttpURLConnection connection = (HttpURLConnection) new URL(newUrl).openConnection(proxy);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Any status other than 200 saves nothing; the log message treats this as a request
            // beyond the available tiles.
            if (connection.getResponseCode() != 200) {
                log.info("访问无效，可能超出瓦片总量" + connection.getResponseCode());
                return;
            }
            // The name puts j before i, the order that extractFileIndices and mergeNewPicture
            // parse.
            Path minFilePath = views.resolve(picName + "_" + j + "_" + i + ".jpg");
            Path viewsFolder = views.toAbsolutePath().normalize();
            // Rejects a file that would resolve outside the view folder, for example when the view
            // name contains '../'.
            if (!minFilePath.toAbsolutePath().normalize().startsWith(viewsFolder)) {
                throw new IOException("Tile file is outside the view folder: " + minFilePath);
            }
            // Copies the response body in 8 KB chunks; try-with-resources closes both streams even
            // if a read fails.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                 FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            // An IOException, including the rejected-path one above, is logged and the method
            // returns normally with no tile written.
            log.info("Error during download, retrying...", e);
        }
    }

    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        //创建项目地址
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（谷歌街景）", downloadRequest.getViewName());
        Path baseFolder = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载").toAbsolutePath().normalize();
        Path normalizedProjectFolder = projectFolderPath.toAbsolutePath().normalize();
        // The folder must sit at least two levels below the fixed download folder. A view name of
        // '..' normalizes to the project-level folder, a direct child, and is rejected.
        if (!normalizedProjectFolder.startsWith(baseFolder) || normalizedProjectFolder.equals(baseFolder)
                || normalizedProjectFolder.getParent().equals(baseFolder)) {
            throw new IOException("Project folder is outside the download folder: " + projectFolderPath);
        }
        // The path returned by MyUtils is the one used for saving the tiles and for the merge.
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }
}
