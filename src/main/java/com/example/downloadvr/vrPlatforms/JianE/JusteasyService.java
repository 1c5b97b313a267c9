/*
 * Downloads the six cube faces of a panorama as tile grids and stitches each face into one PNG.
 * downloadImage takes a base URL and a level prefix from the request URL and creates the project
 * folder. For each face letter it then queues 36 asynchronous tile downloads into a subfolder for
 * that face. It chains a merge onto all futures collected so far and blocks on it, so faces finish
 * one after another. The merge reads the saved JPG tiles in name order and draws them row by row
 * onto one canvas, which is written next to the face folder.
 */
package com.example.downloadvr.vrPlatforms.JianE;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Slf4j
public class JusteasyService {
    private static final int endLevel = 6;

    public JusteasyService() {
    }

    public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {
        String oldUrl = downloadRequest.getUrl();
        int lastSlashIndex = oldUrl.lastIndexOf('/');
        int slashIndex = oldUrl.lastIndexOf("/");
        // Level is the two characters right after the last slash: for a URL ending in
        // "/l3_f_1_1.jpg" it is "l3". With no slash, slashIndex is -1 and the first two characters
        // of the URL are taken.
        String level = oldUrl.substring(slashIndex + 1, slashIndex + 3);
        log.info("瓦片图层级" + level);

        // Stays empty when the URL has no slash, so tile URLs then start with the face letter
        // alone.
        String baseUrl = "";
        if (lastSlashIndex != -1) {
            // Drop the face letter in front of the last slash; each face letter is appended below
            baseUrl = oldUrl.substring(0, lastSlashIndex - 1);
            log.info("Base URL: " + baseUrl);
        } else {
            log.info("No '/' found in the URL.");
        }

        Path projectFolderPath = this.createProjectFolder(downloadRequest);
        // Shared by all faces and never cleared, so each face's allOf also waits on earlier faces'
        // tasks, which are already complete by then.
        List<CompletableFuture<Void>> futures = new ArrayList();
        char[] directions = new char[]{'r', 'l', 'u', 'd', 'b', 'f'};

        for(char direction : directions) {
            String replaceUrl = baseUrl + direction;
            Path views = projectFolderPath.resolve(String.valueOf(direction));
            Files.createDirectories(views);

            for(int i = 1; i <= 6; ++i) {
                for(int j = 1; j <= 6; ++j) {
                    // Tile URL is base + face + "/" + level_face_row_col, e.g. base +
                    // "r/l3_r_2_5.jpg".
                    String newUrl = replaceUrl + "/" + level + "_" + direction + "_" + i + "_" + j + ".jpg";
                    log.info("生成的新请求:{}", newUrl);
                    // Copies of the loop counters, because the lambda below can only capture
                    // effectively final locals.
                    int finalI = i;
                    int finalJ = j;
                    // runAsync without an executor runs the download on the common ForkJoinPool.
                    CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                        this.downloadAndSaveImage(newUrl, views, downloadRequest.getViewName(), direction, finalI, finalJ);
                    });
                    futures.add(future);
                }
            }

