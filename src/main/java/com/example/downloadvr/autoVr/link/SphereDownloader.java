/*
 * Downloads the tiles of one spherical grid level in parallel and, if asked, stitches them into a
 * single panorama.jpg. Tiles are fetched on the io executor, checked, and renamed from
 * row_col.part to row_col.jpg only once they decode. download waits for all tiles before the cpu
 * executor draws them into one image and writes it through CubeComposer. The cancelled supplier is
 * polled between steps and raises InterruptedIOException. Failures surface as CompletionException
 * from join or ExecutionException from get.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class SphereDownloader {
    static void download(LinkResolver.Scene scene, String source, Path folder, int width, boolean compose, BoundedHttp http, ExecutorService io, ExecutorService cpu, BooleanSupplier cancelled) throws Exception {
        LinkResolver.Grid selected = scene.levels.get(0);
        // Starting from the first level, the widest level whose width fits in width is chosen. If
        // none fits, the first level is used.
        for (LinkResolver.Grid grid : scene.levels) if (grid.width <= width && grid.width > selected.width) selected = grid;
        LinkResolver.Grid grid = selected;
        // A non-positive tileSize defaults to 512.
        int size = grid.tileSize <= 0 ? 512 : grid.tileSize;
        // Ceiling division: a 3000×1500 grid with 512 tiles gives 6 columns and 3 rows, with
        // partial tiles in the last ones.
        int cols = (grid.width + size - 1) / size;
        int rows = (grid.height + size - 1) / size;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            int r = row, c = col;
            futures.add(CompletableFuture.runAsync(() -> {
                Path temporary = folder.resolve(r + "_" + c + ".part");
                try {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    // Each response is capped at 4 MiB.
                    byte[] bytes = http.bytes(tileUrl(grid, r, c), source, 4 * 1024 * 1024);
                    Files.write(temporary, bytes);
                    int[] dimensions = CubeComposer.dimensions(temporary);
                    // The reported dimensions must be between 1 and size on each side before a
                    // full decode is attempted.
                    if (dimensions[0] < 1 || dimensions[1] < 1 || dimensions[0] > size || dimensions[1] > size) throw new IOException("球面瓦片尺寸异常：" + dimensions[0] + "×" + dimensions[1]);
                    BufferedImage image = ImageIO.read(temporary.toFile());
                    if (image == null) throw new IOException("球面瓦片无法解码");
                    image.flush();
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    // Renaming only after the checks means every .jpg tile is one that decoded.
                    Files.move(temporary, folder.resolve(r + "_" + c + ".jpg"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException error) { throw new CompletionException(error); }
                finally { try { Files.deleteIfExists(temporary); } catch (IOException ignored) {} }
            }, io));
        }
        // Waits for every tile, then throws a CompletionException if any tile failed, which skips
        // composition.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        if (!compose) return;
        cpu.submit(() -> {
            Path temporary = folder.resolve("panorama.part");
            try {
                BufferedImage panorama = new BufferedImage(grid.width, grid.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = panorama.createGraphics();
                try {
                    for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
                        if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                        BufferedImage tile = ImageIO.read(folder.resolve(row + "_" + col + ".jpg").toFile());
                        if (tile == null) throw new IOException("球面瓦片无法解码");
                        // Tiles are placed at their grid offsets. The canvas is exactly the grid's
                        // width and height, so smaller edge tiles fill it to the border.
                        try { graphics.drawImage(tile, col * size, row * size, null); }
                        finally { tile.flush(); }
                    }
                } finally { graphics.dispose(); }
                // The image is written to panorama.part and renamed only after a last cancel
                // check, so panorama.jpg never appears half written.
                try { CubeComposer.writeJpeg(panorama, temporary, cancelled); }
                finally { panorama.flush(); }
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                Files.move(temporary, folder.resolve("panorama.jpg"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) { throw new CompletionException(error); }
            finally { try { Files.deleteIfExists(temporary); } catch (IOException ignored) {} }
        }).get();
    }
    /**
     * Level, row and column fill the l, v and h placeholders, with row and column made 1-based.
     */
    static String tileUrl(LinkResolver.Grid grid, int row, int col) { return apply(apply(apply(grid.pattern, 'l', grid.level), 'v', row + 1), 'h', col + 1); }
    // Replaces printf-like placeholders such as %l, %0v or %02h with the zero-padded value
    private static String apply(String pattern, char key, int value) {
        Matcher matcher = Pattern.compile("%0?(\\d*)" + key).matcher(pattern);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // "%02v" with 3 gives "03", and "%l" with 12 gives "12". A width without the leading
            // 0, as in "%2h", also zero-pads.
            int width = matcher.group(1).isEmpty() ? 0 : Integer.parseInt(matcher.group(1));
            String text = width > 0 ? String.format("%0" + width + "d", value) : String.valueOf(value);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
