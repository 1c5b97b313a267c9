/*
 * Runs the whole program on a random port and drives it only through POST /download, with a shared
 * TileServer standing in for every remote host. Each test installs its own generator on that
 * server, posts a request naming a temporary folder, and then reads what the program wrote there.
 * The main parameterized test requires exactly six face files in one folder, each of the expected
 * square size, and exactly one 2:1 JPEG in the sibling folder 2_1全景图. The other tests cover the
 * QnService matrix and level-2 branches, a request with no view name, and a face that is missing.
 */
package com.example.downloadvr.vrPlatforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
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

/**
 * POST /download: six-face and letter services, each through the running program to the faces and the 2:1 panorama on disk.
 * HongYanService and AirpanoService pause 3 s a face, past the servlet container's 30 s default for an async answer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SixFaceRoutesTest {
    /**
     * The expected answers are built from this name, e.g. "客厅_下载成功" on success and "客厅_下载失败" on
     * failure.
     */
    static final String VIEW = "客厅";
    /**
     * One server serves the whole class; each test replaces its generator before posting, so what
     * the server answers depends on the test that set it last.
     */
    static TileServer server;
    @Autowired TestRestTemplate rest;

    @BeforeAll static void start() throws Exception { server = new TileServer(); }

    @AfterAll static void stop() { server.close(); }

    /** A face-letter url: the server answers a JPEG face of 256 for each of the six letters. */
    static Arguments letter(String route, String path, String regex) { return Arguments.of(route, path, regex, 0, 256, 256); }

    /** A krpano tile tree <host>/tiles/<face>/l1/<row>/l1_<face>_<row>_<col>.jpg of 2×2 tiles of 256. */
    static Arguments krpano(String route, String host) {
        // The regex captures the row and column, and max 2 lets rows and columns 1 and 2 answer
        // while 3 gets a 404, so each face is 2 × 256 = 512 wide.
        return Arguments.of(route, "/" + host + "/tiles/f/l1/1/l1_f_1_1.jpg", Pattern.quote("/" + host) + "/tiles/[rludbf]/l1/(\\d+)/l1_[rludbf]_(\\d+)_(\\d+)\\.jpg", 2, 256, 512);
    }

    static Stream<Arguments> routes() {
        // In the explicit rows, max and tile must multiply out to the face size. For HongYan,
        // tiles 01 to 04 of 256 give 512. For XiaoMi, indices 0 to 3 of 128 give 512. For Leju,
        // crop offsets 0 and 512 of 512 give 1024.
        return Stream.of(
                letter("RealseeService", "/vrlab/pano/scene_f.jpg?v=1", "/vrlab/pano/scene_[rludbf]\\.jpg"),
                Arguments.of("HongYanService", "/hongyanmuseum/pano_1_01.jpg", "/hongyanmuseum/pano_[0-5]_(\\d\\d)\\.jpg", 4, 256, 512),
                letter("QnService letters", "/qnshow/pano_f.jpg", "/qnshow/pano_[rludbf]\\.jpg"),
                Arguments.of("QnService tiles", "/qnshow/prod/pano/u/l1/01/l1_u_01_01.jpg", "/qnshow/prod/pano/[rludbf]/l1/(\\d\\d)/l1_[rludbf]_(\\d\\d)_(\\d\\d)\\.jpg", 2, 256, 512),
                Arguments.of("XiaoMiService", "/x.mi.com/pano/height_f_0_0.jpg", "/x\\.mi\\.com/pano/height_[rludbf]_(\\d)_(\\d)\\.jpg", 3, 128, 512),
                letter("AirpanoService", "/airpano.com/pano_f.jpg", "/airpano\\.com/pano_[rludbf]\\.jpg"),
                letter("KujialeService", "/x.kujiale.com/pano/f?x-oss-process=image/format,jpg", "/x\\.kujiale\\.com/pano/[rludbf]"),
                letter("VJia3Service", "/x.3vjia.com/pano_f.jpg", "/x\\.3vjia\\.com/pano_[rludbf]\\.jpg"),
                letter("DmwService", "/x.duomowang.com/pano_f.jpg", "/x\\.duomowang\\.com/pano_[rludbf]\\.jpg"),
                letter("DmwsjService", "/x.weidiming.com/pano_f.jpg", "/x\\.weidiming\\.com/pano_[rludbf]\\.jpg"),
                letter("LyjService", "/lyj/pano_f.jpg?v=1", "/lyj/pano_[rludbf]\\.jpg"),
                Arguments.of("LejuService", "/x.3dnest.com/scene/01_1.jpg?x-oss-process=image/crop,x_0,y_0,w_1024,h_1024/quality,q_80",
                        "/x\\.3dnest\\.com/scene/01_[0-5]\\.jpg\\?x-oss-process=image/crop,x_(\\d+),y_(\\d+)(,w_1024,h_1024)?/quality,q_80", 512, 512, 1024),
                letter("AkanService", "/x.akan.com/pano_f.jpg", "/x\\.akan\\.com/pano_[rludbf]\\.jpg"),
                letter("new AkanService (no keyword)", "/pano/scene_f.jpg", "/pano/scene_[rludbf]\\.jpg"),
                letter("XHWService letters", "/x.xiaohongwu.com/pano_f.jpg", "/x\\.xiaohongwu\\.com/pano_[rludbf]\\.jpg"),
                krpano("XHWService tiles", "x.xiaohongwu.com"),
                letter("Wlwno1Service letters", "/x.wlwno1.com/pano_f.jpg", "/x\\.wlwno1\\.com/pano_[rludbf]\\.jpg"),
                krpano("Wlwno1Service tiles", "x.wlwno1.com"),
                letter("He29Service letters", "/x.he29.com/pano_f.jpg", "/x\\.he29\\.com/pano_[rludbf]\\.jpg"),
                krpano("He29Service tiles", "x.he29.com"),
                letter("CDSTMService letters", "/x.cdstm.cn/pano_f.jpg", "/x\\.cdstm\\.cn/pano_[rludbf]\\.jpg"),
                krpano("CDSTMService tiles", "x.cdstm.cn"),
                letter("DouhuiService letters", "/x.douhuiai.com/pano_f.jpg", "/x\\.douhuiai\\.com/pano_[rludbf]\\.jpg"),
                letter("DouhuiService thumb", "/x.douhuiai.com/thumb.jpg?sign=1", "/x\\.douhuiai\\.com/six_[rludbf]\\.jpg"),
                Arguments.of("DouhuiService tiles", "/x.douhuiai.com/tiles/f/l1_f_1_1.jpg", "/x\\.douhuiai\\.com/tiles/[rludbf]/l1_[rludbf]_(\\d+)_(\\d+)\\.jpg", 2, 256, 512),
                krpano("QuanjingService", "x.quanjing.com"));
    }

    /** Serves a JPEG tile of the given size for each path that matches, with every number it captures at most max; else 404. */
    static Function<String, byte[]> tiles(String regex, int max, int size) {
        // The regex is compiled once and shared by every request the returned function answers.
        Pattern pattern = Pattern.compile(regex);
        return uri -> {
            // matches() needs the whole uri, query string included, to fit, so a letter regex
            // without a "?" part refuses the query-bearing urls the program may ask for.
            Matcher matcher = pattern.matcher(uri);
            if (!matcher.matches()) return null;
            for (int group = 1; group <= matcher.groupCount(); group++) {
                // The null check covers optional groups that did not take part, such as Leju's
                // ",w_1024,h_1024". The digit check skips any group that is not purely numeric. A
                // number above max, e.g. row 3 when max is 2, gives null and so a 404.
                if (matcher.group(group) != null && matcher.group(group).matches("\\d+") && Integer.parseInt(matcher.group(group)) > max) return null;
            }
            // A fresh orange JPEG is made for every hit, so repeated requests for one tile all
            // succeed.
            return TileServer.jpeg(size, size, Color.ORANGE);
        };
    }

    /**
     * Posts the request as a DownloadRequest bean and returns the body text the program answers
     * with.
     */
    String download(String path, Path dir) {
        DownloadRequest request = new DownloadRequest();
        request.setUrl(server.url(path));
        request.setProjectName("项目");
        request.setViewName(VIEW);
        request.setDownloadPath(dir.toString());
        return rest.postForObject("/download", request, String.class);
    }

    /** QnService's matrix branch makes no sphere: its 2×4 tiles of 128 become one picture beside the view's folder. */
    @Test
    void qnMatrixMergesOnePicture(@TempDir Path dir) throws Exception {
        // Rows 01 and 02, with columns captured up to 4, give 2 × 4 tiles of 128.
        server.generator = tiles("/qnshow/matrix/pano/l1/0[12]/l1_0[12]_(\\d\\d)\\.jpg", 4, 128);
        assertEquals(VIEW + "_下载成功", download("/qnshow/matrix/pano/l1/01/l1_01_01.jpg", dir));
        // The project folder is today's date as yyyyMMdd followed by the project name, and the
        // merged file repeats that folder name before "_客厅.png".
        String project = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "项目";
        BufferedImage merged = ImageIO.read(dir.resolve("全景六面图下载").resolve(project).resolve(project + "_" + VIEW + ".png").toFile());
        // Four columns of 128 and two rows of 128 make 512x256.
        assertEquals("512x256", merged.getWidth() + "x" + merged.getHeight());
    }

    /** A request without a view name is answered as a failed download, not with a server error. */
    @Test
    void requestWithoutViewNameFails(@TempDir Path dir) {
        // The view name is left unset on purpose.
        DownloadRequest request = new DownloadRequest();
        request.setUrl(server.url("/x.akan.com/pano_f.jpg"));
        request.setProjectName("项目");
        request.setDownloadPath(dir.toString());
        // The answer is a plain failure string, which shows the program rejected the request
        // itself rather than raising a server error.
        assertEquals("Download failed: 无效的下载请求", rest.postForObject("/download", request, String.class));
    }

    /** A QnService tile url of level 2, with no l1 in it, still finds its level and stitches the sphere. */
    @Test
    void qnTilesFromALevel2Url(@TempDir Path dir) throws Exception {
        // Only level-2 paths are served, so a downloader that looks for l1 tiles would get nothing
        // but 404s.
        server.generator = tiles("/qnshow/prod/pano/[rludbf]/l2/(\\d\\d)/l2_[rludbf]_(\\d\\d)_(\\d\\d)\\.jpg", 2, 256);
        assertEquals(VIEW + "_下载成功", download("/qnshow/prod/pano/u/l2/01/l2_u_01_01.jpg", dir));
        try (Stream<Path> files = Files.walk(dir)) {
            // Only the presence of the panorama is checked here, not its size.
            assertTrue(files.anyMatch(file -> file.endsWith(Path.of("2_1全景图", VIEW + ".jpg"))), "no 2:1 panorama under " + dir);
        }
    }

    /**
     * The arguments map in order to route (the display name), path, regex, max, tile and face,
     * with the temp folder added last.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("routes")
    void downloadsMergesAndStitches(String route, String path, String regex, int max, int tile, int face, @TempDir Path dir) throws Exception {
        server.generator = tiles(regex, max, tile);
        assertEquals(VIEW + "_下载成功", download(path, dir));
        List<Path> faces;
        try (Stream<Path> files = Files.walk(dir)) {
            // Only files ending in _<face letter> with a png, jpg or jpeg extension count as
            // faces, so the sphere (客厅.jpg) is not counted.
            faces = files.filter(file -> file.getFileName().toString().matches(".+_[rludbf]\\.(png|jpe?g)")).collect(Collectors.toList());
        }
        assertEquals(6, faces.size(), faces.toString());
        // Six files whose letters form this set means each face appears exactly once.
        assertEquals(Set.of("r", "l", "u", "d", "b", "f"), faces.stream().map(file -> file.getFileName().toString().replaceAll(".+_([rludbf])\\..+", "$1")).collect(Collectors.toSet()), faces.toString());
        Path folder = faces.get(0).getParent();
        for (Path file : faces) {
            BufferedImage image = ImageIO.read(file.toFile());
            // All faces must sit in the same folder as the first one found.
            assertEquals(folder, file.getParent());
            assertEquals(face + "x" + face, image.getWidth() + "x" + image.getHeight(), file.toString());
        }
        List<Path> spheres;
        // The sphere folder is the sibling of the faces' folder, and it must hold exactly one
        // file.
        try (Stream<Path> files = Files.list(folder.resolveSibling("2_1全景图"))) { spheres = files.collect(Collectors.toList()); }
        assertEquals(1, spheres.size(), spheres.toString());
        assertTrue(spheres.get(0).getFileName().toString().endsWith(VIEW + ".jpg"), spheres.toString());
        BufferedImage sphere = ImageIO.read(spheres.get(0).toFile());
        // Only the 2:1 ratio is checked, because the width depends on the stitching engine's
        // default.
        assertEquals(2 * sphere.getHeight(), sphere.getWidth());
    }

    /** The highest N among live threads named pool-N-thread-M, as Executors' default thread factory names them: a later pool has a higher N. */
    static int lastPool() {
        // A name counts only if it splits on "-" into exactly four parts, "pool", N, "thread" and
        // M. N is parsed, the largest wins, and 0 comes back when no such thread is alive.
        return Thread.getAllStackTraces().keySet().stream().map(thread -> thread.getName().split("-"))
                .filter(name -> name.length == 4 && name[0].equals("pool") && name[2].equals("thread")).mapToInt(name -> Integer.parseInt(name[1])).max().orElse(0);
    }

    /** A face the server lacks fails the view, and the pool the request made for its faces ends with it. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("poolPerRequest")
    void missingFaceEndsTheRequestsPool(String route, String path, String regex, @TempDir Path dir) throws Exception {
        // These regexes have no groups, so max 0 has no effect; the letters leave out b, so face b
        // always gets a 404.
        server.generator = tiles(regex, 0, 256);
        ((HttpURLConnection) new URL(server.url(path)).openConnection()).getResponseCode(); // the tile server's own pool has its thread
        // This is measured after the probe above, so the tile server's own pool is already counted
        // in before.
        int before = lastPool();
        assertEquals(VIEW + "_下载失败", download(path, dir));
        // Waits up to 50 × 100 ms = 5 s for the request's pool threads to end, stopping early once
        // no newer pool remains.
        for (int tries = 0; tries < 50 && lastPool() > before; tries++) Thread.sleep(100);
        // A pool numbered above before that is still alive means the failed request left its
        // threads running.
        assertEquals(before, lastPool(), route);
    }

    static Stream<Arguments> poolPerRequest() {
        // Each regex leaves out b, so every row here lacks one face.
        return Stream.of(Arguments.of("DmwService", "/x.duomowang.com/pano_f.jpg", "/x\\.duomowang\\.com/pano_[rludf]\\.jpg"),
                Arguments.of("LyjService", "/lyj/pano_f.jpg?v=1", "/lyj/pano_[rludf]\\.jpg"));
    }
}