            // If any download throws, allOf completes exceptionally and the merge step is skipped.
            // get() then throws ExecutionException out of downloadImage, and the remaining faces
            // are never fetched.
            CompletableFuture<Void> mergeFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
                try {
                    this.mergeNewPicture(views);
                } catch (IOException e) {
                    log.error("Error merging images in folder: {}", views, e);
                    throw new UncheckedIOException(e);
                }

            });
            // Blocking here keeps faces sequential: one face's merge finishes before the next
            // face's downloads are queued.
            mergeFuture.get();
        }

    }

    /**
     * Fetches one tile with 1-second connect and read timeouts and streams it into views as
     * picName_face_i_j.jpg. A non-200 response or a malformed URL is only logged and leaves no
     * file. Any other I/O error is rethrown unchecked, which fails this tile's future.
     */
    private void downloadAndSaveImage(String newUrl, Path views, String picName, char direction, int i, int j) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                String filename = picName + "_" + direction + "_" + i + "_" + j + ".jpg";
                Path minFilePath = views.resolve(filename);
                // Rejects a filename whose resolved path leaves views, such as one built from a
                // view name containing "..".
                if (!minFilePath.toAbsolutePath().normalize().startsWith(views.toAbsolutePath().normalize())) {
                    log.error("Invalid file name: {}", filename);
                    return;
                }

                try {
                    // The nested try/finally blocks close the output stream and then the input
                    // stream. Any close failure is attached as suppressed to the error already in
                    // flight, matching what try-with-resources does.
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
                    Throwable inError = null;

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile());
                        Throwable outError = null;

                        try {
                            byte[] dataBuffer = new byte[8192];

                            int bytesRead;
                            // Copies in 8192-byte chunks until read returns -1 at end of stream.
                            while((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                                fileOutputStream.write(dataBuffer, 0, bytesRead);
                            }
                        } catch (Throwable writeError) {
                            outError = writeError;
                            throw writeError;
                        } finally {
                            if (fileOutputStream != null) {
                                if (outError != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (Throwable closeError) {
                                        outError.addSuppressed(closeError);
                                    }
                                } else {
                                    fileOutputStream.close();
                                }
                            }

                        }
                    } catch (Throwable readError) {
                        inError = readError;
                        throw readError;
                    } finally {
                        if (in != null) {
                            if (inError != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeError) {
                                    inError.addSuppressed(closeError);
                                }
                            } else {
                                in.close();
                            }
                        }

                    }
                } catch (IOException e) {
                    log.error("Error downloading image from URL: {}", newUrl, e);
                    throw new UncheckedIOException(e);
                }
            } else {
                log.error("访问无效，可能超出瓦片总量 {} for URL: {}", responseCode, newUrl);
            }
        } catch (MalformedURLException e) {
            log.error("Invalid URL: {}", newUrl, e);
        } catch (IOException e) {
            log.error("Error opening connection for URL: {}", newUrl, e);
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                // Runs on every path, including the non-200 and early-return cases.
                connection.disconnect();
            }

        }

    }

    /**
     * Builds downloadPath/<fixed folder>/<yyyyMMdd date + projectName + fixed tag>/viewName. It
     * throws IOException if normalization puts that path outside downloadPath, e.g. for a view
     * name of "../../x". The path returned by MyUtils.createDirectoriesWithSuffix is the one that
     * later steps use.
     */
    private Path createProjectFolder(DownloadRequest downloadRequest) throws IOException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String currentDate = LocalDate.now().format(formatter);
        Path basePath = Paths.get(downloadRequest.getDownloadPath()).toAbsolutePath().normalize();
        Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（建E）", downloadRequest.getViewName());
        if (!projectFolderPath.toAbsolutePath().normalize().startsWith(basePath)) {
            throw new IOException("Invalid project folder: " + projectFolderPath);
        }
        return MyUtils.createDirectoriesWithSuffix(projectFolderPath);
    }

    /**
     * Stitches the JPG tiles in views into a PNG in views' parent, named
     * <parentName>_<faceFolder>.png.
     */
    private void mergeNewPicture(Path views) throws IOException {
        log.info("开始合成瓦片，{}", views);
        File folder = new File(String.valueOf(views));
        // listFiles returns null when views is not a readable directory, and requireNonNull turns
        // that into a NullPointerException. Sorting by name gives row-major order because the
        // names differ only in single-digit i_j, e.g. _1_6 sorts before _2_1.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles())).filter((file) -> {
            return file.isFile() && file.getName().endsWith(".jpg");
        }).sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());
        // The stream is ordered, so collect keeps the sorted order even though files are decoded
        // in parallel.
        List<BufferedImage> images = files.parallelStream().map((file) -> {
            try {
                return ImageIO.read(file);
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e);
                throw new UncheckedIOException(e);
            }
        }).collect(Collectors.toList());
        // Throws IndexOutOfBoundsException when the folder holds no JPG files.
        int width = images.get(0).getWidth();
        int height = images.get(0).getHeight();
        // Grid side is the floor of the square root: 36 tiles give 6, while 35 tiles give 5 and
        // only the first 25 are drawn.
        int imagesPerRow = (int)Math.sqrt(images.size());
        // Edge tiles may be smaller, so the canvas uses the first tile's size for every column and
        // row but the last. With 512-pixel tiles and a 300-pixel last tile, the width is 512*5+300
        // = 2860.
        int totalWidth = width * (imagesPerRow - 1) + images.get(images.size() - 1).getWidth();
        int totalHeight = height * (imagesPerRow - 1) + images.get(images.size() - 1).getHeight();
        BufferedImage combinedImage = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_ARGB);

        for(int row = 0; row < imagesPerRow; ++row) {
            for(int col = 0; col < imagesPerRow; ++col) {
                int index = row * imagesPerRow + col;
                BufferedImage img = images.get(index);
                Graphics2D g2d = combinedImage.createGraphics();
                // Each tile is placed at a multiple of the first tile's size, so row index comes
                // from i and column from j in the file name.
                g2d.drawImage(img, col * width, row * height, null);
                g2d.dispose();
            }
        }

        String folderName = (new File(String.valueOf(views))).getName();
        // For views at <project>/r this gives <project>/<projectName>_r.png, outside the face
        // folder.
        String outputFileName = views.getParent().getFileName() + "_" + folderName + ".png";
        File outputFile = new File(views.getParent().toString(), outputFileName);
        ImageIO.write(combinedImage, "PNG", outputFile);
        log.info("{} 合并完成", outputFile);
    }
}
