/*
 * Runs the whole program and posts to /download, with a shared TileServer whose generator is built
 * by download() from a regex with named groups f, r and c. Every tile is painted with a colour
 * fixed by its face, row and column, so the merged faces can be checked tile by tile for position
 * and size. The 2:1 sphere is checked for its exact dimensions. Two other tests withhold tiles:
 * one withholds tile 1_2 of every face, which must still succeed with the others in place, and one
 * withholds the whole u face, which must fail.
 */
package com.example.downloadvr.vrPlatforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** POST /download: each route downloads its tiles from a TileServer, merges six faces and stitches a 2:1 sphere. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TileMergeRoutesTest {
    /**
     * The order gives each face's index for colour(): f is 0 and d is 5.
     */
    private static final String FACES = "fblrud";
    static TileServer server;
    @Autowired TestRestTemplate rest;

    @BeforeAll static void start() throws Exception { server = new TileServer(); }

    @AfterAll static void stop() { server.close(); }

    /** A krpano tile tree under base, 2×2 tiles of 256 a face at level 2; the url is its first front tile. */
    static Arguments krpano(String route, String base) {
        // \k<f> makes the folder letter and the file letter the same face. [1-9]\d* refuses 0 and
        // leading zeros, so only rows and columns from 1 answer.
        return arguments(route, base + "f/l2/1/l2_f_1_1.jpg", Pattern.quote(base) + "(?<f>[fblrud])/l2/(?<r>[1-9]\\d*)/l2_\\k<f>_\\k<r>_(?<c>[1-9]\\d*)\\.jpg", 2, 256);
    }

    static Stream<Arguments> routes() {
        String upvr = "/img.upvr.net/t/s1/", letters = "/img.zuodaoyun.com/t/s2/";
        return Stream.of(
                krpano("QjcsService", "/pano.vrqjcs.com/t/s1/"),
                krpano("QjxcService", "/img.720vrar.com/t/s1/"),
                krpano("QjzxService", "/img.720real.com/t/s1/"),
                krpano("QwhouseService", "/s3.amazonaws.com/t/s1/"),
                krpano("JinFuYunService", "/img.jinfuyun.cn/t/s1/"),
                krpano("ZzjtService", "/img.jt720.cn/t/s1/"),
                krpano("ZxtService", "/img.zx123.cn/t/s1/"),
                krpano("BaiduVrService", "/vr.bcebos.com/t/s1/"),
                krpano("XuanyunService", "/img.shinewonder.com/t/s1/"),
                krpano("CuntuyunService", "/img.cuntuyun.com/t/s1/"),
                arguments("UPVRService", upvr + "f/n2/1/f_1_1.jpg", Pattern.quote(upvr) + "(?<f>[fblrud])/n2/(?<r>[1-9]\\d*)/\\k<f>_\\k<r>_(?<c>[1-9]\\d*)\\.jpg", 2, 256),
                krpano("QjyService", "/img.360vryun.com/t/s1/"),
                krpano("ZdyService tiles", "/img.zuodaoyun.com/t/s1/"),
                arguments("ZdyService pano_<letter>", letters + "pano_f.jpg", Pattern.quote(letters) + "pano_(?<f>[fblrud])(?<r>)(?<c>)\\.jpg", 1, 512));
    }

    static Stream<Arguments> tileMergers() {
        return Stream.of(krpano("QjcsService", "/pano.vrqjcs.com/t/s3/"), krpano("BaiduVrService", "/vr.bcebos.com/t/s3/"), krpano("CuntuyunService", "/img.cuntuyun.com/t/s3/"),
                krpano("Hunan360", "/vr.0123vr.com/t/s3/"), krpano("HyxnkjService", "/www.zan1000.com/t/s3/"), krpano("JwztzlService", "/vr.81.mil.cn/t/s3/"),
                krpano("MgkService", "/vr.dunhuang.com/t/s3/"), krpano("QjzxService", "/img.720real.com/t/s3/"), krpano("QwhouseService", "/s3.amazonaws.com/t/s3/"),
                krpano("JinFuYunService", "/img.jinfuyun.cn/t/s3/"), krpano("ZzjtService", "/img.jt720.cn/t/s3/"), krpano("XuanyunService", "/img.shinewonder.com/t/s3/"));
    }

    /** The colour of the tile at row r, column c (from 1) of a face: each tile differs, so a misplaced tile shows. */
    static Color colour(String face, int r, int c) {
        // Red runs from 40 for f to 240 for d. Green and blue are 60 for row or column 1 and 180
        // for 2. A row or column of 3 would give 300, which Color rejects, so side stays at 2 or
        // below.
        return new Color(40 + 40 * FACES.indexOf(face), 60 + 120 * (r - 1), 60 + 120 * (c - 1));
    }

    static int number(Matcher m, String group) {
        // An empty group counts as 1, e.g. pano_f.jpg is tile 1_1.
        return m.group(group).isEmpty() ? 1 : Integer.parseInt(m.group(group));
    }

    /** Serves the tiles the regex names, up to side × side a face and none that gone picks, and answers POST /download for the path. */
    String download(String path, String tiles, int side, int size, Predicate<Matcher> gone, Path dir) {
        Pattern pattern = Pattern.compile(tiles);
        server.generator = uri -> {
            Matcher m = pattern.matcher(uri);
            // Any row or column past side, and any tile that gone picks, returns null, which the
            // server answers as a 404.
            if (!m.matches() || number(m, "r") > side || number(m, "c") > side || gone.test(m)) return null;
            return TileServer.jpeg(size, size, colour(m.group("f"), number(m, "r"), number(m, "c")));
        };
        // The Map is sent as the JSON body, with project "proj" and view "hall".
        return rest.postForObject("/download", Map.of("url", server.url(path), "projectName", "proj", "viewName", "hall", "downloadPath", dir.toString()), String.class);
    }

    /** The tile at row r, column c of the face image shows its own colour. */
    static void assertTile(BufferedImage image, String face, int r, int c, int size, String where) {
        // Samples the centre of the tile: for r 1, c 2 and size 256, this is x = 384, y = 128.
        Color expected = colour(face, r, c), actual = new Color(image.getRGB(c * size - size / 2, r * size - size / 2));
        // A summed channel difference under 40 allows for JPEG loss while still telling apart
        // colours that differ by at least 40 in one channel.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) + Math.abs(expected.getGreen() - actual.getGreen()) + Math.abs(expected.getBlue() - actual.getBlue()) < 40,
                where + " tile " + r + "_" + c + ": " + actual);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("routes")
    void downloadsMergesAndStitches(String route, String path, String tiles, int side, int size, @TempDir Path dir) throws Exception {
        assertEquals("hall_下载成功", download(path, tiles, side, size, m -> false, dir));

        List<Path> files;
        // The files are listed once, and the same list is used to find both the faces and the
        // sphere.
        try (Stream<Path> walk = Files.walk(dir)) { files = walk.filter(Files::isRegularFile).collect(Collectors.toList()); }
        Map<String, Path> faces = new TreeMap<>();
        for (Path file : files) {
            Matcher m = Pattern.compile(".*_([fblrud])\\.(png|jpe?g)").matcher(file.getFileName().toString());
            // A later file with the same letter replaces an earlier one in the map.
            if (m.matches()) faces.put(m.group(1), file);
        }
        // The TreeMap sorts its keys, so "bdflru" means all six letters were found.
        assertEquals("bdflru", String.join("", faces.keySet()), route + " merged faces: " + files);
        for (Map.Entry<String, Path> face : faces.entrySet()) {
            BufferedImage image = ImageIO.read(face.getValue().toFile());
            assertEquals(side * size, image.getWidth(), face.getValue().toString());
            assertEquals(side * size, image.getHeight(), face.getValue().toString());
            for (int r = 1; r <= side; r++) for (int c = 1; c <= side; c++) assertTile(image, face.getKey(), r, c, size, face.getValue().toString());
        }
        Path sphere = files.stream().filter(f -> f.endsWith(Path.of("2_1全景图", "hall.jpg"))).findFirst().orElseThrow(() -> new AssertionError(route + " no 2:1 panorama: " + files));
        BufferedImage panorama = ImageIO.read(sphere.toFile());
        // For side 2 and size 256 the sphere must be 4 × 512 = 2048 wide and 1024 high, four face
        // widths by two.
        assertEquals(4 * side * size, panorama.getWidth());
        assertEquals(2 * side * size, panorama.getHeight());
    }

    /** A tile the server lacks (row 1, column 2 of each face) leaves a gap: the other tiles keep their rows and columns and the face its size. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("tileMergers")
    void missingTileKeepsTheOthersInPlace(String route, String path, String tiles, int side, int size, @TempDir Path dir) throws Exception {
        // Tile 1_2 is withheld on every face, yet the download must still answer success.
        assertEquals("hall_下载成功", download(path, tiles, side, size, m -> number(m, "r") == 1 && number(m, "c") == 2, dir));

        Path face;
        // Only the front face, a png, is inspected.
        try (Stream<Path> walk = Files.walk(dir)) { face = walk.filter(f -> f.getFileName().toString().endsWith("_f.png")).findFirst().orElseThrow(); }
        BufferedImage image = ImageIO.read(face.toFile());
        assertEquals(side * size + "x" + side * size, image.getWidth() + "x" + image.getHeight(), route);
        // The gap at 1_2 is not checked; the three tiles left must keep their own colours.
        for (int[] rc : new int[][] {{1, 1}, {2, 1}, {2, 2}}) assertTile(image, "f", rc[0], rc[1], size, route);
    }

    /** A face the server lacks (every u tile) makes the request answer as failed. */
    @Test
    void missingFaceAnswersFailed(@TempDir Path dir) {
        // get() gives the argument array: [1] is the path and [2] the regex.
        Object[] qwhouse = krpano("", "/s3.amazonaws.com/t/s2/").get();
        // Withholding every u tile leaves one face unobtainable, so the whole view fails.
        assertEquals("hall_下载失败", download((String) qwhouse[1], (String) qwhouse[2], 2, 256, m -> m.group("f").equals("u"), dir));
    }
}
