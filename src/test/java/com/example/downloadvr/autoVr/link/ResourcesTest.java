/*
 * Checks three things: that OfflineTour writes the bundled player beside generated scene data,
 * that PlatformCatalog maps each candidate platform's hosts to an id derived from its first host,
 * and that every seeded case names a platform in that catalog.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesTest {
    @TempDir Path root;

    @Test
    void offlineTourCopiesThePlayerBesideItsData() throws Exception {
        Files.createDirectories(root.resolve("全景图"));
        // The two scenes point their hotspots at each other.
        LinkResolver.Scene hall = scene("scene_a", "大厅", "scene_b"), room = scene("scene_b", "卧室", "scene_a");
        // The numbered file names put 大厅 first and 卧室 second, matching the scene list.
        Files.write(root.resolve("全景图/001-大厅.jpg"), TileServer.jpeg(256, 128, Color.RED));
        Files.write(root.resolve("全景图/002-卧室.jpg"), TileServer.jpeg(256, 128, Color.BLUE));
        OfflineTour.write(root, List.of(hall, room));
        Path tour = root.resolve("离线漫游");
        try (InputStream player = OfflineTour.class.getResourceAsStream("/static/offline-player.html")) {
            // index.html must be byte-for-byte the bundled /static/offline-player.html.
            assertEquals(new String(player.readAllBytes(), StandardCharsets.UTF_8), Files.readString(tour.resolve("index.html")));
        }
        String data = Files.readString(tour.resolve("tour-data.js"));
        // tour-data.js assigns window.TOUR, and that data carries scene names and hotspot targets.
        assertTrue(data.contains("window.TOUR") && data.contains("卧室") && data.contains("\"target\":\"scene_b\""), data);
        // scene-1.js holds the second scene, scene_b, and passes its id and a base64 JPEG data URL
        // to window.receivePanorama.
        assertTrue(Files.readString(tour.resolve("scene-1.js")).startsWith("window.receivePanorama(\"scene_b\",\"data:image/jpeg;base64,"));
        // A thumbnail, thumb-0.jpg, is written for the first scene.
        assertTrue(Files.exists(tour.resolve("thumb-0.jpg")));
    }

    /**
     * Builds a scene with the given id and name and one hotspot at yaw 30 leading to target.
     */
    private static LinkResolver.Scene scene(String id, String name, String target) {
        LinkResolver.Scene scene = new LinkResolver.Scene();
        scene.id = id; scene.name = name;
        LinkResolver.Hotspot spot = new LinkResolver.Hotspot();
        spot.target = target; spot.yaw = 30;
        scene.hotspots.add(spot);
        return scene;
    }

    @Test
    void everyResourceHostIsDetectedAsItsResourceId() {
        // Only platforms flagged candidate are held to the host-derived id rule.
        List<PlatformCatalog.Platform> resources = PlatformCatalog.ALL.stream().filter(p -> p.candidate).collect(Collectors.toList());
        assertFalse(resources.isEmpty());
        for (PlatformCatalog.Platform platform : resources) {
            // The id is "resource-" plus the first host with dots turned into dashes; jt720.cn,
            // for example, gives resource-jt720-cn.
            assertEquals("resource-" + platform.hosts.get(0).replace('.', '-'), platform.id);
            for (String host : platform.hosts) {
                // Every listed host must be detected both bare and with an m. prefix and a query
                // string.
                assertEquals(platform.id, PlatformCatalog.detect("https://" + host + "/work/1").id);
                assertEquals(platform.id, PlatformCatalog.detect("https://m." + host + "/work/1?x=1").id);
            }
        }
        Set<String> ids = PlatformCatalog.ALL.stream().map(p -> p.id).collect(Collectors.toSet());
        // These ids must exist whether or not they are flagged candidate.
        for (String named : List.of("resource-jt720-cn", "resource-kuleiman-com", "resource-vr-douhuiai-com", "resource-cctv-com", "resource-hjdzjng-com"))
            assertTrue(ids.contains(named), named);
    }

    @Test
    void everySeededCaseNamesAKnownPlatform() throws Exception {
        // setProperty returns the previous value. Pointing vr.cases into the temp directory makes
        // read() work on a file there.
        String cases = System.setProperty("vr.cases", root.resolve("cases.json").toString());
        try {
            Set<String> ids = PlatformCatalog.ALL.stream().map(p -> p.id).collect(Collectors.toSet());
            JSONArray seeded = PlatformCases.read();
            assertFalse(seeded.isEmpty());
            for (int i = 0; i < seeded.size(); i++) {
                String platform = seeded.getJSONObject(i).getString("platform");
                assertTrue(ids.contains(platform), platform);
            }
        } finally {
            // Restores the previous value, or removes the property if there was none.
            if (cases == null) System.clearProperty("vr.cases"); else System.setProperty("vr.cases", cases);
        }
    }
}
