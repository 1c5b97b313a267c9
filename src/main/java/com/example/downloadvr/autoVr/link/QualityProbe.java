/*
 * Measures cube-panorama quality levels by reading the pixel size of front-face tiles over HTTP,
 * then replaces the scene's level list with levels that carry a tile size and a face size. The
 * full search can walk up to ten levels; the selected-level paths size only the first listed
 * level. The executor variant first tries a cheap 2x2-grid shortcut and falls back to the full
 * search. Every probe goes through a URL cache that stores a 404 or 424 response as null, meaning
 * the tile is absent. Each search returns unchanged when the list is empty or any level already
 * has a size.
 */
package com.example.downloadvr.autoVr.link;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/** Probes cube face tiles to find the available quality levels and their face sizes. */
final class QualityProbe {
    /**
     * Also probes higher levels when the pattern contains l1_, so cubeLevels may end up holding
     * several measured levels.
     */
    static void discover(LinkResolver.Scene s, String referer, BoundedHttp http)
            throws IOException {
        discover(s, referer, http, true);
    }

    /**
     * Passing false limits the search to one pass that keeps the first level's own pattern and
     * level number.
     */
    static void measureSelected(LinkResolver.Scene scene, String referer, BoundedHttp http)
            throws IOException {
        discover(scene, referer, http, false);
    }

    /** For a single unsized level, checks whether the front face is a 2x2 tile grid before full discovery. */
    static void measureSelected(LinkResolver.Scene scene, String referer, BoundedHttp http,
                                ExecutorService downloadPool) throws IOException {
        // The shortcut applies only to exactly one level that has no size yet; every other case
        // takes the ordinary path, which itself returns early if a size is known.
        if (scene.cubeLevels.size() != 1 || scene.cubeLevels.get(0).size > 0) {
            measureSelected(scene, referer, http);
            return;
        }
        LinkResolver.CubeLevel level = scene.cubeLevels.get(0);
        // The map is synchronized because the three probes below run concurrently and share it.
        // The fallback search reuses the same map, so tiles already fetched here are not requested
        // again.
        java.util.Map<String, int[]> cache = java.util.Collections
                .synchronizedMap(new java.util.HashMap<>());
        int[] single = probe(http, CubeTileDownloader.url(level, "f", 1, 1), referer, cache);
        // These are the same bounds the full search enforces: a square tile between 64 and 4096
        // pixels. Here a mismatch falls back to the full search instead of throwing.
        if (single == null || single[0] != single[1] || single[0] < 64 || single[0] > 4096) {
            discover(scene, referer, http, false, cache);
            return;
        }
        java.util.List<java.util.concurrent.Future<int[]>> pending = new java.util.ArrayList<>();
        // The shortcut assumes a 2x2 face: tile (1,2) must exist as the right edge, tile (1,3)
        // must be absent, and tile (2,2) must be the bottom-right corner.
        for (int[] rc : new int[][]{{1, 2}, {1, 3}, {2, 2}}) {
            int row = rc[0];
            int col = rc[1];
            pending.add(downloadPool.submit(() -> probe(
                    http, CubeTileDownloader.url(level, "f", row, col), referer, cache)));
        }
        int[][] sizes = new int[3][];
        IOException failure = null;
        // Waits on all three futures in order and keeps the last execution failure, throwing it
        // only after the loop. An interrupt restores the thread's flag and aborts at once.
        for (int i = 0; i < sizes.length; i++) {
            try {
                sizes[i] = pending.get(i).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("探测已取消");
            } catch (java.util.concurrent.ExecutionException e) {
                failure = new IOException(
                        e.getCause().getMessage(), e.getCause());
            }
        }
        if (failure != null) {
            throw failure;
        }
        // The edge tile must be 1 to tileSize wide and exactly as tall as the first tile, and the
        // corner must be a square of the edge width. Example: tile 512, edge 300x512, corner
        // 300x300 gives a face size of 512+300=812.
        if (sizes[0] == null || sizes[1] != null || sizes[2] == null
                || sizes[0][0] <= 0 || sizes[0][0] > single[0]
                || sizes[0][1] != single[1]
                || sizes[2][0] != sizes[0][0] || sizes[2][1] != sizes[0][0]) {
            discover(scene, referer, http, false, cache);
            return;
        }
        // A fresh level object is built, so the original level in the list is not mutated.
        LinkResolver.CubeLevel selected = new LinkResolver.CubeLevel();
        selected.pattern = level.pattern;
        selected.level = level.level;
        selected.startIndex = level.startIndex;
        selected.tileSize = single[0];
        selected.size = single[0] + sizes[0][0];
        scene.cubeLevels = new java.util.ArrayList<>(
                java.util.Collections.singletonList(selected));
    }

    private static void discover(LinkResolver.Scene s, String referer, BoundedHttp http,
                                 boolean discoverHigherLevels) throws IOException {
        discover(s, referer, http, discoverHigherLevels,
                new java.util.HashMap<>());
    }

