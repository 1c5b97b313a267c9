/*
 * Walks every hotspot in every scene and downloads each target that is an http or https URL. Each
 * file is stored in a per-type subfolder of 资源 named after the hotspot's title. A saved hotspot is
 * rewritten to point at its local copy, with a content type mapped from its folder. Afterwards,
 * hotspots.json records the saved and failed counts with one manifest entry per file, and a text
 * note goes beside it. A failure on a single resource only increments the failed count.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Saves downloadable hotspot resources (at most 120) into the 资源 folder and writes a manifest. */
final class ResourceDownloader {
    static void download(Path output, LinkResolver.Plan plan, BoundedHttp http,
                         LinkDownloadService.Job job) {
        JSONArray manifest = new JSONArray(); int saved=0, failed=0;
        for (LinkResolver.Scene scene : plan.scenes) {
            for (LinkResolver.Hotspot hotspot : scene.hotspots) {
                // Stops at 120 saved files. The break leaves only the inner loop, so each later
                // scene enters its loop and breaks at once.
                if (saved >= 120) break;
                String value = hotspot.target == null ? "" : hotspot.target.trim();
                // The scheme is compared case-insensitively on the trimmed target. Non-URL targets
                // are skipped without counting as failures.
                if (!(value.regionMatches(true, 0, "http://", 0, 7)
                        || value.regionMatches(true, 0, "https://", 0, 8))) continue;
                String type = type(value, hotspot.title);
                if ("jump".equals(type)) continue;
                try {
                    // Bodies are capped at 64 MiB (64<<20), and the plan's source is sent as the
                    // referer.
                    byte[] data = http.bytes(value, plan.source, 64 << 20);
                    String extension = extension(value, type);
                    String name = LinkDownloadService.safe(hotspot.title == null
                            || hotspot.title.trim().isEmpty() ? "资源-" + (saved+1) : hotspot.title);
                    if (!name.toLowerCase(Locale.ROOT).endsWith(extension)) name += extension;
                    Path folder = Files.createDirectories(output.resolve("资源").resolve(type));
                    Path target = folder.resolve(name);
                    // Name collisions get a numeric suffix starting at 2. Example: if a.jpg
                    // exists, the file becomes a-2.jpg, then a-3.jpg.
                    for (int i = 2; Files.exists(target); i++) {
                        String stem = name.substring(0, name.length()-extension.length());
                        target = folder.resolve(stem + "-" + i + extension);
                    }
                    Files.write(target, data);
                    // The link is relative to a folder one level below the output root.
                    hotspot.contentUrl = "../资源/" + type + "/" + target.getFileName();
                    hotspot.contentType = "图片".equals(type) ? "image"
                            : "视频".equals(type) ? "video" : "音频".equals(type) ? "audio" : "text";
                    hotspot.type = "image".equals(hotspot.contentType) ? "image" : "content";
                    hotspot.contentText = hotspot.title;
                    JSONObject item = new JSONObject();
                    item.put("sceneId", scene.id); item.put("sceneName", scene.name);
                    item.put("title", hotspot.title); item.put("type", type); item.put("target", value);
                    item.put("file", output.relativize(target).toString().replace('\\', '/'));
                    manifest.add(item); saved++;
                    if (saved % 10 == 0) job.log("已保存热点资源 " + saved + " 个");
                } catch (Exception e) { failed++; }
            }
        }
        // The manifest and the note are written even when nothing was saved.
        try {
            Path folder = Files.createDirectories(output.resolve("资源"));
            java.util.Map<String,Object> sidecar=new java.util.LinkedHashMap<>();
            sidecar.put("saved",saved); sidecar.put("failed",failed); sidecar.put("items",manifest);
            Files.write(folder.resolve("hotspots.json"), JSON.toJSONString(sidecar)
                    .getBytes(StandardCharsets.UTF_8));
            Files.write(folder.resolve("说明.txt"), ("本目录由 VRDownload 根据解析结果尽力保存热点素材。\r\n"
                    + "部分素材需要登录、签名或只能通过浏览器播放，未保存的数量：" + failed + "。\r\n"
                    + "素材清单见 hotspots.json。\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { job.log("资源清单写入失败：" + e.getMessage()); }
        if (saved > 0) job.log("热点资源保存完成：" + saved + " 个");
    }

    private static String type(String url, String title) {
        String text = (url + " " + (title == null ? "" : title)).toLowerCase(Locale.ROOT);
        if (text.matches(".*\\.(jpg|jpeg|png|webp|gif|avif)(\\?.*)?(\\s.*)?$"))
            return "图片";
        if (text.matches(".*\\.(mp4|webm|mov|m3u8)(\\?.*)?(\\s.*)?$"))
            return "视频";
        if (text.matches(".*\\.(mp3|wav|m4a|aac|ogg)(\\?.*)?(\\s.*)?$"))
            return "音频";
        if (text.contains("文字") || text.contains("介绍")) return "文字";
        return "其他";
    }

    private static String extension(String url, String type) {
        String clean = url.toLowerCase(Locale.ROOT);
        int question = clean.indexOf('?');
        if (question >= 0) clean = clean.substring(0, question);
        int dot = clean.lastIndexOf('.');
        if (dot >= 0 && clean.length() - dot <= 6) {
            String value = clean.substring(dot);
            if (value.matches("\\.[a-z0-9]{2,5}")) return value;
        }
        if ("图片".equals(type)) return ".jpg";
        if ("视频".equals(type)) return ".mp4";
        if ("音频".equals(type)) return ".mp3";
        return ".bin";
    }
}
