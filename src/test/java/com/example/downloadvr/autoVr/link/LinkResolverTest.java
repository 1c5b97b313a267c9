/*
 * Checks link resolution and the cube and sphere image tools. A street-view link is resolved from
 * its URL fragment alone into a five-level plan. A krpano tour on a local TileServer is resolved
 * directly, and again through a page that names its tour.xml only inside a script string. A
 * synthetic panorama is split into cube faces and composed back, and image sizes are read from
 * file content rather than from the extension.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.TileServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkResolverTest {
    @TempDir Path dir;

    @Test
    void baiduStreetGivesFiveStreetLevelsWithoutNetwork() throws Exception {
        // No TileServer is started here, so the scene id has to come from the panoid in the
        // fragment.
        LinkResolver.Plan plan = new LinkResolver(new BoundedHttp()).resolve("https://ditu.baidu.com/#panoid=09000200121905221100187619G&panotype=street&pid=0900");
        LinkResolver.Scene scene = plan.scenes.get(0);
        assertEquals("09000200121905221100187619G", scene.id);
        // Each level doubles both sides of the last and keeps a 2:1 ratio, from 512x256 up to
        // 8192x4096.
        assertEquals("512x256,1024x512,2048x1024,4096x2048,8192x4096", scene.levels.stream().map(g -> g.width + "x" + g.height).collect(Collectors.joining(",")));
        // Index 4 is the fifth level and reports level 5, so level numbers start at 1. That level
        // carries no tile pattern.
        assertNull(scene.levels.get(4).pattern);
        assertEquals(5, scene.levels.get(4).level);
        // A fragment with panotype but no panoid is refused with an IOException rather than giving
        // an empty plan.
        assertThrows(IOException.class, () -> new LinkResolver(new BoundedHttp()).resolve("https://map.baidu.com/#panotype=street"));
    }

    @Test
    void krpanoTourGivesScenesWithCubeLevelsAndHotspots() throws Exception {
        // Try-with-resources closes both the local server and the HTTP client when the test ends.
        try (TileServer server = new TileServer(); BoundedHttp http = new BoundedHttp()) {
            // KrpanoTour.serve registers the tour files on the server and returns the link that
            // gets resolved.
            LinkResolver.Plan plan = new LinkResolver(http).resolve(KrpanoTour.serve(server));
            assertEquals("大厅,卧室", plan.scenes.stream().map(s -> s.name).collect(Collectors.joining(",")));
            LinkResolver.CubeLevel level = plan.scenes.get(0).cubeLevels.get(0);
            assertEquals(512, level.size);
            assertEquals(256, level.tileSize);
            // A 512-pixel face in 256-pixel tiles gives a 2x2 grid. Face f with indices 2 and 1
            // must fill the level's pattern as l1_f_2_1.jpg on the local server.
            assertEquals(server.url("/krpano/work/panos/a/f/l1/2/l1_f_2_1.jpg"), CubeTileDownloader.url(level, "f", 2, 1));
            assertEquals("scene_b", plan.scenes.get(0).hotspots.get(0).target);
        }
    }

    @Test
    void pageNamingItsTourXmlInAScriptStringGivesTheTourScenes() throws Exception {
        try (TileServer server = new TileServer(); BoundedHttp http = new BoundedHttp()) {
            KrpanoTour.serve(server);
            // The page holds the tour URL only as a JavaScript string literal, so the resolver
            // must find it in the script text.
            server.text("/krpano/work/link.html", "<html><script>var tour = '" + server.url("/krpano/work/tour.xml") + "';</script></html>");
            LinkResolver.Plan plan = new LinkResolver(http).resolve(server.url("/krpano/work/link.html"));
            assertEquals("大厅,卧室", plan.scenes.stream().map(s -> s.name).collect(Collectors.joining(",")));
        }
    }

    @Test
    void composeInvertsSphereToCube() throws Exception {
        BufferedImage source = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
        // Red is x/2 (0 to 255), green is y and blue is (x+y)%256, so a pixel sampled from the
        // wrong place changes at least one channel.
        for (int y = 0; y < 256; y++) for (int x = 0; x < 512; x++) source.setRGB(x, y, (x / 2) << 16 | y << 8 | (x + y) % 256);
        // A 512-pixel-wide panorama is split into faces of 128, a quarter of its width.
        ImageTools.toCube(source, dir, 128);
        // clearProperty removes the setting and returns the old value, so compose takes the Java
        // path here. The finally block puts the value back.
        String krpanotools = System.clearProperty("vr.krpanotools");
        try {
            CubeComposer.compose(dir, dir.resolve("java.jpg"), 512, () -> false);
        } finally {
            if (krpanotools != null) System.setProperty("vr.krpanotools", krpanotools);
        }
        BufferedImage result = ImageIO.read(dir.resolve("java.jpg").toFile());
        assertEquals(512, result.getWidth());
        assertEquals(256, result.getHeight());
        long error = 0;
        // Only rows 8 to 247 are compared, skipping 8 rows at each pole. That leaves 240 rows ×
        // 512 columns × 3 channels of samples.
        for (int y = 8; y < 248; y++) for (int x = 0; x < 512; x++) {
            int a = source.getRGB(x, y), b = result.getRGB(x, y);
            for (int shift = 0; shift <= 16; shift += 8) error += Math.abs((a >> shift & 255) - (b >> shift & 255));
        }
        // The mean absolute channel difference over those 368,640 samples must stay below 6 out of
        // 255.
        assertTrue(error / (240.0 * 512 * 3) < 6, "mean error " + error / (240.0 * 512 * 3));
        // The krpanotools stand-in, where configured, gives the same size.
        if (krpanotools != null) {
            CubeComposer.compose(dir, dir.resolve("native.jpg"), 512, () -> false);
            assertArrayEquals(new int[]{512, 256}, CubeComposer.dimensions(dir.resolve("native.jpg")));
        }
    }

    @Test
    void dimensionsReadsContentNotExtension() throws Exception {
        Path tiff = dir.resolve("f.jpg");
        // TIFF bytes are written under a .jpg name.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "TIFF", tiff.toFile());
        assertArrayEquals(new int[]{300, 200}, CubeComposer.dimensions(tiff));
        // The face keeps its own 300-pixel width; the 400 passed in does not rescale it here.
        assertEquals(300, CubeComposer.readFace(tiff, 400).getWidth());
        Files.writeString(dir.resolve("x.jpg"), "not an image");
        // Text saved with an image extension is refused with an IOException rather than given a
        // size.
        assertThrows(IOException.class, () -> CubeComposer.dimensions(dir.resolve("x.jpg")));
    }
}
