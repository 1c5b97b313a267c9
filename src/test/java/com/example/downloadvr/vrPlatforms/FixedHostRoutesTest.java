/*
 * Each parameterized row sets one generator for every tile path on both the plain HTTP server and
 * the HTTPS fixed-host server, then posts a DownloadRequest to /download. Each expected file under
 * 全景六面图下载 is checked by exact size or 2:1 ratio, and by EXIF GPS coordinates where the row gives
 * them. The servers and the SOCKS process are static and shared by all tests, so each test sets
 * the generator before its request; otherwise the previous test's generator would still answer.
 * Two extra tests cover missing tiles on the Wbsx route.
 */
package com.example.downloadvr.vrPlatforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.FixedHosts;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Street, map, proxy and fixed-host routes. Runs in its own surefire execution (pom.xml, tag "fixedHosts"), whose JVM
 * reads the hosts file (-Djdk.net.hosts.file) and trusts the certificate (-Djavax.net.ssl.trustStore) that FixedHosts writes
 * here, mapping mr.ke.com, img.ljcdn.com and www.meravigliedivenezia.it to 127.0.0.1. The proxied services reach the
 * tiles through microsocks on 127.0.0.1:7897, started here.
 */
@Tag("fixedHosts")
// The cube rows stitch through the krpanotools stand-in, which can outlast the servlet's 30 s default for an async answer.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FixedHostRoutesTest {
    /**
     * The folder name the downloads are expected under: today's date as eight digits followed by
     * 项目, the project name every request sends.
     */
    static final String DAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "项目";
    /**
     * Some routes add a platform suffix in full-width parentheses to that folder name.
     */
    static final String BAIDU = DAY + "（百度街景）", GOOGLE = DAY + "（谷歌街景）";
    static Process socks;
    static TileServer http;
    static FixedHosts hosts;

    @Autowired TestRestTemplate rest;
    @TempDir Path dir;

    @BeforeAll
    static void start() throws Exception {
        socks = FixedHosts.socks(7897);
        // The trust store property is set only by that surefire execution. Without it, Path.of
        // receives null and setup fails.
        hosts = new FixedHosts(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent(), "mr.ke.com", "img.ljcdn.com", "www.meravigliedivenezia.it");
        http = new TileServer();
    }

    @AfterAll
    static void stop() {
        // Each field is checked for null because start can fail part way, leaving later fields
        // unset.
        if (http != null) http.close();
        if (hosts != null) hosts.close();
        if (socks != null) socks.destroy();
    }

    /** Square JPEG tiles wherever the regex's two numbers lie in [first, first + count). */
    static Function<String, byte[]> grid(String regex, int first, int count1, int count2, int size) {
        Pattern pattern = Pattern.compile(regex);
        byte[] tile = TileServer.jpeg(size, size, Color.ORANGE);
        return path -> {
            Matcher m = pattern.matcher(path);
            if (!m.find()) return null;
            // Both captured numbers are shifted by first and must fall below their own count. For
            // example, pos=(\d+)_(\d+) with first 0, counts 2 and 3 and size 128 yields six
            // 128-pixel tiles, filling the expected 384x256 as three across and two down.
            int a = Integer.parseInt(m.group(1)) - first, b = Integer.parseInt(m.group(2)) - first;
            // Any other path yields null, which the servers answer as a missing tile.
            return a >= 0 && a < count1 && b >= 0 && b < count2 ? tile : null;
        };
    }

    /** The six merged faces of 512 and the 2:1 sphere of a cube service. */
    static Map<String, String> cube() {
        // The map is copied into a HashMap because Map.of is immutable and the six faces are added
        // below. The sphere is checked only for its 2:1 ratio.
        Map<String, String> expect = new java.util.HashMap<>(Map.of(DAY + "/2_1全景图/场景.jpg", "2:1"));
        for (String face : List.of("r", "l", "u", "d", "b", "f")) expect.put(DAY + "/场景/场景_" + face + ".png", "512x512");
        return expect;
    }

    static Stream<Arguments> routes() {
        // One 256x256 photo is served for both pictures of the config route. Its byte length fills
        // the size fields of the config JSON that row answers.
        byte[] photo = TileServer.jpeg(256, 256, Color.ORANGE);
        // The HTTPS tile URL is percent-encoded so it fits inside the @lat,lng map path of the row
        // that embeds it. That row expects tiles at z5 and a copy carrying 45.4408,12.3155 as GPS.
        String embedded = URLEncoder.encode(hosts.https.url("/lh5.googleusercontent.com/p/PANO=w900-h600-k-no"), StandardCharsets.UTF_8);
        // Each row gives a display name, the URL to post, an optional location, the generator and
        // the expected files relative to 全景六面图下载. Each expected value is "WxH" or "2:1",
        // optionally followed by "@lat,lng". The last row serves nothing, and its empty map means
        // an unknown platform with no folder created.
        return Stream.of(
                Arguments.of("BaiduStreet", http.url("/mapsv0.bdimg.com/?qt=pdata&sid=0900&pos=0_0&z=2"), null,
                        grid("bdimg\\.com/\\?qt=pdata&sid=0900&pos=(\\d+)_(\\d+)&z=2$", 0, 2, 3, 128),
                        Map.of(BAIDU + "/" + BAIDU + "_场景.png", "384x256")),
                Arguments.of("Wbsx", http.url("/vr.smart-museum.cn/pano/tiles/19/map_tile_0_0.jpg"), null,
                        grid("smart-museum\\.cn/pano/tiles/(?:18|19)/map_tile_(\\d+)_(\\d+)\\.jpg$", 0, 3, 2, 128),
                        Map.of(DAY + "/" + DAY + "_场景.png", "384x256")),
                Arguments.of("Cities360 cube", http.url("/static.360gigapixels.com/pano/7/cube/front/tile/512/1/0/0.jpg"), null,
                        grid("360gigapixels\\.com/pano/7/cube/[a-z]+/tile/512/1/(\\d+)/(\\d+)\\.jpg$", 0, 2, 2, 256), cube()),
                Arguments.of("Cities360 tiles", http.url("//360gigapixels.com/pano/8/mres_f/l2/1/l2_f_1_1.jpg"), null,
                        grid("pano/8/mres_[a-z]/l2/(\\d+)/l2_[a-z]_\\d+_(\\d+)\\.jpg$", 1, 2, 2, 256), cube()),
                Arguments.of("GoogleMap zoom=", hosts.https.url("/geo0.googleapis.com/p/PANO?zoom=1"), null,
                        grid("googleapis\\.com/p/PANO\\?zoom=1=x(\\d+)-y(\\d+)-z1-k-no$", 0, 2, 1, 512),
                        Map.of(GOOGLE + "/" + GOOGLE + "_场景.png", "1024x512")),
                Arguments.of("GoogleMap @lat,lng", http.url("/www.google.com/maps/@45.4408,12.3155,3a,75y/data=!3m2!1s" + embedded), null,
                        grid("googleusercontent\\.com/p/PANO=x(\\d+)-y(\\d+)-z5-k-no$", 0, 2, 1, 512),
                        Map.of(GOOGLE + "/" + GOOGLE + "_场景.png", "1024x512", GOOGLE + "/@_" + GOOGLE + "_场景.jpg", "1024x512@45.4408,12.3155")),
                Arguments.of("GoogleMap -z", http.url("/lh5.googleusercontent.com/p/PANO=x0-y0-z1"), null,
                        grid("googleusercontent\\.com/p/PANO=x(\\d+)-y(\\d+)-z1$", 0, 2, 1, 512),
                        Map.of(GOOGLE + "/" + GOOGLE + "_场景.png", "1024x512")),
                Arguments.of("BeikeNK", http.url("/mr.ke.com/vr/PRJ9/ID7"), "30.25,120.16",
                        (Function<String, byte[]>) path -> path.equals("/api/config/getConfig?id=ID7&projectNum=PRJ9")
                                ? ("{\"errno\":0,\"data\":{\"title\":\"贝壳\",\"tag\":[{\"type\":\"vision\",\"data\":[{\"title\":\"客厅\"}]}],"
                                + "\"jpeg\":[{\"url\":\"pano/ID7_0.jpg\",\"size\":" + photo.length + "},{\"url\":\"pano/ID7_1.jpg\",\"size\":" + photo.length + "}]}}")
                                .getBytes(StandardCharsets.UTF_8)
                                : path.matches("/pano/ID7_[01]\\.jpg") ? photo : null,
                        Map.of(DAY + "/2_1全景图/场景.jpg", "512x256", DAY + "/2_1全景图/@_场景.jpg", "512x256@30.25,120.16")),
                Arguments.of("MeraviglieDiVenezia", http.url("/www.meravigliedivenezia.it/venezia-media/tour.html"), null,
                        grid("^/venezia-media/VO/TSM/TSM_027/tiles/c0_l0_(\\d+)_(\\d+)\\.jpg$", 0, 2, 3, 128),
                        Map.of(DAY + "/" + DAY + "_场景.png", "384x256")),
                Arguments.of("MeraviglieDiVenezia tile url", http.url("/www.meravigliedivenezia.it/venezia-media/VO/TSM/TSM_005/tiles/c0_l0_0_0.jpg"), null,
                        grid("/venezia-media/VO/TSM/TSM_005/tiles/c0_l0_(\\d+)_(\\d+)\\.jpg$", 0, 2, 3, 128),
                        Map.of(DAY + "/" + DAY + "_场景.png", "384x256")),
                Arguments.of("MeraviglieDiVenezia cube", http.url("/www.meravigliedivenezia.it/venezia-media/pano/cube/front/tile/512/0/0/0.jpg"), null,
                        grid("pano/cube/(?:[a-z]+/tile/512/0|r/l0)/(\\d+)/(?:l0_r_\\d+_)?(\\d+)\\.jpg$", 0, 2, 2, 256), cube()),
                Arguments.of("no keyword", http.url("/unknown/pano.jpg"), null, (Function<String, byte[]>) path -> null, Map.of()));
    }

    /** A Wbsx tile the server lacks leaves its own place blank: the other tiles keep theirs and the picture its size. */
    @Test
    void wbsxMissingTileLeavesItsPlaceBlank() throws Exception {
        Function<String, byte[]> grid = grid("smart-museum\\.cn/pano/tiles/(?:18|19)/map_tile_(\\d+)_(\\d+)\\.jpg$", 0, 3, 2, 128);
        // Only map_tile_1_0 is withheld; every other tile comes from the usual three-by-two grid.
        http.generator = path -> path.endsWith("/map_tile_1_0.jpg") ? null : grid.apply(path);
        assertEquals("场景_下载成功", rest.postForObject("/download", Map.of("url", http.url("/vr.smart-museum.cn/pano/tiles/19/map_tile_0_0.jpg"),
                "projectName", "项目", "viewName", "场景", "downloadPath", dir.toString()), String.class));
        BufferedImage image = ImageIO.read(dir.resolve("全景六面图下载/" + DAY + "/" + DAY + "_场景.png").toFile());
        assertEquals("384x256", image.getWidth() + "x" + image.getHeight());
        // Alpha is the top byte. (192, 64) lies in column 1, row 0, the missing tile's place, and
        // must be fully transparent. (320, 192), in column 2, row 1, must stay opaque.
        assertEquals(0, image.getRGB(192, 64) >>> 24);
        assertEquals(255, image.getRGB(320, 192) >>> 24);
    }

    /** A Wbsx url whose tiles all answer 404 fails instead of answering success without a picture. */
    @Test
    void wbsxWithoutTilesFails() {
        // Every path answers as missing.
        http.generator = path -> null;
        assertEquals("场景_下载失败", rest.postForObject("/download", Map.of("url", http.url("/vr.smart-museum.cn/pano/tiles/19/map_tile_0_0.jpg"),
                "projectName", "项目", "viewName", "场景", "downloadPath", dir.toString()), String.class));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("routes")
    void downloadsMergesAndStitches(String route, String url, String location, Function<String, byte[]> served, Map<String, String> expect) throws Exception {
        // Both servers get the same generator because each row reaches its tiles through one or
        // the other.
        http.generator = served;
        hosts.serve(served);
        DownloadRequest request = new DownloadRequest();
        request.setUrl(url);
        request.setProjectName("项目");
        request.setViewName("场景");
        request.setDownloadPath(dir.toString());
        request.setLocation(location);

        // The reply is the view name plus an outcome. The route name labels any failing assertion.
        assertEquals(expect.isEmpty() ? "场景_未知平台" : "场景_下载成功", rest.postForObject("/download", request, String.class), route);
        Path base = dir.resolve("全景六面图下载");
        if (expect.isEmpty()) assertFalse(Files.exists(base), route);
        for (Map.Entry<String, String> file : expect.entrySet()) {
            Path path = base.resolve(file.getKey());
            assertTrue(Files.isRegularFile(path), route + ": " + path);
            BufferedImage image = ImageIO.read(path.toFile());
            // The part before @ is either a size or 2:1. An optional part after it holds
            // latitude,longitude.
            String[] size = file.getValue().split("@");
            if (size[0].equals("2:1")) assertEquals(2 * image.getHeight(), image.getWidth(), route + ": " + path);
            else assertEquals(size[0], image.getWidth() + "x" + image.getHeight(), route + ": " + path);
            if (size.length > 1) {
                // The cast assumes a JPEG, which holds for every row that gives coordinates. The
                // coordinates are read back in degrees from the EXIF GPS block.
                TiffImageMetadata.GPSInfo gps = ((JpegImageMetadata) Imaging.getMetadata(path.toFile())).getExif().getGPS();
                String[] degrees = size[1].split(",");
                // The 1e-4 degree tolerance absorbs rounding in the stored rational values.
                assertEquals(Double.parseDouble(degrees[0]), gps.getLatitudeAsDegreesNorth(), 1e-4, route);
                assertEquals(Double.parseDouble(degrees[1]), gps.getLongitudeAsDegreesEast(), 1e-4, route);
            }
        }
    }
}