    private static void discover(LinkResolver.Scene s, String referer, BoundedHttp http,
                                 boolean discoverHigherLevels,
                                 java.util.Map<String, int[]> cache)
            throws IOException {
        if (s.cubeLevels.isEmpty()
                || s.cubeLevels.stream().anyMatch(l -> l.size > 0)) {
            return;
        }
        LinkResolver.CubeLevel base = s.cubeLevels.get(0);
        java.util.List<LinkResolver.CubeLevel> found =
                new java.util.ArrayList<>();
        // The multi-level search runs only when the level marker l1_ can be substituted. It stops
        // at the first level whose tile (1,1) is absent.
        boolean multi = discoverHigherLevels && base.pattern.contains("l1_");
        for (int z = 1; z <= (multi ? 10 : 1); z++) {
            LinkResolver.CubeLevel test = new LinkResolver.CubeLevel();
            test.level = multi ? z : base.level; test.startIndex = base.startIndex;
            test.pattern = multi ? base.pattern.replace("l1_", "l" + z + "_")
                    .replace("/l1/", "/l" + z + "/") : base.pattern;
            int[] one = probe(http, CubeTileDownloader.url(test, "f", 1, 1), referer, cache);
            // If level 1's first tile is missing under the flat layout, the search retries once
            // with a nested layout that uses padded row and column placeholders. base.pattern is
            // rewritten permanently, so later levels are derived from the nested form.
            if (one == null && z == 1
                    && base.pattern.contains("/%s/l1_%s_%v_%h.jpg")) {
                base.pattern = base.pattern.replace("/%s/l1_%s_%v_%h.jpg",
                        "/%s/l1/%0v/l1_%s_%0v_%0h.jpg");
                test.pattern = base.pattern;
                one = probe(http, CubeTileDownloader.url(test, "f", 1, 1),
                        referer, cache);
            }
            if (one == null) break;
            if (one[0] != one[1] || one[0] < 64 || one[0] > 4096) {
                throw new IOException("瓦片边界异常，无法判定清晰度");
            }
            test.tileSize = one[0];
            // The column cap allows enough columns to reach 16384 px, but never more than 32.
            // Example: tile 512 gives ceil(16384/512)=32; tile 256 gives 64, which is capped to
            // 32.
            int limit = Math.min(32, (16384 + test.tileSize - 1) / test.tileSize);
            // Doubling search for the last column, then narrowed by bisection.
            int ok = 1, bad = 2;
            // Probes columns 2, 4, 8 and so on; ok stays the last column found present, and bad
            // becomes the first column absent or past the limit.
            while (bad <= limit
                    && probe(http, CubeTileDownloader.url(test, "f", 1, bad), referer, cache) != null) {
                ok = bad; bad *= 2;
            }
            bad = Math.min(bad, limit + 1);
            // A tile that still exists at limit+1 means the face is wider than the cap, so the
            // method fails rather than reporting a smaller size.
            if (bad == limit + 1 && probe(http,
                    CubeTileDownloader.url(test, "f", 1, bad), referer, cache) != null) {
                throw new IOException("源图尺寸超过当前安全范围，未自动降级");
            }
            // Bisection keeps ok present and bad absent until they are adjacent. Example: columns
            // 1 to 5 exist, so doubling gives ok=4 and bad=8; 6 is absent, so bad=6; 5 is present,
            // so ok=5.
            while (bad - ok > 1) {
                int mid = (ok + bad) / 2;
                if (probe(http, CubeTileDownloader.url(test, "f", 1, mid),
                        referer, cache) != null) ok = mid; else bad = mid;
            }
            int[] edge = probe(http, CubeTileDownloader.url(test, "f", 1, ok),
                    referer, cache);
            if (edge == null || edge[0] < 1 || edge[0] > test.tileSize
                    || edge[1] != test.tileSize) {
                throw new IOException("右侧边缘瓦片尺寸异常");
            }
            // Full tiles plus the partial edge tile. Example: ok=5, tile 512, edge width 300 gives
            // 4*512+300=2348.
            test.size = (ok - 1) * test.tileSize + edge[0];
            if (test.size > 16384) {
                throw new IOException("源图尺寸超过当前安全面尺寸16384，未自动降级");
            }
            // Probing at row ok assumes a square face with as many rows as columns, so the corner
            // tile must be a square of the edge width.
            int[] corner = probe(http, CubeTileDownloader.url(test, "f", ok, ok),
                    referer, cache);
            if (corner == null || corner[0] != edge[0] || corner[1] != edge[0]) {
                throw new IOException("前面图行列边界不一致，禁止猜测合成");
            }
            found.add(test);
        }
        if (found.isEmpty()) throw new IOException("未发现安全范围内的完整清晰度级别");
        s.cubeLevels = found;
    }

    private static int[] probe(BoundedHttp http, String url, String referer,
                               java.util.Map<String, int[]> cache)
            throws IOException {
        // containsKey is needed because a cached null means the tile is absent; get alone could
        // not tell that apart from a URL never probed.
        if (cache.containsKey(url)) return cache.get(url);
        try {
            int[] size = http.imageSize(url, referer);
            cache.put(url, size);
            return size;
        } catch (IOException e) {
            // Only messages starting with HTTP 404 or HTTP 424 count as absence. Any other failure
            // propagates and aborts the whole search.
            if (e.getMessage() != null && (e.getMessage().startsWith("HTTP 404")
                    || e.getMessage().startsWith("HTTP 424"))) {
                cache.put(url, null);
                return null;
            }
            throw e;
        }
    }
}
