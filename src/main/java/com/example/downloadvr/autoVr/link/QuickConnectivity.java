/*
 * Runs a light reachability check on a plan's first scene and records the findings in a JSON
 * sample attached to the plan. Cube levels are expanded by probing only each level's first tile;
 * row and column bounds are never measured, so level sizes stay unset. One resource is then
 * chosen: a cube tile, a grid tile, or the sphere or front-face image. Its dimensions are read,
 * and a tile is also fully downloaded and decoded.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;

/** Quick connectivity check: probes the first scene's levels and fetches a single resource. */
final class QuickConnectivity {
    static void check(LinkResolver.Plan plan, BoundedHttp http) throws IOException {
        JSONObject sample = new JSONObject();
        // The sample is attached before any check runs, so the fields already filled survive when
        // a later step throws.
        plan.sample = sample;
        sample.put("mode", "connectivity-v1");
        sample.put("scope", "场景统计＋首场景级别探测＋单块资源访问；不验证其余瓦片或合成");
        if (plan.scenes.isEmpty()) throw new IOException("没有可测试的场景");
        LinkResolver.Scene scene = plan.scenes.get(0);
        sample.put("sceneName", scene.name); sample.put("sceneId", scene.id);
        discoverSampleLevels(scene, plan.source, http);
        sample.put("levelScope", "读取原站配置或逐级首块探测（最多10级），不探测行列边界");
        // Counts cube and grid levels together, with a floor of 1 for scenes that have only a
        // sphere or face image.
        sample.put("levelCount", Math.max(1, scene.cubeLevels.size()+scene.levels.size()));
        String url; int[] dimensions; boolean tile=false;
        if (!scene.cubeLevels.isEmpty()) {
            LinkResolver.CubeLevel level = scene.cubeLevels.stream().min(
                    java.util.Comparator.comparingInt(l -> l.size)).get();
            url = CubeTileDownloader.url(level, "f", 1, 1); tile=true;
        } else if (!scene.levels.isEmpty()) {
            LinkResolver.Grid level = scene.levels.stream().min(
                    java.util.Comparator.comparingInt(l -> l.width)).get();
            url = "https://mapsv0.bdimg.com/?qt=pdata&sid="+scene.id+"&pos=0_0&z="+level.level; tile=true;
        } else url = scene.sphere != null ? scene.sphere : scene.faces.get("f");
        if (url == null) throw new IOException("首场景没有可访问的图片资源");
        dimensions = http.imageSize(url, plan.source);
        if (tile) {
            // Dimensions are checked against 4096 before the download, and the body is capped at 4
            // MiB (4<<20). ImageIO returns null for undecodable data, which fails the check.
            int width=dimensions[0]; int height=dimensions[1]; if(width>4096||height>4096)
                throw new IOException("抽样瓦片尺寸超过上限");
            byte[] data=http.bytes(url, plan.source, 4<<20);
            java.awt.image.BufferedImage image=javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            if(image==null) throw new IOException("抽样瓦片无法解码");
            image.flush(); sample.put("downloadedBytes", data.length);
        }
        sample.put("resourceType", tile ? "完整单瓦片" : "原始面图/球面图头（最多64KB）"); sample.put("width", dimensions[0]);
        sample.put("height", dimensions[1]); sample.put("accessible", true);
    }

    /** Probes up to 10 levels by their first tile when no cube level has a known size. */
    private static void discoverSampleLevels(LinkResolver.Scene scene, String referer,
                                             BoundedHttp http) throws IOException {
        // Uses the same skip rule as the quality search, but leaves the scene untouched unless its
        // pattern carries the l1_ marker.
        if (scene.cubeLevels.isEmpty() || scene.cubeLevels.stream().anyMatch(l -> l.size > 0)) return;
        LinkResolver.CubeLevel base = scene.cubeLevels.get(0);
        if (!base.pattern.contains("l1_")) return;
        java.util.List<LinkResolver.CubeLevel> found = new java.util.ArrayList<>();
        for (int z = 1; z <= 10; z++) {
            LinkResolver.CubeLevel test = new LinkResolver.CubeLevel();
            test.level = z; test.startIndex = base.startIndex;
            test.pattern = base.pattern.replace("l1_", "l" + z + "_")
                    .replace("/l1/", "/l" + z + "/");
            int[] one = optionalSize(http, CubeTileDownloader.url(test, "f", 1, 1), referer);
            if (one == null && z == 1 && base.pattern.contains("/%s/l1_%s_%v_%h.jpg")) {
                base.pattern = base.pattern.replace("/%s/l1_%s_%v_%h.jpg",
                        "/%s/l1/%0v/l1_%s_%0v_%0h.jpg");
                test.pattern = base.pattern;
                one = optionalSize(http, CubeTileDownloader.url(test, "f", 1, 1), referer);
            }
            // Only tileSize is recorded, so each found level keeps a size of 0.
            if (one == null) break; test.tileSize = one[0]; found.add(test);
        }
        if (found.isEmpty()) throw new IOException("首场景未发现可访问的级别");
        scene.cubeLevels = found;
    }

    /**
     * Unlike the quality probe there is no cache, so each call issues a request; 404 and 424
     * responses mean the resource is absent.
     */
    private static int[] optionalSize(BoundedHttp http, String url, String referer)
            throws IOException {
        try {
            return http.imageSize(url, referer);
        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null && (message.startsWith("HTTP 404")
                    || message.startsWith("HTTP 424"))) return null;
            throw e;
        }
    }
}
