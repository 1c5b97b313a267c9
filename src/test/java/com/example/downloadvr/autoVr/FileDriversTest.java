/*
 * Runs each file-reading driver in a child JVM against one shared TileServer, after writing the
 * captured reply into the temp folder's src/main/resources/static/ with its URL/ placeholders
 * pointed at that server. The generator answers every .jpg except pano_ names and levels 3 and up
 * under /tiled/, so drivers must fall back to tiles there and stop at the deepest level served.
 * After each run the test checks the six faces and the 2:1 panorama in the dated project folder,
 * and sometimes one exact tile request.
 */
package com.example.downloadvr.autoVr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.FixedHosts;
import com.example.downloadvr.TileServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drivers that read a captured platform reply from src/main/resources/static/, run as a user would. */
class FileDriversTest {
    /**
     * Today's date as yyyyMMdd, the prefix the drivers give each project folder.
     */
    static final String DAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Shared by every test, so its request log grows across tests; checks use contains rather than
     * counts.
     */
    static TileServer server;
    @TempDir Path dir;
    /**
     * Extra system properties for the child. Only the ziroom test replaces them, and JUnit's new
     * instance per test keeps that change from reaching other tests.
     */
    Map<String, String> properties = Map.of();

    /** Every .jpg is a noisy photo (over the 10 KB a face must weigh); under /tiled/ only two levels of 2×2 tiles exist, no whole faces. */
    @BeforeAll
    static void serve() throws IOException {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives identical noise on every run, and random pixels defeat JPEG
        // compression, which is what keeps the file large.
        Random random = new Random(15);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 160; y++) image.setRGB(x, y, random.nextInt(1 << 24));
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", photo);
        server = new TileServer();
        // Under /tiled/ it refuses pano_ names, any l3 to l9 folder and any name ending _3 to _9
        // (optionally _n) before .jpg: "tiled/b/l2/2/l2_b_2_2.jpg" is served, "tiled/b/l3/..." is
        // not. A path with a query fails endsWith and gets 404.
        server.generator = path -> path.endsWith(".jpg") && !path.matches(".*/tiled/(pano_.*|.*l[3-9]/.*|.*_[3-9](_\\d)?\\.jpg)") ? photo.toByteArray() : null;
    }

    @AfterAll
    static void stop() { server.close(); }

    /** Writes the input file, runs the driver in the folder and returns the project folder it downloads into. */
    Path run(Class<?> driver, String input, String body, String project) throws Exception {
        // Drivers read their input relative to the working folder, so it goes under the temp
        // folder the child runs in.
        Path file = dir.resolve("src/main/resources/static").resolve(input);
        Files.createDirectories(file.getParent());
        Files.writeString(file, body.replace("URL/", server.url("/")));
        ChildJvm run = ChildJvm.run(dir, driver, properties);
        // The child's output is the failure message, so a failing driver shows its log.
        assertEquals(0, run.exit, run.output);
        // Download root, then the date joined directly to the project name, e.g. DAY + "九看".
        return dir.resolve("全景六面图下载").resolve(DAY + project);
    }

    /** A captured list of six face urls under the folder, in r l u d f b order. */
    static String faces(String folder) {
        // Single quotes, so the list can sit inside the single-quoted captured bodies.
        return "'URL/" + folder + "/r.jpg','URL/" + folder + "/l.jpg','URL/" + folder + "/u.jpg','URL/" + folder + "/d.jpg','URL/" + folder + "/f.jpg','URL/" + folder + "/b.jpg'";
    }

    /** Six faces in the view folder (format: %1$d face index in r l u d f b order, %2$s face letter) and a 2:1 panorama matching the glob. */
    static void assertStitched(Path project, String view, String faces, String panorama) throws IOException {
        String letters = "rludfb";
        // %1$d and %2$s let one pattern use the index, the letter or both; String.format ignores
        // unused arguments.
        for (int i = 0; i < 6; i++) assertTrue(Files.isRegularFile(project.resolve(view).resolve(String.format(faces, i, letters.charAt(i)))), view + " " + letters.charAt(i));
        // The glob may match several files; only the first found is checked, so "0?_大厅.jpg"
        // accepts any single-digit index.
        try (DirectoryStream<Path> found = Files.newDirectoryStream(project.resolve("2_1全景图"), panorama)) {
            // next() throws when nothing matches, which fails the test.
            BufferedImage sphere = ImageIO.read(found.iterator().next().toFile());
            assertEquals(2 * sphere.getHeight(), sphere.getWidth());
        }
    }

    @Test
    void nineKvrTakesWholeFacesOrElseTheDeepestTiles() throws Exception {
        Path project = run(A9kvrService.class, "Body9kvr.txt", "<div class='article hide-div' data-v-5041b31e><img alt='九看'></div><div class='article'>"
                + "<div class='list'><p class='title'>客厅</p><img src='URL/9kvr/img.he29.com/whole/thumb.jpg'></div>"
                + "<div class='list'><p class='title'>卧室</p><img src='URL/9kvr/img.he29.com/tiled/thumb.jpg'></div></div>", "九看");
        assertStitched(project, "客厅", "客厅_%2$s.png", "客厅.jpg");
        assertStitched(project, "卧室", "卧室_%2$s.png", "卧室.jpg");
        // The l2 tile shows the driver went to the deepest level the generator serves, since l3
        // answers 404.
        assertTrue(server.requests.contains("GET /9kvr/img.he29.com/tiled/b/l2/2/l2_b_2_2.jpg"));
    }

    @Test
    void akanTurnsTheThumbIntoFaces() throws Exception {
        Path project = run(AAkanService.class, "BodyAkan.txt", "<div class='info'><span class='val'>阿坎</span></div>"
                + "<div class='scene-img' title='客厅'><img src='URL/akan/a/thumb.jpg'></div><div class='scene-img' title='卧室'><img src='URL/akan/b/thumb.jpg'></div>", "阿坎");
        // Views are numbered in page order and prefixed 瓦片_; the panorama gets a two-digit number
        // before the view name.
        assertStitched(project, "瓦片_1_客厅", "1_客厅_%2$s.png", "01_1_客厅.jpg");
        assertStitched(project, "瓦片_2_卧室", "2_卧室_%2$s.png", "02_2_卧室.jpg");
    }

    @Test
    void xgjNumbersItsScenesAndGoesOnPastOneWithoutFaces() throws Exception {
        Path project = run(AXGJService.class, "BodyXGJ.txt", "{'webAlbumInfo':{'colTitle':'象过河','webAlbumPictureInfoList':["
                + "{'picTitle':'客厅','thumbUrl':'URL/xgj/tiled/thumb.jpg'},{'picTitle':'卧室','thumbUrl':'URL/xgj/b/thumb.jpg'}]}}", "象过河");
        // The first scene lies under /tiled/, where the generator refuses pano_ names, yet the run
        // must still exit 0 and produce the second scene.
        assertStitched(project, "02_卧室", "卧室_%2$s.png", "02_卧室.jpg");
        // Exactly one panorama shows the first scene left nothing in 2_1全景图.
        try (Stream<Path> panoramas = Files.list(project.resolve("2_1全景图"))) { assertEquals(1, panoramas.count()); }
    }

    @Test
    void rifengNumbersRepeatedTitles() throws Exception {
        Path project = run(ARifengService.class, "infoRifeng.txt", "{'params':{'albumInfo':{'colTitle':'日丰','categoryList':[{'colId':'1','categoryName':'一楼','pictureList':["
                + "{'picTitle':'大厅','tilePath':'URL/rifeng/a/'},{'picTitle':'大厅','tilePath':'URL/rifeng/b/'}]}]}}}", "日丰");
        // Both pictures are titled 大厅: the second becomes 大厅2, and the ? glob accepts whichever
        // index each gets.
        assertStitched(project, "瓦片_大厅", "大厅_%2$s.png", "0?_大厅.jpg");
        assertStitched(project, "瓦片_大厅2", "大厅2_%2$s.png", "0?_大厅2.jpg");
    }

    @Test
    void realseeCutsTheWorkOutOfThePage() throws Exception {
        // Three escape levels: Java removes one, leaving \" inside a JavaScript string as the page
        // would hold it.
        Path project = run(ARealseeMockService.class, "realseeDoc.txt", "<script>window.__data=\"{\\\"works\\\":{\\\"work\\\":{\\\"name\\\":\\\"样板间\\\",\\\"base_url\\\":\\\"URL/realsee/\\\","
                + "\\\"panorama\\\":{\\\"list\\\":[{\\\"index\\\":\\\"0\\\",\\\"hash\\\":\\\"h0\\\"},{\\\"index\\\":\\\"1\\\",\\\"hash\\\":\\\"h1\\\"}]},\\\"picture_url\\\":\\\"p.jpg\\\"}}}\"</script>", "样板间（如视）");
        assertStitched(project, "瓦片_1", "1_%2$s.png", "1.jpg");
        assertStitched(project, "瓦片_2", "2_%2$s.png", "2.jpg");
        // Index 1 with hash h1 is fetched as cube_2048/1/h1/1_<face>.jpg, while its view folder is
        // numbered 2 in the checks above.
        assertTrue(server.requests.contains("GET /realsee/images/cube_2048/1/h1/1_u.jpg"));
    }

    @Test
    void anjukeDownloadsEachShootSpot() throws Exception {
        Path project = run(AAjkHXService.class, "mockResponse.txt", "{'result':{'vrdata':{'HouseData':{'ShootSpots':["
                + "{'Name':'客 厅','PanoImagesUrl':[" + faces("anjuke/a") + "]},{'Name':'卧室','PanoImagesUrl':[" + faces("anjuke/b") + "]}]}}}}", "XXX项目(安居客)");
        // The space in "客 厅" becomes _ in folder and file names; faces are named by index and
        // letter, e.g. 0_r.jpg.
        assertStitched(project, "001_客_厅", "%d_%s.jpg", "001_客_厅.jpg");
        assertStitched(project, "002_卧室", "%d_%s.jpg", "002_卧室.jpg");
    }

    @Test
    void fangDownloadsEachHotSpot() throws Exception {
        Path project = run(AFangService.class, "mockResponse.txt", "{'HotSpots':[{'Name':'客厅','TileImagesPath':[" + faces("fang/a") + "]},"
                + "{'Name':'卧室','TileImagesPath':[" + faces("fang/b") + "]}]}", "项目（房天下）");
        assertStitched(project, "客厅", "客厅_%2$s.jpg", "客厅.jpg");
        assertStitched(project, "卧室", "卧室_%2$s.jpg", "卧室.jpg");
    }

    /** The page names its work url on an https vr. host: vr.ziroom.test is this machine to the child, with a certificate made here. */
    @Test
    void ziroomFindsTheListAndTheWorkUrlInThePage() throws Exception {
        // The child is given this FixedHosts' properties, so the work url's https host name
        // reaches a local server.
        try (FixedHosts vr = new FixedHosts(dir, "vr.ziroom.test")) {
            // The same photo rules, so the pano_ faces under /ziroom/ are served over HTTPS.
            vr.serve(server.generator);
            // Must be set before run, which passes properties to the child.
            properties = vr.properties;
            Path project = run(AZiRoomService.class, "mockResponse.txt", "<script>var data = {list: [{left: 'a/pano_l.jpg'}, {left: 'b/pano_l.jpg'}]};\n"
                    + "var chunks = {\"$fhttps://vr.ziroom.test/ziroom/work.json140\": 1};</script>", "自如");
            assertStitched(project, "0", "0_%2$s.jpg", "0.jpg");
            assertStitched(project, "1", "1_%2$s.jpg", "1.jpg");
            // The relative "b/pano_l.jpg" was resolved against /ziroom/ from the work url, and the
            // down face was requested beside it.
            assertTrue(vr.https.requests.contains("GET /ziroom/b/pano_d.jpg"));
        }
    }
}
