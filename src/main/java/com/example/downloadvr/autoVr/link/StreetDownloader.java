/*
 * Follows the same download-then-stitch flow as the spherical downloader, for street grids with
 * fixed 512-pixel tiles. Tiles are requested from a fixed tile service by scene id, tile position
 * and zoom level. They are fetched in parallel on io into row_col.jpg, then one cpu task draws
 * them into panorama.jpg. Cancellation and errors propagate the same way.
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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

final class StreetDownloader {
    static void download(LinkResolver.Scene scene, String source, Path folder, int width, boolean compose, BoundedHttp http, ExecutorService io, ExecutorService cpu, BooleanSupplier cancelled) throws Exception {
        // Starting from the narrowest level means a width below every level still yields the
        // smallest; otherwise the widest level within width wins. get() throws if levels is empty.
        LinkResolver.Grid selected = scene.levels.stream().min(Comparator.comparingInt(g -> g.width)).get();
        for (LinkResolver.Grid grid : scene.levels) if (grid.width <= width && grid.width > selected.width) selected = grid;
        LinkResolver.Grid grid = selected;
        // Ceiling division by 512, so a 3000-wide grid gives 6 columns.
        int cols = (grid.width + 511) / 512, rows = (grid.height + 511) / 512;
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
            int r = row, c = col;
            futures.add(CompletableFuture.runAsync(() -> {
                Path temporary = folder.resolve(r + "_" + c + ".part");
                try {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    // Tile positions in the URL are 0-based, written as row_col.
                    String url = "https://mapsv0.bdimg.com/?qt=pdata&sid=" + scene.id + "&pos=" + r + "_" + c + "&z=" + grid.level;
                    byte[] bytes = http.bytes(url, source, 4 * 1024 * 1024);
                    Files.write(temporary, bytes);
                    int[] dimensions = CubeComposer.dimensions(temporary);
                    if (dimensions[0] > 512 || dimensions[1] > 512) throw new IOException("街景瓦片超过尺寸上限");
                    BufferedImage image = ImageIO.read(temporary.toFile());
                    // Each tile must match its exact slot: 512 inside the grid and the remainder
                    // at the edges. For example, column 5 of a 3000-wide grid must be 440 wide.
                    // Any mismatch stops the task before composition.
                    if (image == null || image.getWidth() != Math.min(512, grid.width - c * 512) || image.getHeight() != Math.min(512, grid.height - r * 512)) throw new IOException("街景瓦片尺寸不符，停止合成");
                    image.flush();
                    // Checking again after the download means a cancelled task leaves no new .jpg.
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    Files.move(temporary, folder.resolve(r + "_" + c + ".jpg"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException error) { throw new CompletionException(error); }
                finally { try { Files.deleteIfExists(temporary); } catch (IOException ignored) {} }
            }, io));
        }
        // Waits for all tiles. Any failure is rethrown as CompletionException, and composition is
        // skipped.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        if (!compose) return;
        cpu.submit(() -> {
            Path temporary = folder.resolve("panorama.part");
            try {
                BufferedImage panorama = new BufferedImage(grid.width, grid.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = panorama.createGraphics();
                try {
                    for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++) {
                        if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                        BufferedImage tile = ImageIO.read(folder.resolve(row + "_" + col + ".jpg").toFile());
                        if (tile == null) throw new IOException("瓦片无法解码");
                        // Every tile was size-checked, so the tiles cover the canvas with no gaps
                        // or overlap.
                        try { g.drawImage(tile, col * 512, row * 512, null); }
                        finally { tile.flush(); }
                    }
                } finally { g.dispose(); }
                // The image is written to .part and renamed only after a final cancel check.
                try { CubeComposer.writeJpeg(panorama, temporary, cancelled); }
                finally { panorama.flush(); }
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                Files.move(temporary, folder.resolve("panorama.jpg"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException error) { throw new CompletionException(error); }
            finally { try { Files.deleteIfExists(temporary); } catch (IOException ignored) {} }
        }).get();
    }
}
