package com.example.downloadvr.pdfJD;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * 批量把所有 2:1 图片统一拉伸到 8000×4000
 * 原图保留，生成 _8000x4000 版本
 */
@Slf4j
public class Panorama8000Scaler {

    /**
     * Every accepted image is scaled to exactly this size, up or down.
     */
    private static final int TARGET_W = 8000;
    private static final int TARGET_H = 4000;

    public static void main(String[] args) throws Exception {
        Path root = Paths.get("E:\\NEW\\IDEA\\null\\全景六面图下载\\20250915从“旧痕迹”到“新引擎”——解码百年晋华+李明，陈华，刘洋，赵静，孙磊+周燕，吴强，何丽（建E）\\2_1全景图");
        if (!Files.isDirectory(root)) {
            log.info("路径不是目录");
            return;
        }

        /* 1. 递归找到所有匹配后缀的图片 */
        Files.walk(root)
                .filter(p -> {
                    String name = p.toString().toLowerCase();
                    // Tests the whole lowercased path, so the extension's case does not matter.
                    return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                })
                .forEach(Panorama8000Scaler::process);

        log.info("全部处理完成！");
    }

    private static void process(Path file) {
        try {
            BufferedImage src = ImageIO.read(file.toFile());
            // ImageIO.read returns null when no installed reader handles the format.
            if (src == null) {
                log.info("跳过（无法读取）: " + file);
                return;
            }

            /* 2. 只处理 2:1 图片（容差 1 像素）*/
            int w = src.getWidth();
            int h = src.getHeight();
            // Half the width must be within 1 pixel of the height: 8000x4001 passes, 8000x4002
            // does not. Anything from 4000x2000 up is accepted.
            if (Math.abs(w / 2.0 - h) > 1 || w < 4000 || h < 2000) {
                log.info("跳过（非 2:1 或太小）: " + file);
                return;
            }

            /* 3. 缩放 */
            BufferedImage dest = new BufferedImage(TARGET_W, TARGET_H,
                    src.getType() == BufferedImage.TYPE_BYTE_GRAY ?
                            BufferedImage.TYPE_BYTE_GRAY :
                            BufferedImage.TYPE_3BYTE_BGR);
            // Grayscale stays gray; every other type becomes 3-byte BGR, which has no alpha
            // channel.
            Graphics2D g2 = dest.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            /* 开启抖动 */
            g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            // Width and height are given, so the source is stretched to fill the whole target.
            g2.drawImage(src, 0, 0, TARGET_W, TARGET_H, null);
            g2.dispose();

            /* 4. 输出文件名 */
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // A dot always exists because the walk filter requires a dotted suffix.
            String base = name.substring(0, dot);
            String ext = name.substring(dot + 1).toLowerCase();
            // The output sits beside the source, and the original file is not touched.
            Path out = file.resolveSibling(base + "_8000x4000." + ext);

            /* 5. 保存 */
            if ("jpg".equals(ext) || "jpeg".equals(ext)) {
                /* JPG 100% 质量 */
                writeJpegQuality(dest, out.toFile(), 1.0f);
            } else {
                /* PNG 本身无损 */
                ImageIO.write(dest, "png", out.toFile());
            }
            log.info("已生成: " + out);
        } catch (IOException e) {
            // A failure is only printed, and the walk continues with the next file.
            System.err.println("处理失败: " + file + " , " + e.getMessage());
        }
    }

    /**
     * 以指定质量写出 JPEG
     */
    private static void writeJpegQuality(BufferedImage img, File dest, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        // next() throws if no JPEG writer is installed; the standard JDK provides one.
        ImageWriter writer = writers.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(dest)) {
            writer.setOutput(ios);

            // Quality 1.0 is the highest setting but still lossy JPEG compression.
            JPEGImageWriteParam param = new JPEGImageWriteParam(null);
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);    // 0~1
            // Null metadata and thumbnails leave both to the writer's defaults.
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
