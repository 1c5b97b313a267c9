/*
 * With command-line arguments, delegates entirely to LinkDownloadCli. Otherwise it reads a JSON
 * file whose HotSpots array lists scenes, each with a Name and exactly six TileImagesPath face
 * URLs. Each scene runs on SCENE_POOL, submits its six face downloads to FACE_POOL, waits for
 * them, and then stitches them with MyUtils.cubeToSphere. A face is saved only after it decodes as
 * a square image, and stitching runs only when all six faces succeed. main waits for every scene
 * and shuts both pools down in its finally block.
 */
package com.example.downloadvr.autoVr;

import com.example.downloadvr.autoVr.link.BoundedHttp;
import com.example.downloadvr.autoVr.link.LinkDownloadCli;
import com.example.downloadvr.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 房天下全量下载
 */
@Slf4j
public class AFangService {
    /**
     * Sized at twice the CPU count, so 8 cores give 16 scene threads. Each scene thread blocks
     * until its faces and stitching finish, which is why faces run on a separate pool.
     */
    private static final ExecutorService SCENE_POOL =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    /**
     * Caps concurrent face downloads at 12 across all scenes together.
     */
    private static final ExecutorService FACE_POOL =
            Executors.newFixedThreadPool(12);

    public static void main(String[] args) {
        if (args.length > 0) {
            try {
                LinkDownloadCli.main(args);
            } catch (Exception e) {
                // Checked exceptions from the CLI are rethrown unchecked.
                throw new CompletionException(e);
            }
            return;
        }
        try {
            String mockResponse = readMockResponse("src/main/resources/static/mockResponse.txt");
            JSONObject jsonObject = new JSONObject(mockResponse);
            JSONArray scenes = jsonObject.getJSONArray("HotSpots");

            List<CompletableFuture<Void>> sceneFutures = new ArrayList<>();
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject scene = scenes.getJSONObject(i);
                sceneFutures.add(processSceneAsync(scene));
            }

            // Logs a scene failure and rethrows it so that `join()` throws; the outer catch then
            // wraps it as "主流程异常".
            CompletableFuture.allOf(sceneFutures.toArray(new CompletableFuture[0]))
                    .exceptionally(ex -> {
                        log.error("场景处理异常", ex);
                        throw new CompletionException(ex);
                    }).join();

        } catch (Exception e) {
            throw new CompletionException("主流程异常", e);
        } finally {
            shutdownPools();
        }
    }

    private static CompletableFuture<Void> processSceneAsync(JSONObject scene) {
        return CompletableFuture.runAsync(() -> {
            try {
                String sceneName = scene.getString("Name");
                JSONArray faceUrls = scene.getJSONArray("TileImagesPath");
                // Any count other than six fails the scene before its directory is created.
                if (faceUrls.length() != 6) {
                    throw new IOException("场景必须包含六个面");
                }

                Path scenePath = createSceneDirectory(sceneName);
                List<CompletableFuture<Path>> faceFutures = new ArrayList<>();

                // 🚀 立即提交所有面的下载任务（不等待）
                for (int faceIndex = 0; faceIndex < faceUrls.length(); faceIndex++) {
                    String url = faceUrls.getString(faceIndex);
                    // All six faces are submitted before any waiting, so they download in
                    // parallel.
                    faceFutures.add(downloadFaceAsync(url, scenePath, sceneName, faceIndex));
                }

                // ⛓️ 设置全量完成后的合成回调
                CompletableFuture.allOf(faceFutures.toArray(new CompletableFuture[0]))
                        .thenAccept(v -> {
                            log.info("场景 {} 所有面下载完成，开始合成", sceneName);
                            // Reached only when all six face futures completed normally; a single
                            // failed face skips stitching and goes to `exceptionally`.
                            MyUtils.cubeToSphere(scenePath, sceneName);
                        })
                        .exceptionally(ex -> {
                            log.error("场景 {} 合成失败", sceneName, ex);
                            throw new CompletionException(ex);
                        })
                        .join(); // 等待合成完成后再释放场景线程

            } catch (Exception e) {
                throw new CompletionException("场景处理失败", e);
            }
        }, SCENE_POOL);
    }

    private static CompletableFuture<Path> downloadFaceAsync(String url, Path scenePath, String sceneName, int faceIndex) {
        return CompletableFuture.supplyAsync(() -> {
            Path filePath = determineFilePath(scenePath, sceneName, faceIndex);
            Path temporary = filePath.resolveSibling(filePath.getFileName() + ".part");

            try (BoundedHttp http = new BoundedHttp()) {
                byte[] data = http.bytes(url, "https://vr.fang.com/", 32 * 1024 * 1024);
                Files.write(temporary, data);
                BufferedImage image = ImageIO.read(temporary.toFile());
                // ImageIO.read returns null when no reader recognizes the data.
                if (image == null || image.getWidth() != image.getHeight()) {
                    throw new IOException("下载响应不是有效正方形图片");
                }
                // REPLACE_EXISTING lets a rerun overwrite faces saved earlier.
                Files.move(temporary, filePath, StandardCopyOption.REPLACE_EXISTING);
                return filePath;
            } catch (IOException e) {
                // Only IOException is wrapped here; unchecked exceptions propagate unchanged and
                // also fail the scene.
                throw new CompletionException("面下载失败，禁止合成", e);
            } finally {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }, FACE_POOL);
    }

    private static String readMockResponse(String path) {
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String currentLine;
            while ((currentLine = br.readLine()) != null) {
                contentBuilder.append(currentLine).append("\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("读取模拟响应失败: " + path, e);
        }
        return contentBuilder.toString();
    }

    private static Path createSceneDirectory(String sceneName) throws IOException {
        // BASIC_ISO_DATE gives eight digits, year-month-day with no separators. The path is
        // relative to the working directory, and scenes with the same name share one folder.
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Path path = Paths.get("全景六面图下载", date + "项目（房天下）", sceneName);
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
        return path;
    }

    /**
     * Indices 0–5 map to r, l, u, d, f, b in TileImagesPath order. The default is never reached,
     * since exactly six faces are required.
     */
    private static Path determineFilePath(Path viewPath, String viewName, int faceIndex) {
        String suffix;
        switch (faceIndex) {
            case 0:
                suffix = "r";
                break;
            case 1:
                suffix = "l";
                break;
            case 2:
                suffix = "u";
                break;
            case 3:
                suffix = "d";
                break;
            case 4:
                suffix = "f";
                break;
            case 5:
                suffix = "b";
                break;
            default:
                suffix = "r";
                break;
        }
        return viewPath.resolve(viewName + "_" + suffix + ".jpg");
    }

    /**
     * Each pool gets up to 5 seconds to finish before shutdownNow. An interrupt during the wait
     * restores the thread's interrupt flag.
     */
    private static void shutdownPools() {
        SCENE_POOL.shutdown();
        FACE_POOL.shutdown();
        try {
            if (!SCENE_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                SCENE_POOL.shutdownNow();
            }
            if (!FACE_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                FACE_POOL.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
