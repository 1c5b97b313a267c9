/*
 * Builds an offline copy of a tour from panoramas already saved under root. Each scene whose
 * numbered JPEG exists gets a linked or copied image, a 160-pixel square thumbnail, and a script
 * that passes the image to window.receivePanorama as a base64 data URL. Per-scene files are
 * regenerated only when they are missing or older than the source panorama, so repeat runs redo
 * only changed scenes. After the loop, the collected entries are written as window.TOUR in
 * tour-data.js, the bundled player page is copied to index.html, and a readme is written.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/// Writes an offline tour folder: per-scene images, thumbnails and base64 scene
/// scripts, plus the manifest, the player page and a readme.
final class OfflineTour {
    static void write(Path root, List<LinkResolver.Scene> scenes) throws IOException {
        Path dir = Files.createDirectories(root.resolve("离线漫游"));
        List<Map<String, Object>> tour = new ArrayList<>();
        for (int i = 0; i < scenes.size(); i++) {
            LinkResolver.Scene scene = scenes.get(i);
            // Index 0 gives the prefix 001- followed by the safe form of the scene name. This must
            // match the names the panoramas were saved under.
            String main = String.format("%03d-", i + 1) + LinkDownloadService.safe(scene.name);
            Path image = root.resolve("全景图").resolve(main + ".jpg");
            // Scenes without a saved panorama are skipped, but later scenes keep their own index
            // i. File numbers therefore follow list position and can have gaps.
            if (!Files.exists(image)) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            // The id is originalId when present and id otherwise. The same value is passed to
            // receivePanorama in the scene script.
            item.put("id", scene.originalId == null ? scene.id : scene.originalId);
            item.put("name", scene.name);
            item.put("yaw", scene.yaw);
            item.put("pitch", scene.pitch);
            item.put("hotspots", scene.hotspots);
            item.put("file", "scene-" + i + ".js");
            item.put("image", "image-" + i + ".jpg");
            item.put("thumb", "thumb-" + i + ".jpg");
            tour.add(item);
            Path localImage = dir.resolve("image-" + i + ".jpg");
            // The local copy is redone when it is missing or older than the panorama. It is
            // deleted first because createLink fails when the target already exists.
            if (!Files.exists(localImage) || Files.getLastModifiedTime(localImage)
                    .compareTo(Files.getLastModifiedTime(image)) < 0) {
                Files.deleteIfExists(localImage);
                try {
                    Files.createLink(localImage, image);
                } catch (IOException ignored) {
                    Files.copy(image, localImage, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            Path thumb = dir.resolve("thumb-" + i + ".jpg");
            if (!Files.exists(thumb) || Files.getLastModifiedTime(thumb)
                    .compareTo(Files.getLastModifiedTime(image)) < 0) {
                // The front face is the preferred thumbnail source, as JPEG and then as TIFF, with
                // the whole panorama as the last resort.
                Path face = root.resolve("六面图").resolve(main).resolve("f.jpg");
                if (!Files.exists(face)) face = root.resolve("六面图").resolve(main).resolve("f.tif");
                BufferedImage source = CubeComposer.readFace(
                    Files.exists(face) ? face : image, 320);
                BufferedImage out = new BufferedImage(160, 160,
                    BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                // This makes a centre square crop. A 320x160 source gives edge 160, x 80 and y 0,
                // and that square is scaled to 160x160.
                int edge = Math.min(source.getWidth(), source.getHeight());
                int x = (source.getWidth() - edge) / 2;
                int y = (source.getHeight() - edge) / 2;
                g.drawImage(source, 0, 0, 160, 160, x, y, x + edge, y + edge, null);
                g.dispose();
                ImageIO.write(out, "jpg", thumb.toFile());
                source.flush();
                out.flush();
            }
            if (!Files.exists(dir.resolve("scene-" + i + ".js")) || Files.getLastModifiedTime(dir.resolve("scene-" + i + ".js")).compareTo(Files.getLastModifiedTime(image)) < 0) {
                // Writing goes to a .part file that is moved into place only after the stream
                // closes, so an interrupted write never leaves a truncated script under the final
                // name.
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(dir.resolve("scene-" + i + ".js.part")), 65536)) {
                    out.write(("window.receivePanorama(" + JSON.toJSONString(item.get("id")) + ",\"data:image/jpeg;base64,").getBytes(StandardCharsets.UTF_8));
                    // Closing the encoder only flushes, leaving the outer stream open.
                    OutputStream encoded = Base64.getEncoder().wrap(new FilterOutputStream(out) {
                        // Passing the whole array through in one call avoids FilterOutputStream's
                        // default of writing one byte at a time.
                        @Override public void write(byte[] b, int off, int len) throws IOException { this.out.write(b, off, len); }
                        @Override public void close() throws IOException { flush(); }
                    });
                    // Closing the encoder emits the final base64 padding before the closing quote
                    // and parenthesis are written.
                    try (encoded) { Files.copy(image, encoded); }
                    out.write("\");".getBytes(StandardCharsets.UTF_8));
                }
                Files.move(dir.resolve("scene-" + i + ".js.part"), dir.resolve("scene-" + i + ".js"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // tour-data.js is rewritten on every call and lists only the scenes that had a panorama.
        Files.write(dir.resolve("tour-data.js"),
                ("window.TOUR=" + JSON.toJSONString(tour) + ";")
                        .getBytes(StandardCharsets.UTF_8));
        // A missing bundled player page aborts with IOException after the scene files have already
        // been written.
        try (InputStream input = OfflineTour.class.getResourceAsStream("/static/offline-player.html")) {
            if (input == null) throw new IOException("离线播放器资源缺失");
            Files.copy(input, dir.resolve("index.html"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(dir.resolve("说明.txt"), ("双击 index.html 离线打开，拖动旋转，滚轮缩放，可切换已下载场景。\r\n" +
                "已解析的场景跳转热点保留位置和目标；未下载的目标不显示。\r\n" +
                "这是本地重建的漫游，不保证复现原站皮肤、动画、音视频或专有插件。\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

}
