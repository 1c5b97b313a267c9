/*
 * Builds each scene's list of selectable download qualities, picks one quality out of a copy of a
 * scene, then moves finished outputs into result folders and removes task temporary folders.
 * describe fills Scene.qualities from cubeLevels and levels. choose resolves a requested id
 * against that list and trims the copy's level lists down to the one picked level, so choose only
 * finds entries that describe has already added. limitMessage serves both to explain when the
 * largest level is over the 16384 limit. finish and clean work only on the file system, after the
 * downloaders have written their files into a task folder.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class SceneProducts {
    static void describe(LinkResolver.Plan plan) {
        for (LinkResolver.Scene scene : plan.scenes) {
            // The list is rebuilt from scratch on each call, so running describe twice does not
            // duplicate entries.
            scene.qualities.clear();
            for (int i = 0; i < scene.cubeLevels.size(); i++) {
                LinkResolver.CubeLevel level = scene.cubeLevels.get(i);
                // A cube quality's width is four times the face size, so a 4096 face gives 16384.
                // Only faces up to 16384 are marked available. A size of 0 gives width 0, stays
                // available, and gets a label saying the size is still to be probed.
                quality(scene, "cube:" + i, "L" + level.level + " · " + (level.size > 0 ? "单面 " + level.size + "×" + level.size : "原站级别，尺寸待探测"), level.size * 4, level.size <= 16_384);
            }
            for (int i = 0; i < scene.levels.size(); i++) {
                LinkResolver.Grid level = scene.levels.get(i);
                // Street levels use the grid width directly and are available up to 16384 wide.
                quality(scene, "street:" + i, "L" + level.level + " · " + level.width + "×" + level.height, level.width, level.width <= 16_384);
            }
            // Scenes with neither kind of level still get one available "original" entry, so
            // choose has something to select.
            if (scene.qualities.isEmpty()) {
                quality(scene, "original", "原始资源（网站未提供多级清晰度）", 0, true);
            }
            // Sorting is ascending by width, so the widest entry ends up last.
            scene.qualities.sort(Comparator.comparingInt(q -> q.width));
            // The notice is set only when at least one level is over the limit.
            if (scene.qualities.stream().anyMatch(q -> !q.available)) {
                scene.qualityNotice = limitMessage(scene);
            }
        }
    }

    static String limitMessage(LinkResolver.Scene scene) {
        // Heights are shown as width / 2. For example, widths 32768 (available) and 131072 (not)
        // give original 131072×65536 and maximum downloadable 32768×16384. With nothing available,
        // the message says no level can be downloaded.
        LinkResolver.Quality best = scene.qualities.stream().filter(q -> q.available).max(Comparator.comparingInt(q -> q.width)).orElse(null);
        int original = scene.qualities.stream().mapToInt(q -> q.width).max().orElse(0);
        return "原图尺寸：" + original + "×" + original / 2 + "；" + (best == null ? "暂无可下载级别。" : "最大可下载：" + best.width + "×" + best.width / 2 + "；原图超过处理上限，下载时使用该尺寸，JPEG 100 / 4:4:4。");
    }

    static void quality(LinkResolver.Scene scene, String id, String label, int width, boolean available) {
        LinkResolver.Quality q = new LinkResolver.Quality();
        q.id = id;
        q.width = width;
        q.available = available;
        // Unavailable entries get a suffix marking them as over the local processing limit.
        q.label = label + (available ? "" : " · 超出本机安全处理上限");
        scene.qualities.add(q);
    }

    static LinkResolver.Scene choose(LinkResolver.Scene source, String id) {
        // A JSON round trip gives a deep copy, so trimming the level lists below leaves source
        // untouched.
        LinkResolver.Scene scene = JSON.parseObject(JSON.toJSONString(source), LinkResolver.Scene.class);
        scene.qualityNotice = null;
        if (scene.qualityError != null) throw new IllegalArgumentException(scene.name + "：" + scene.qualityError);
        // The four keywords map to a concrete id only when the scene has levels, and they are
        // matched against a width-sorted copy of the qualities.
        if (Arrays.asList("original", "hd", "preview", "maximum").contains(id) && (!scene.cubeLevels.isEmpty() || !scene.levels.isEmpty())) {
            List<LinkResolver.Quality> ranked = new ArrayList<>(scene.qualities);
            ranked.sort(Comparator.comparingInt(item -> item.width));
            if (id.equals("maximum")) {
                ranked.removeIf(item -> !item.available);
                if (ranked.isEmpty()) throw new IllegalArgumentException("没有可下载的清晰度");
                id = ranked.get(ranked.size() - 1).id;
            } else if (id.equals("preview")) {
                id = ranked.get(0).id;
            } else if (id.equals("hd")) {
                // "hd" takes the third widest entry, or the narrowest when there are fewer than
                // three. Neither "hd" nor "preview" skips unavailable entries, so an unavailable
                // pick makes the lookup below throw.
                id = ranked.get(Math.max(0, ranked.size() - 3)).id;
            } else {
                // For "original", the widest entry wins if it is available. Otherwise the widest
                // available entry wins and a notice about the limit is set. If nothing is
                // available, an exception carrying that notice is thrown.
                LinkResolver.Quality highest = ranked.get(ranked.size() - 1);
                if (!highest.available) {
                    ranked.removeIf(item -> !item.available);
                    if (ranked.isEmpty()) throw new IllegalArgumentException(limitMessage(source));
                    scene.qualityNotice = limitMessage(source);
                } else scene.qualityNotice = null;
                id = ranked.get(ranked.size() - 1).id;
            }
        }
        // Level-less scenes only hold the "original" entry, so any keyword collapses to it.
        if (scene.cubeLevels.isEmpty() && scene.levels.isEmpty() && Arrays.asList("original", "hd", "preview", "maximum").contains(id)) id = "original";
        if (id == null) {
            // When no id is given, the last available entry in list order wins.
            for (LinkResolver.Quality q : scene.qualities) if (q.available) id = q.id;
        }
        String selected = id;
        // Unknown ids and unavailable entries both fail with the limit message.
        LinkResolver.Quality found = scene.qualities.stream().filter(q -> q.id.equals(selected) && q.available).findFirst().orElseThrow(() -> new IllegalArgumentException(limitMessage(source)));
        if (found.id.startsWith("cube:")) {
            // The index after "cube:" selects the level, and the copy keeps only that one level,
            // so downloaders see a single choice.
            LinkResolver.CubeLevel level = scene.cubeLevels.get(Integer.parseInt(found.id.substring(5)));
            scene.cubeLevels = new ArrayList<>(Collections.singletonList(level));
        }
        if (found.id.startsWith("street:")) {
            LinkResolver.Grid level = scene.levels.get(Integer.parseInt(found.id.substring(7)));
            scene.levels = new ArrayList<>(Collections.singletonList(level));
        }
        return scene;
    }

    static void finish(Path root, Path folder, String name) throws IOException {
        // The panorama becomes root/全景图/name.jpg, replacing any earlier file of that name.
        Path pano = folder.resolve("panorama.jpg");
        if (Files.exists(pano)) {
            Files.createDirectories(root.resolve("全景图"));
            Files.move(pano, root.resolve("全景图").resolve(name + ".jpg"), StandardCopyOption.REPLACE_EXISTING);
        }
        // f.jpg marks a cube result. Every name in FACES must then exist in folder, or opening it
        // throws.
        boolean cube = Files.exists(folder.resolve("f.jpg"));
        if (cube) {
            Path faces = Files.createDirectories(root.resolve("六面图").resolve(name));
            for (String face : LinkResolver.FACES) {
                Path input = folder.resolve(face + ".jpg");
                String ext = ".jpg";
                // TIFF files start with "II" or "MM"
                try (InputStream in = Files.newInputStream(input)) { int first = in.read(); if (first == 'I' || first == 'M') ext = ".tif"; }
                Files.move(input, faces.resolve(face + ext), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void clean(Path root, Path target) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        // Both paths are made absolute and normalised first, so ".." cannot step out of root.
        // Anything outside root, root itself, or a symbolic link is refused.
        if (!normalizedTarget.startsWith(normalizedRoot) || normalizedTarget.equals(normalizedRoot) || Files.isSymbolicLink(normalizedTarget)) throw new IOException("拒绝清理非任务临时目录");
        if (!Files.exists(normalizedTarget)) return;
        try (Stream<Path> stream = Files.walk(normalizedTarget)) {
            // Reverse order puts each child before its parent directory, so directories are
            // already empty when deleted. Files.walk does not follow links by default.
            Path[] paths = stream.sorted(Comparator.reverseOrder()).toArray(Path[]::new);
            for (Path path : paths) Files.deleteIfExists(path);
        }
    }
}
