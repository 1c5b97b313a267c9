// Stand-in for krpanotools (krpano's command-line tool), which cannot be had here; started by the
// krpanotools script beside it. Only "cubetosphere" is done, as MyUtils.cubeToSphere and
// NativeComposer call it: six cube faces are reprojected into a 2:1 equirectangular JPEG, with
// the face orientation of LargeCubeComposer.compose so both engines give the same picture.
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

public class Krpanotools {
    static final List<String> FACES = List.of("f", "b", "l", "r", "u", "d");
    static final Map<String, String> NAMES = Map.of("front", "f", "back", "b", "left", "l", "right", "r", "up", "u", "down", "d");

    public static void main(String[] args) {
        System.out.println("krpanotools stand-in - cubetosphere tool");
        try {
            // In this stub, any tool name other than cubetosphere, or no tool name at all, prints
            // the usage line to standard error and exits with code 1, whereas krpanotools itself
            // also offers other tools.
            if (args.length == 0 || !args[0].equals("cubetosphere")) {
                throw new IllegalArgumentException("用法：krpanotools cubetosphere <六面图…> -o=输出.jpg [-size=WxH] [-jpegquality=N]");
            }
            cubeToSphere(args);
        } catch (Exception e) {
            System.err.println("错误：" + e.getMessage());
            System.exit(1);
        }
    }

    static void cubeToSphere(String[] args) throws Exception {
        Map<String, Path> files = new HashMap<>();
        Path output = null;
        int width = 0, height = 0;
        float quality = 0.92f;
        boolean subsampling444 = false, optimize = false;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i], key = null;
            if (arg.startsWith("-") && arg.contains("=")) {
                key = arg.substring(1, arg.indexOf('='));
                String value = arg.substring(arg.indexOf('=') + 1);
                switch (key) {
                    case "o": output = Paths.get(value); continue;
                    case "size": String[] size = value.toLowerCase().split("x"); width = Integer.parseInt(size[0]); height = Integer.parseInt(size[1]); continue;
                    case "jpegquality": quality = Integer.parseInt(value) / 100f; continue;
                    case "jpegsubsamp": subsampling444 = value.equals("444"); continue;
                    case "jpegoptimize": optimize = Boolean.parseBoolean(value); continue;
                    case "tempdir": ImageIO.setCacheDirectory(new File(value)); continue;
                    default: if (!FACES.contains(key)) throw new IllegalArgumentException("未知参数：" + arg);
                }
                arg = value;
            } else {
                // The face is the last "_" token of the file name: "view_f.jpg", "view_front.png", "front.jpg".
                String name = Paths.get(arg).getFileName().toString();
                name = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                key = name.substring(name.lastIndexOf('_') + 1).toLowerCase();
                key = NAMES.getOrDefault(key, key);
                if (!FACES.contains(key)) throw new IllegalArgumentException("无法从文件名识别立方体面：" + arg);
            }
            if (files.put(key, Paths.get(arg)) != null) throw new IllegalArgumentException("立方体面重复：" + key);
        }
        if (output == null) throw new IllegalArgumentException("缺少输出参数 -o=");
        Map<String, int[]> faces = new HashMap<>();
        int faceSize = -1;
        for (String face : FACES) {
            Path file = files.get(face);
            if (file == null) throw new IllegalArgumentException("缺少立方体面：" + face);
            BufferedImage image = ImageIO.read(file.toFile());
            if (image == null) throw new IllegalArgumentException("无法读取图片：" + file);
            if (image.getWidth() != image.getHeight() || faceSize != -1 && faceSize != image.getWidth()) {
                throw new IllegalArgumentException("六面尺寸不一致：" + file + " " + image.getWidth() + "x" + image.getHeight());
            }
            faceSize = image.getWidth();
            faces.put(face, image.getRGB(0, 0, faceSize, faceSize, null, 0, faceSize));
        }
        if (width <= 0 || height <= 0) {
            width = faceSize * 4;
            height = width / 2;
        }
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        // The direction of each pixel and its face, u and v are those of LargeCubeComposer.compose.
        for (int y = 0; y < height; y++) {
            double latitude = Math.PI * (.5 - (y + .5) / height);
            double planar = Math.cos(latitude), yy = Math.sin(latitude);
            for (int x = 0; x < width; x++) {
                double longitude = Math.PI * 2 * ((x + .5) / width - .5);
                double dx = Math.sin(longitude) * planar, dy = yy, dz = Math.cos(longitude) * planar;
                double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
                String face;
                double u, v;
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
                pixels[y * width + x] = sample(faces.get(face), faceSize, (u + 1) / 2 * faceSize - .5, (v + 1) / 2 * faceSize - .5);
            }
        }
        writeJpeg(result, output, quality, subsampling444, optimize);
        System.out.println("cubetosphere " + width + "x" + height + " -> " + output);
    }

    /** Bilinear sample at pixel coordinates, clamped to the face's edge. */
    static int sample(int[] face, int size, double x, double y) {
        x = Math.max(0, Math.min(size - 1, x));
        y = Math.max(0, Math.min(size - 1, y));
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, size - 1), y1 = Math.min(y0 + 1, size - 1);
        double fx = x - x0, fy = y - y0;
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = (face[y0 * size + x0] >> shift & 255) * (1 - fx) + (face[y0 * size + x1] >> shift & 255) * fx;
            double bottom = (face[y1 * size + x0] >> shift & 255) * (1 - fx) + (face[y1 * size + x1] >> shift & 255) * fx;
            rgb |= (int) Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return rgb;
    }

    static void writeJpeg(BufferedImage image, Path output, float quality, boolean subsampling444, boolean optimize) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (OutputStream stream = Files.newOutputStream(output); ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            JPEGImageWriteParam param = (JPEGImageWriteParam) writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
            param.setOptimizeHuffmanTables(optimize);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            if (subsampling444) {
                String format = "javax_imageio_jpeg_image_1.0";
                IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(format);
                var components = tree.getElementsByTagName("componentSpec");
                for (int i = 0; i < components.getLength(); i++) {
                    ((IIOMetadataNode) components.item(i)).setAttribute("HsamplingFactor", "1");
                    ((IIOMetadataNode) components.item(i)).setAttribute("VsamplingFactor", "1");
                }
                metadata.setFromTree(format, tree);
            }
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, metadata), param);
        } finally {
            writer.dispose();
        }
    }
}
