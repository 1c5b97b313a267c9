/*
 * Turns six square cube faces in a folder (r, l, u, d, f and b as .jpg) into one equirectangular
 * image. compose first offers the job to NativeComposer. Failing that, it either delegates to
 * LargeCubeComposer or loads every face at full size through readFace. In the in-memory path it
 * maps each output pixel to a face coordinate, blends it with sample, and writes through writeJpeg
 * to a .part sibling that is then moved onto the output. The cancel supplier is polled per face,
 * per row and during the JPEG write.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads cube faces of any format ImageIO knows by content (JPEG, PNG, TIFF) and composes the six
 * faces into a 2:1 panorama: krpanotools first, then the disk-backed composer for large outputs,
 * else in memory.
 */
public final class CubeComposer {
    private CubeComposer() {}

    /**
     * Answers width and height of the first image from the detected reader without calling read.
     */
    public static int[] dimensions(Path path) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(path.toFile())) {
            ImageReader reader = reader(in, path);
            try { return new int[]{reader.getWidth(0), reader.getHeight(0)}; } finally { reader.dispose(); }
        }
    }

    public static BufferedImage readFace(Path path, int maxEdge) throws IOException {
        BufferedImage decoded;
        try (ImageInputStream in = ImageIO.createImageInputStream(path.toFile())) {
            ImageReader reader = reader(in, path);
            try {
                // step is an integer subsampling factor. For example, a 10000 px face at maxEdge
                // 4096 gives 10000/4096 = 2. A non-positive maxEdge divides by 1 instead.
                int w = reader.getWidth(0), h = reader.getHeight(0), step = Math.max(1, Math.max(w, h) / Math.max(1, maxEdge));
                ImageReadParam param = reader.getDefaultReadParam();
                // Subsampling keeps the decode of a large face small; the exact size is drawn below.
                if (step > 1) param.setSourceSubsampling(step, step, 0, 0);
                decoded = reader.read(0, param);
            } catch (RuntimeException e) {
                throw new IOException("图片无法解码：" + path.getFileName(), e);
            } finally { reader.dispose(); }
        }
        // Integer subsampling can overshoot: the 10000 px face at step 2 decodes to 5000 px, and
        // scale 0.8192 then draws it at 4096. Scale never exceeds 1, so small faces are not
        // enlarged.
        double scale = Math.min(1, (double) maxEdge / Math.max(decoded.getWidth(), decoded.getHeight()));
        int w = Math.max(1, (int) Math.round(decoded.getWidth() * scale)), h = Math.max(1, (int) Math.round(decoded.getHeight() * scale));
        // A decode already in packed RGB at the target size is returned as is. Anything else, such
        // as gray or alpha images, is redrawn into TYPE_INT_RGB.
        if (decoded.getType() == BufferedImage.TYPE_INT_RGB && w == decoded.getWidth() && h == decoded.getHeight()) return decoded;
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(decoded, 0, 0, w, h, null);
        } finally { g.dispose(); decoded.flush(); }
        return rgb;
    }

    private static ImageReader reader(ImageInputStream in, Path path) throws IOException {
        // createImageInputStream can answer null when no stream provider fits, and that case fails
        // with the same error as an unrecognised format.
        Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
        if (readers == null || !readers.hasNext()) throw new IOException("不是可识别的图片：" + path.getFileName());
        ImageReader reader = readers.next();
        // Forward-only seeking and ignored metadata are enough here, because only image 0 is read.
        reader.setInput(in, true, true);
        return reader;
    }

    /** Bilinear sample at u, v from 0 to 1 across the face, as packed RGB. */
    public static int sample(BufferedImage face, double u, double v) {
        int w = face.getWidth(), h = face.getHeight();
        // Pixel centres sit at half-integers, so u*w-0.5 is a continuous pixel position clamped to
        // the image. For example, u=0.5 on a 4 px face gives x=1.5, which blends columns 1 and 2
        // equally.
        double x = Math.max(0, Math.min(w - 1, u * w - .5)), y = Math.max(0, Math.min(h - 1, v * h - .5));
        // At the last row or column x1 or y1 stays on the same pixel, so edges blend with
        // themselves instead of reading past the image.
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int a = face.getRGB(x0, y0), b = face.getRGB(x1, y0), c = face.getRGB(x0, y1), d = face.getRGB(x1, y1), rgb = 0;
        // Shifts 0, 8 and 16 blend blue, green and red separately. Alpha is not carried, so the
        // top byte of the result is zero.
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = (a >> shift & 255) * (1 - fx) + (b >> shift & 255) * fx, bottom = (c >> shift & 255) * (1 - fx) + (d >> shift & 255) * fx;
            rgb |= (int) Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return rgb;
    }

    /** JPEG at quality 1.0 with 4:4:4 sampling; a cancel aborts the write. */
    public static void writeJpeg(BufferedImage image, Path path, BooleanSupplier cancelled) throws IOException {
        // Checking before the writer and file exist means an already cancelled task creates
        // nothing on disk.
        if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        boolean aborted;
        try (ImageOutputStream out = ImageIO.createImageOutputStream(path.toFile())) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1f);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            // Sampling factors of 1 on every componentSpec are how the native JPEG metadata
            // expresses no chroma subsampling. The edited tree takes effect only once written back
            // with setFromTree.
            Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
            NodeList components = tree.getElementsByTagName("componentSpec");
            for (int i = 0; i < components.getLength(); i++) {
                ((Element) components.item(i)).setAttribute("HsamplingFactor", "1");
                ((Element) components.item(i)).setAttribute("VsamplingFactor", "1");
            }
            metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
            writer.addIIOWriteProgressListener(new IIOWriteProgressListener() {
                // Progress callbacks arrive while encoding. Calling abort here makes write return
                // early, with no exception, leaving a partial file.
                public void imageProgress(ImageWriter source, float percentageDone) { if (cancelled.getAsBoolean()) source.abort(); }
                public void imageStarted(ImageWriter source, int imageIndex) {}
                public void imageComplete(ImageWriter source) {}
                public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {}
                public void thumbnailProgress(ImageWriter source, float percentageDone) {}
                public void thumbnailComplete(ImageWriter source) {}
                public void writeAborted(ImageWriter source) {}
            });
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, metadata), param);
            // Cancel is read again after write, because an abort is otherwise silent. The stream
            // then closes before the partial file is deleted below.
            aborted = cancelled.getAsBoolean();
        } finally { writer.dispose(); }
        if (aborted) { Files.deleteIfExists(path); throw new InterruptedIOException("任务已取消"); }
    }

    public static void compose(Path folder, Path output, int width, BooleanSupplier cancelled) throws IOException {
        // A true answer from NativeComposer ends the method; false falls through to the Java
        // paths.
        if (NativeComposer.compose(folder, output, width, cancelled)) return;
        // The front face's width sets the size all six faces must match.
        int face = dimensions(folder.resolve("f.jpg"))[0];
        // Six faces and the result as int pixels; past half the heap the disk-backed composer takes over.
        if (((long) width * (width / 2) + 6L * face * face) * 4 > Runtime.getRuntime().maxMemory() / 2) {
            LargeCubeComposer.compose(folder, output, width, cancelled);
            return;
        }
        Map<String, BufferedImage> faces = new HashMap<>();
        for (String name : LinkResolver.FACES) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
            Path source = folder.resolve(name + ".jpg");
            int[] size = dimensions(source);
            // Every face must be square, equal to the front face and at most 16384 px. readFace
            // with maxEdge equal to the face size then decodes it without scaling.
            if (size[0] != size[1] || size[0] > 16_384 || size[0] != face) throw new IOException("六面尺寸不一致或超过16384");
            faces.put(name, readFace(source, face));
        }
        int height = width / 2;
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
            // Sampled at row centres, latitude runs from just under pi/2 at the top to just over
            // -pi/2 at the bottom. planar is the horizontal radius at that latitude and dy the up
            // component.
            double latitude = Math.PI * (.5 - (y + .5) / height), planar = Math.cos(latitude), dy = Math.sin(latitude);
            for (int x = 0; x < width; x++) {
                // longitude spans -pi to pi from left to right, so the middle column looks along
                // +z, into the front face.
                double longitude = Math.PI * 2 * ((x + .5) / width - .5), dx = Math.sin(longitude) * planar, dz = Math.cos(longitude) * planar;
                double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz), u, v;
                String name;
                // The axis with the largest absolute component picks the face, with ties going to
                // f or b first, then r or l. Dividing the other two components by it gives u and v
                // in -1..1. Straight ahead (0, 0, 1) gives f at u=0, v=0, which samples the face
                // centre 0.5, 0.5.
                if (az >= ax && az >= ay) { name = dz >= 0 ? "f" : "b"; u = dz >= 0 ? dx / az : -dx / az; v = -dy / az; }
                else if (ax >= ay) { name = dx >= 0 ? "r" : "l"; u = dx >= 0 ? -dz / ax : dz / ax; v = -dy / ax; }
                else { name = dy >= 0 ? "u" : "d"; u = dx / ay; v = dy >= 0 ? dz / ay : -dz / ay; }
                result.setRGB(x, y, sample(faces.get(name), (u + 1) / 2, (v + 1) / 2));
            }
        }
        // The output is replaced only once a complete image has been written to the .part file.
        // The finally removes that partial file after a cancel or failure, and finds nothing to
        // delete after a successful move.
        Path temporary = output.resolveSibling(output.getFileName() + ".part");
        try {
            writeJpeg(result, temporary, cancelled);
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temporary); result.flush(); }
    }
}
