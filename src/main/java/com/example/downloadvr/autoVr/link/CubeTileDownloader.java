/*
 * Picks one cube resolution level for the scene, downloads every tile of the six faces in parallel
 * on the io executor, and stitches each face on the cpu executor once that face's own tiles have
 * all finished. Tiles are kept in directory/tiles, and a tile file that already exists is reused
 * instead of fetched. Each tile must match its expected width and height before stitching. Each
 * face is encoded as TIFF into "<face>.part" and then moved to "<face>.jpg". The call blocks until
 * every face has completed.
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
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

final class CubeTileDownloader {
    /**
     * Static, so its single permit is shared by all calls in the JVM: only one face larger than
     * 2048 px is held in memory at a time, for example 8192² int pixels, which is 256 MiB.
     */
    private static final Semaphore largeFaces = new Semaphore(1);

    static void download(LinkResolver.Scene scene, String referer, Path directory, int fullWidth, BoundedHttp http, ExecutorService io, ExecutorService cpu, BooleanSupplier cancelled) throws Exception { download(scene, referer, directory, fullWidth, http, io, cpu, cancelled, message -> {}); }
    static void download(LinkResolver.Scene scene, String referer, Path directory, int fullWidth, BoundedHttp http, ExecutorService io, ExecutorService cpu, BooleanSupplier cancelled, Consumer<String> progress) throws Exception {
        // The first loop picks the smallest positive size. If no size is positive, it keeps the
        // first entry. An empty list throws here.
        LinkResolver.CubeLevel selected = scene.cubeLevels.get(0);
        for (LinkResolver.CubeLevel l : scene.cubeLevels) if (l.size > 0 && (selected.size <= 0 || l.size < selected.size)) selected = l;
        // Only ever grows, so it ends on the largest size not above fullWidth/4. For example,
        // sizes 512, 1024 and 2048 with fullWidth 6000 give a limit of 1500, and 1024 is chosen.
        for (LinkResolver.CubeLevel l : scene.cubeLevels) if (l.size > selected.size && l.size <= fullWidth / 4) selected = l;
        // A size of 0 is measured by probing a one-level scene, and the measured entry replaces
        // the selection.
        if (selected.size == 0) {
            LinkResolver.Scene one = new LinkResolver.Scene(); one.cubeLevels.add(selected);
            QualityProbe.measureSelected(one, referer, http); selected = one.cubeLevels.get(0);
        }
        LinkResolver.CubeLevel level = selected;
        // Checked before tile is used as a divisor below.
        if (level.tileSize < 64 || level.tileSize > 4096) throw new IOException("无效瓦片尺寸");
        final int size = level.size, tile = level.tileSize;
        final Path tiles = Files.createDirectories(directory.resolve("tiles"));
        if (size < 1 || size > 16384) throw new IOException("不支持的立方体面尺寸");
        // Ceiling division. With size 2500 and tile 512 there are 5 tiles per side, and the last
        // row and column are 2500-4*512 = 452 px.
        final int tiles1d = (size + tile - 1) / tile;
        if (tiles1d > 32) throw new IOException("瓦片数量超过当前限制");
        progress.accept("下载六面瓦片，共 " + (tiles1d*tiles1d*6) + " 张，单面 " + size + "×" + size);
        List<CompletableFuture<Void>> faces = new ArrayList<>();
        for (String face : LinkResolver.FACES) {
            List<CompletableFuture<Void>> bounded = new ArrayList<>();
            for (int y = 1; y <= tiles1d; y++) for (int x = 1; x <= tiles1d; x++) {
                final int fy = y, fx = x; final String f = face;
                // Edge tiles must equal the remainder. Any IOException gets face, row and column
                // context and is wrapped in CompletionException, so that face's allOf fails.
                bounded.add(CompletableFuture.runAsync(() -> { try { if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消"); Path tp = tiles.resolve(f + "_" + fy + "_" + fx + ".jpg"); if (!Files.exists(tp)) fetch(http, url(level, f, fy, fx), referer, tp); int[] d = CubeComposer.dimensions(tp); if (d[0]!=Math.min(tile,size-(fx-1)*tile)||d[1]!=Math.min(tile,size-(fy-1)*tile)) throw new IOException("瓦片尺寸不一致，禁止拼接"); progress.accept("tile"); } catch (IOException e) { throw new CompletionException(new IOException("面 " + f + "，行 " + fy + " 列 " + fx + "：" + e.getMessage(), e)); } }, io));
            }
            final String f = face;
            // If any tile failed, this stage does not run and the face future completes
            // exceptionally.
            faces.add(CompletableFuture.allOf(bounded.toArray(new CompletableFuture[0])).thenRunAsync(() -> {
                Path out = directory.resolve(f + ".part"); boolean acquired = false;
                try {
                    // The flag records the acquire, so the finally block releases only a permit
                    // that was actually taken.
                    if (size > 2048) { largeFaces.acquire(); acquired = true; }
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    try {
                        for (int y = 1; y <= tiles1d; y++) for (int x = 1; x <= tiles1d; x++) {
                            if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                            BufferedImage part = ImageIO.read(tiles.resolve(f + "_" + y + "_" + x + ".jpg").toFile());
                            if (part == null) throw new IOException("瓦片解码失败");
                            // Tiles are placed at (x-1)*tile and (y-1)*tile, so smaller edge tiles
                            // exactly fill the remainder.
                            g.drawImage(part, (x - 1) * tile, (y - 1) * tile, null); part.flush();
                        }
                    } finally { g.dispose(); }
                    // ImageIO.write returns false when no writer exists for the format.
                    if (!ImageIO.write(img, "TIFF", out.toFile())) throw new IOException("TIFF writer unavailable");
                    // This late cancellation check prevents a cancelled job from publishing a
                    // face. The finally block removes the .part file in every case.
                    img.flush(); if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                    Files.move(out, directory.resolve(f + ".jpg"), StandardCopyOption.REPLACE_EXISTING);
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new CompletionException(e); } catch (IOException e) { throw new CompletionException(e); } finally { if (acquired) largeFaces.release(); try { Files.deleteIfExists(out); } catch (IOException ignored) { } }
                // Reached only when stitching succeeded, because any exception leaves before this
                // line.
                progress.accept("面 " + f + " 拼接完成");
            }, cpu));
        }
        // allOf waits for every face, failed or not. A failure then surfaces here as a
        // CompletionException.
        CompletableFuture.allOf(faces.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Row and column are 1-based. With startIndex 0, row 1 becomes 0. For example, pattern
     * "%s/l%l/%0v/%0h.jpg" with face "f", level 2, row 1, column 3 and startIndex 1 gives
     * "f/l2/01/03.jpg".
     */
    static String url(LinkResolver.CubeLevel l, String face, int row, int col) {
        // 将从 1 开始的行列号换算为该层级实际的起始下标
        int r = row + l.startIndex - 1;
        int c = col + l.startIndex - 1;
        
        return l.pattern.replace("%s", face)
                .replace("%l", String.valueOf(l.level))
                // 三位数补零
                .replace("%00h", String.format("%03d", c)) 
                .replace("%00v", String.format("%03d", r))
                // 两位数补零
                .replace("%02h", String.format("%02d", c))
                .replace("%02v", String.format("%02d", r))
                // %0h %0v 同样按两位数补零
                .replace("%0h", String.format("%02d", c))
                .replace("%0v", String.format("%02d", r))
                // 无补零
                .replace("%h", String.valueOf(c)).replace("%v", String.valueOf(r));
    }
    /**
     * Writes to a ".part" sibling with a 16 MiB limit argument. It checks the dimensions are
     * 1–4096 and decodes the file at 128 to prove it is readable before moving it into place. A
     * failed fetch therefore leaves no tile file, and the exists check in download only finds
     * tiles that passed validation.
     */
    private static void fetch(BoundedHttp http,String url,String ref,Path path)throws IOException{Path temp=path.resolveSibling(path.getFileName()+".part");try{Files.write(temp,http.bytes(url,ref,16*1024*1024));int[]d=CubeComposer.dimensions(temp);if(d[0]<1||d[1]<1||d[0]>4096||d[1]>4096)throw new IOException("无效瓦片尺寸");CubeComposer.readFace(temp,128).flush();Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(temp);}}
}
