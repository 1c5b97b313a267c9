/*
 * Builds one equirectangular JPEG, width by width/2, from six cube-face JPEGs in a folder. Each
 * face and the output raster are kept in memory-mapped temp files rather than on the heap. Each
 * face is size-checked, decoded and copied into a DiskImage. Each output pixel is then turned into
 * a direction and filled by CubeComposer.sample from the face that direction hits. The JPEG goes
 * to a ".part" sibling and is moved over the output only if the task was not cancelled. The
 * finally block closes every DiskImage and deletes the part file.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class LargeCubeComposer {
    static void compose(Path folder, Path output, int width, BooleanSupplier cancelled) throws IOException {
        // Height is width / 2, so odd widths are rejected along with widths below 64 or at or
        // above 65536.
        if (width < 64 || width >= 65_536 || width % 2 != 0) {
            throw new IOException("原图输出尺寸超过65536上限，未自动降级");
        }
        ArrayList<DiskImage> images = new ArrayList<>();
        Map<String, BufferedImage> faces = new HashMap<>();
        Path temporary = output.resolveSibling(output.getFileName() + ".part");
        try {
            int faceSize = -1;
            for (String face : LinkResolver.FACES) {
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                Path source = folder.resolve(face + ".jpg");
                int[] size = CubeComposer.dimensions(source);
                // Faces must be square, at most 16384 pixels, and equal to the first face; -1
                // means no face has been seen yet, because && binds before ||.
                if (size[0] != size[1] || size[0] > 16_384 || faceSize != -1 && faceSize != size[0]) {
                    throw new IOException("六面尺寸不一致或超过16384");
                }
                faceSize = size[0];
                BufferedImage decoded = CubeComposer.readFace(source, faceSize);
                DiskImage disk = new DiskImage(folder, decoded.getWidth(), decoded.getHeight());
                images.add(disk);
                // Copying one row at a time keeps just a single int row on the heap while the
                // pixels move into the mapped file.
                int[] row = new int[decoded.getWidth()];
                for (int y = 0; y < decoded.getHeight(); y++) {
                    decoded.getRGB(0, y, row.length, 1, row, 0, row.length);
                    disk.image.setRGB(0, y, row.length, 1, row, 0, row.length);
                }
                decoded.flush();
                faces.put(face, disk.image);
            }
            // For width 8192 the result is 8192 x 4096 ints, which is 134,217,728 bytes, or
            // exactly two 64 MiB chunks.
            DiskImage result = new DiskImage(folder, width, width / 2);
            images.add(result);
            double[] sin = new double[width];
            double[] cos = new double[width];
            for (int x = 0; x < width; x++) {
                // Longitude at pixel centres, from just above -π to just below π; with width 8,
                // column 0 gets 2π·(0.0625 − 0.5) ≈ −2.75.
                double longitude = Math.PI * 2 * ((x + .5) / width - .5);
                sin[x] = Math.sin(longitude);
                cos[x] = Math.cos(longitude);
            }
            // Map each equirectangular pixel to a direction and sample the cube face it hits
            for (int y = 0; y < width / 2; y++) {
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                // Latitude runs from near +π/2 on the top row to near −π/2 on the bottom; (y + .5)
                // makes the division floating point.
                double latitude = Math.PI * (.5 - (y + .5) / (width / 2));
                double planar = Math.cos(latitude), yy = Math.sin(latitude);
                for (int x = 0; x < width; x++) {
                    double dx = sin[x] * planar, dy = yy, dz = cos[x] * planar;
                    double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
                    String face;
                    double u, v;
                    // The largest absolute component picks the face, with ties going to f/b and
                    // then r/l; dividing by it projects u and v into [-1, 1], and (u + 1) / 2 maps
                    // them to [0, 1]. Example: direction (0, 0, 1) picks "f" with u = v = 0 and
                    // samples (0.5, 0.5), the face centre.
                    if (az >= ax && az >= ay) {
                        face = dz >= 0 ? "f" : "b";
                        u = dz >= 0 ? dx / az : -dx / az;
                        v = -dy / az;
                    } else if (ax >= ay) {
                        face = dx >= 0 ? "r" : "l";
                        u = dx >= 0 ? -dz / ax : dz / ax;
                        v = -dy / ax;
                    } else {
                        face = dy >= 0 ? "u" : "d";
                        u = dx / ay;
                        v = dy >= 0 ? dz / ay : -dz / ay;
                    }
                    result.image.setRGB(x, y, CubeComposer.sample(faces.get(face), (u + 1) / 2, (v + 1) / 2));
                }
            }
            // The output path is replaced only after the JPEG is fully written and a final
            // cancellation check passes.
            CubeComposer.writeJpeg(result.image, temporary, cancelled);
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            IOException cleanup = null;
            // Every image is closed even if one close fails; only the last close error is kept and
            // rethrown.
            for (DiskImage image : images) try { image.close(); } catch (IOException e) { cleanup = e; }
            Files.deleteIfExists(temporary);
            if (cleanup != null) throw cleanup;
        }
    }

    static final class DiskImage implements AutoCloseable {
        final Path path;
        final FileChannel channel;
        final MappedByteBuffer[] maps;
        final BufferedImage image;
        /**
         * One MappedByteBuffer can cover at most Integer.MAX_VALUE bytes, so the file is mapped in
         * 64 MiB pieces; a multiple of 4 keeps every pixel inside a single piece.
         */
        static final int CHUNK = 64 * 1024 * 1024;

        DiskImage(Path folder, int width, int height) throws IOException {
            path = Files.createTempFile(folder, "raster-", ".tmp");
            channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
            // Long arithmetic: 32768 x 16384 x 4 is already 2^31 bytes, past the int range.
            long bytes = (long) width * height * 4L;
            maps = new MappedByteBuffer[(int) ((bytes + CHUNK - 1) / CHUNK)];
            try {
                for (int i = 0; i < maps.length; i++) {
                    maps[i] = channel.map(FileChannel.MapMode.READ_WRITE, i * (long) CHUNK, Math.min((long) CHUNK, bytes - i * (long) CHUNK));
                }
            } catch (IOException | RuntimeException e) {
                try { channel.close(); Files.deleteIfExists(path); } catch (IOException suppressed) { e.addSuppressed(suppressed); }
                throw e;
            }
            DataBuffer buffer = new DataBuffer(DataBuffer.TYPE_INT, width * height) {
                // A pixel index becomes a byte offset split into chunk and position; index
                // 16,777,216 is byte 67,108,864, so chunk 1, offset 0.
                @Override public int getElem(int bank, int index) { long p = index * 4L; return maps[(int) (p / CHUNK)].getInt((int) (p % CHUNK)); }
                @Override public void setElem(int bank, int index, int value) { long p = index * 4L; maps[(int) (p / CHUNK)].putInt((int) (p % CHUNK), value); }
            };
            int[] masks = {0xff0000, 0x00ff00, 0x0000ff};
            // WritableRaster's constructor is protected, so an empty anonymous subclass is used.
            WritableRaster raster = new WritableRaster(new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, masks), buffer, new Point()) {};
            image = new BufferedImage(new DirectColorModel(24, masks[0], masks[1], masks[2]), raster, false, null);
        }
        @Override public void close() throws IOException {
            image.flush();
            channel.close();
            // Each mapping is unmapped explicitly before the temp file is deleted, first through
            // Unsafe.invokeCleaner and then through the buffer's own cleaner(); if both fail,
            // close stops with an IOException.
            for (MappedByteBuffer map : maps) {
                try {
                    Class<?> type = Class.forName("sun.misc.Unsafe");
                    Field field = type.getDeclaredField("theUnsafe");
                    field.setAccessible(true);
                    Object unsafe = field.get(null);
                    type.getMethod("invokeCleaner", ByteBuffer.class).invoke(unsafe, map);
                } catch (Exception modern) {
                    try {
                        Method method = map.getClass().getMethod("cleaner");
                        method.setAccessible(true);
                        Object cleaner = method.invoke(map);
                        cleaner.getClass().getMethod("clean").invoke(cleaner);
                    } catch (Exception legacy) {
                        throw new IOException("当前Java运行时无法释放大图临时映射", legacy);
                    }
                }
            }
            Files.deleteIfExists(path);
        }
    }
}
