/*
 * Registers a small two-scene tour on a TileServer and returns the URL of its page, for tests that
 * resolve, preview and download it. The page and tour.xml are fixed text. Thumbnails and face
 * tiles are produced on request by a generator that matches the requested path.
 */
package com.example.downloadvr.autoVr.link;

import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.util.Map;

/** A two-scene krpano work as its site would serve it: page → tour.xml → 2×2 tiles of 256 px per face, thumbnails. */
final class KrpanoTour {
    /**
     * Each face letter gets its own colour, so tests can tell from the pixels which face a region
     * of a result came from.
     */
    static final Map<String, Color> COLORS = Map.of("r", Color.RED, "l", Color.GREEN, "u", Color.BLUE, "d", Color.YELLOW, "f", Color.CYAN, "b", Color.MAGENTA);

    static String serve(TileServer server) {
        server.text("/krpano/work/index.html", "<html><head><title>测试漫游</title></head><body><div id=\"pano\"></div>"
                + "<script>embedpano({xml:\"tour.xml\", target:\"pano\"});</script></body></html>");
        server.text("/krpano/work/tour.xml", "<krpano>" + scene("a", "大厅", "b") + scene("b", "卧室", "a") + "</krpano>");
        server.generator = path -> {
            if (path.matches("/krpano/work/panos/[ab]/thumb\\.jpg")) return TileServer.jpeg(240, 120, Color.GRAY);
            // Group 1 is the face letter. Both tile indexes are 1 or 2, which with 256 px tiles
            // gives the 512 px faces the level declares.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/krpano/work/panos/[ab]/([rludfb])/l1/[12]/l1_[rludfb]_[12]_[12]\\.jpg").matcher(path);
            // Any other path yields null, so only the declared tiles and thumbnails are generated.
            return m.matches() ? TileServer.jpeg(256, 256, COLORS.get(m.group(1))) : null;
        };
        return server.url("/krpano/work/index.html");
    }

    private static String scene(String id, String title, String other) {
        // The %s, %v and %h placeholders take the face letter and the tile indexes, giving paths
        // that the generator's pattern matches. Each scene's hotspot links to the other scene.
        return "<scene name=\"scene_" + id + "\" title=\"" + title + "\" thumburl=\"panos/" + id + "/thumb.jpg\"><view hlookat=\"10\" vlookat=\"-5\"/>"
                + "<image tilesize=\"256\"><cube url=\"panos/" + id + "/%s/l1/%v/l1_%s_%v_%h.jpg\"/>"
                + "<level tiledimagewidth=\"512\" tiledimageheight=\"512\"><cube url=\"panos/" + id + "/%s/l1/%v/l1_%s_%v_%h.jpg\"/></level></image>"
                + "<hotspot name=\"spot\" linkedscene=\"scene_" + other + "\" ath=\"30\" atv=\"-10\" title=\"去" + other + "\"/></scene>";
    }
}
