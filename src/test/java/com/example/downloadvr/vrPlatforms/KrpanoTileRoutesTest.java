package com.example.downloadvr.vrPlatforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** POST /download: the krpano tile routes, each through the running program against tiles served on 127.0.0.1. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KrpanoTileRoutesTest {
    static final int TILE = 16;
    static final String FACES = "fblrud";
    static final String VIEW = "场景1";
    static final Map<Integer, byte[]> TILES = new ConcurrentHashMap<>();
    static TileServer server;

    @Autowired TestRestTemplate rest;
    @TempDir Path dir;

    /**
     * A route: the url handed to POST /download and the tile tree served, whose template names a tile by {f} face,
     * {i} row, {j} column and, for a tree with a lower level 1 of one tile beneath its top level 2, {L}; rows x cols
     * tiles at the top level, numbers padded to two digits or not. A tree without {f} is one flat picture.
     */
    record Row(String route, String url, String tree, boolean padded, int rows, int cols) {
        Row(String route, String tree, boolean padded, int tiles) { this(route, tree, tree, padded, tiles, tiles); }
        String fill(String template, int level, char face, int i, int j) {
            String format = padded ? "%02d" : "%d";
            return template.replace("{L}", "" + level).replace("{f}", "" + face)
                    .replace("{i}", String.format(format, i)).replace("{j}", String.format(format, j));
        }
        boolean cube() { return tree.contains("{f}"); }
        @Override public String toString() { return route; }
    }

    static Stream<Row> rows() {
        String krpano = "/pano/s1/{f}/l2/{i}/l2_{f}_{i}_{j}.jpg", flat = "/vrimg.justeasy.cn/pano/s3/flat.tiles/l{L}/{i}/l{L}_{i}_{j}.jpg";
        return Stream.of(
                new Row("720yun", "/ssl-panoimg1.720static.com/resource/prod/ab12/s1/imgs/{f}/l2/{i}/l2_{f}_{i}_{j}.jpg", false, 10),
                new Row("720think", "/vr.720think.com" + krpano, true, 10),
                new Row("kuleiman", "/img.kuleiman.com/pano/s1/{f}/k2/{i}/k2_{f}_{i}_{j}.jpg", false, 10),
                new Row("ivrpano", "/img.ivrpano.com" + krpano, true, 10),
                new Row("justeasy tiles", "/vrimg.justeasy.cn/pano/s1.tiles/{f}/l2_{f}_{i}_{j}.jpg", false, 10),
                new Row("justeasy thumb", "/vrpic.justeasy.cn/thumb/pano/s2.tiles/preview.jpg", "/vrpic.justeasy.cn/pano/s2.tiles/{f}/l1_{f}_{i}_{j}.jpg", false, 3, 3),
                new Row("justeasy flat.tiles", flat, flat, false, 5, 10),
                new Row("3d66", "/img.3d66.com/pano/s1/list/l{L}_{f}_{i}_{j}.jpg", false, 10),
                new Row("autoimg", "/pano.autoimg.cn" + krpano, false, 10),
                new Row("bitautoimg", "/img1.bitautoimg.com/pano/s1/{f}/l2/{i}/w0_yichecar_l2_{f}_{i}_{j}.jpg", true, 10),
                new Row("om", "/vr.om.cn" + krpano, false, 10),
                new Row("dunhuang", "/vr.dunhuang.com" + krpano, false, 10),
                new Row("0123vr", "/vr.0123vr.com" + krpano, true, 10),
                new Row("zan1000", "/www.zan1000.com" + krpano, false, 10),
                new Row("mil", "/vr.81.mil.cn" + krpano, true, 10),
                new Row("tile regex fallback", krpano, false, 10));
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TileServer();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Tile (i, j) of a face has its own colour, so a merged face shows whether each tile landed in its place. */
    static Color color(int face, int i, int j) {
        return new Color(25 * i, 25 * j, 40 * face);
    }

    /** Serves the row's tree: its top level in full and, where the tree has {L}, one tile of level 1; all else 404. */
    static void serve(Row row) {
        for (char face : (row.cube() ? FACES : "f").toCharArray()) {
            int f = FACES.indexOf(face);
            for (int i = 1; i <= row.rows(); i++) {
                for (int j = 1; j <= row.cols(); j++) {
                    int ii = i, jj = j;
                    server.files.put(row.fill(row.tree(), 2, face, i, j), TILES.computeIfAbsent(f * 10000 + i * 100 + j, key -> TileServer.jpeg(TILE, TILE, color(f, ii, jj))));
                }
            }
            if (row.tree().contains("{L}")) server.files.put(row.fill(row.tree(), 1, face, 1, 1), TILES.get(f * 10000 + 101));
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void downloadsMergesAndStitches(Row row) throws Exception {
        serve(row);
        Map<String, String> request = Map.of("url", server.url(row.fill(row.url(), 1, 'f', 1, 1)), "projectName", "项目", "viewName", VIEW, "downloadPath", dir.toString());

        assertEquals(VIEW + "_下载成功", rest.postForObject("/download", request, String.class));

        Path result = await(row.cube());
        if (!row.cube()) {
            assertTiles(ImageIO.read(result.toFile()), 0, row);
            return;
        }
        Map<Character, BufferedImage> faces = new TreeMap<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(p -> p.getFileName().toString().matches(".*_[fblrud]\\.png")).toList()) {
                String name = file.getFileName().toString();
                faces.put(name.charAt(name.length() - 5), ImageIO.read(file.toFile()));
            }
        }
        assertEquals(6, faces.size(), "merged faces " + faces.keySet());
        faces.forEach((face, image) -> assertTiles(image, FACES.indexOf(face), row));
        BufferedImage sphere = ImageIO.read(result.toFile());
        assertEquals(2 * sphere.getHeight(), sphere.getWidth());
        assertEquals(4 * row.cols() * TILE, sphere.getWidth());
    }

    /** Each tile of the merged picture sits where its row and column put it. */
    static void assertTiles(BufferedImage image, int face, Row row) {
        assertEquals(row.cols() * TILE, image.getWidth());
        assertEquals(row.rows() * TILE, image.getHeight());
        for (int i = 1; i <= row.rows(); i++) {
            for (int j = 1; j <= row.cols(); j++) {
                Color expected = color(face, i, j), actual = new Color(image.getRGB((j - 1) * TILE + 3 * TILE / 4, (i - 1) * TILE + 3 * TILE / 4));
                int off = Math.max(Math.abs(expected.getRed() - actual.getRed()), Math.max(Math.abs(expected.getGreen() - actual.getGreen()), Math.abs(expected.getBlue() - actual.getBlue())));
                assertTrue(off < 12, "face " + FACES.charAt(face) + " tile " + i + "_" + j + ": " + actual);
            }
        }
    }

    /** The sphere in 2_1全景图, or the flat picture elsewhere, once readable: a merge queued after the answer may still run. */
    Path await(boolean sphere) throws Exception {
        for (int tries = 0; tries < 600; tries++) {
            try (Stream<Path> files = Files.walk(dir)) {
                Path found = files.filter(p -> p.getFileName().toString().equals(VIEW + ".jpg"))
                        .filter(p -> p.getParent().getFileName().toString().equals("2_1全景图") == sphere).findFirst().orElse(null);
                if (found != null && ImageIO.read(found.toFile()) != null) return found;
            } catch (Exception stillWriting) {
                // read again
            }
            Thread.sleep(100);
        }
        throw new AssertionError(VIEW + ".jpg never written under " + dir);
    }
}
