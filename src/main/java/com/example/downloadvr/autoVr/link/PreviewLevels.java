/*
 * Finds which detail levels exist for tiled scenes whose levels have no size and whose pattern
 * uses "l1_" naming. The first such scene is probed for levels 1 to 10 in parallel, with
 * plan.source sent as referer. If nothing answers, the probe is retried with a zero-padded
 * directory layout. Every qualifying scene then has its single level replaced by one level per
 * number found, using the layout that worked.
 */
package com.example.downloadvr.autoVr.link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

final class PreviewLevels {
    static void discover(LinkResolver.Plan plan, BoundedHttp http, ExecutorService pool) throws Exception {
        LinkResolver.Scene first = null;
        // A scene qualifies when it has levels, none of them has a size above 0, and its first
        // pattern contains "l1_".
        for (LinkResolver.Scene scene : plan.scenes) if (!scene.cubeLevels.isEmpty()
                && scene.cubeLevels.stream().noneMatch(level -> level.size > 0)
                && scene.cubeLevels.get(0).pattern.contains("l1_")) { first = scene; break; }
        if (first == null) return;
        LinkResolver.CubeLevel level = first.cubeLevels.get(0); String pattern = level.pattern;
        boolean padded = false;
        List<Integer> available = probe(pattern, level.startIndex, plan.source, http, pool);
        // The padded layout is only tried when the pattern ends in this exact flat form.
        if (available.isEmpty() && pattern.contains("/%s/l1_%s_%v_%h.jpg")) {
            pattern = pattern.replace("/%s/l1_%s_%v_%h.jpg", "/%s/l1/%0v/l1_%s_%0v_%0h.jpg");
            padded = true; available = probe(pattern, level.startIndex, plan.source, http, pool);
        }
        if (available.isEmpty()) throw new IOException("首场景未发现可访问级别");
        // These skip conditions mirror the selection above, so the probed scene is rewritten too.
        for (LinkResolver.Scene scene : plan.scenes) {
            if (scene.cubeLevels.isEmpty() || scene.cubeLevels.stream().anyMatch(item -> item.size > 0)
                    || !scene.cubeLevels.get(0).pattern.contains("l1_")) continue;
            String pat = scene.cubeLevels.get(0).pattern;
            // The layout found on the first scene is assumed for every scene.
            if (padded) pat = pat.replace("/%s/l1_%s_%v_%h.jpg", "/%s/l1/%0v/l1_%s_%0v_%0h.jpg");
            List<LinkResolver.CubeLevel> found = new ArrayList<>();
            for (int value : available) {
                LinkResolver.CubeLevel item = new LinkResolver.CubeLevel(); item.level = value;
                // startIndex and tileSize come from the scene's original level. size is not set
                // here.
                item.startIndex = scene.cubeLevels.get(0).startIndex; item.tileSize = scene.cubeLevels.get(0).tileSize;
                item.pattern = at(pat, value); found.add(item);
            }
            scene.cubeLevels = found;
        }
    }
    private static String at(String pattern, int level) {
        // For level 3, ".../l1/%0v/l1_%s_%0v_%0h.jpg" becomes ".../l3/%0v/l3_%s_%0v_%0h.jpg".
        // Every "l1_" and "/l1/" occurrence is replaced.
        return pattern.replace("l1_", "l" + level + "_").replace("/l1/", "/l" + level + "/");
    }
    private static List<Integer> probe(String pattern, int base, String referer, BoundedHttp http,
                                       ExecutorService pool) throws Exception {
        List<Future<Boolean>> futures = new ArrayList<>();
        for (int value = 1; value <= 10; value++) {
            LinkResolver.CubeLevel item = new LinkResolver.CubeLevel(); item.level = value; item.startIndex = base;
            item.pattern = at(pattern, value);
            // Each level is tested by whether one tile URL, built with face "f" and 1, 1, is
            // reachable.
            futures.add(pool.submit(() -> http.accessible(CubeTileDownloader.url(item, "f", 1, 1), referer)));
        }
        List<Integer> found = new ArrayList<>(); Exception failure = null;
        // The futures are awaited in submission order, so index i stands for level i + 1 and the
        // result is ascending.
        for (int i = 0; i < futures.size(); i++) try { if (futures.get(i).get()) found.add(i + 1); }
        catch (ExecutionException ex) { if (failure == null) failure = new IOException(ex.getCause().getMessage(), ex.getCause()); }
        if (failure != null) throw failure;
        return found;
    }
}
