/*
 * Runs each driver whose platform hosts are fixed in its code, in a child JVM whose host names
 * FixedHosts points at local servers kept for the whole class. Each test installs its own answers
 * through serve, photos or hosts.text, runs the driver, then checks the dated project folder: face
 * files, often their width, a 2:1 panorama, and sometimes one exact request showing which level or
 * route the driver took. serve maps regexes to fixed bodies. photos answers a noisy photo and can
 * limit tile rows and columns by level, so a driver must stop probing where the 404s begin.
 */
package com.example.downloadvr.autoVr;

import static com.example.downloadvr.autoVr.FileDriversTest.assertStitched;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.FixedHosts;
import com.example.downloadvr.TileServer;
import com.example.downloadvr.blbl.BiliMain;
import com.example.downloadvr.glbModel.DebugGlbDownloader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The drivers that call fixed platform hosts, run as a user would with those hosts on this machine (FixedHosts). */
class FixedHostDriversTest {
    static final String DAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * One 64-pixel tile: a face made of it is 64 wide, a face merged from 2×2 of them is 128.
     */
    static final byte[] TILE = TileServer.jpeg(64, 64, Color.ORANGE);
    /**
     * Face order that assertView uses when a test names none.
     */
    static final String[] LETTERS = {"r", "l", "u", "d", "f", "b"};
    /** A noisy photo: over the 10 KB a face must weigh for Wuhankb, over 1 KB merged or not for Whhhsy. */
    static final byte[] PHOTO = photo();
    /**
     * Shared by every test, so its request log grows across them; checks use contains.
     */
    static FixedHosts hosts;
    /**
     * Static, so it lives for the whole class, unlike dir, which is fresh for each test.
     */
    @TempDir static Path store;
    @TempDir Path dir;

    @BeforeAll
    static void start() throws Exception {
        hosts = new FixedHosts(store, "zfb.4dkankan.com", "zfb.4dage.com", "msale.58.com", "wos.anjukestatic.com", "holo-cdn-prod.holoworld.com.cn",
                "zfb.csmjzs.com", "collect.leyoujia.com", "modelcdn2.3dnest.cn", "infocdn2.3dnest.cn", "open.realsee.com", "airpano.org.cn", "www.airpano.ru",
                "vr.3d66.com", "www.720yun.com", "ssl-player2.720static.com", "ssl-panoimg1.720static.com", "vr.justeasy.cn", "vrpic.justeasy.cn", "vrimg.justeasy.cn",
                "www.qnshow.com", "qnshow2022.oss-cn-beijing.aliyuncs.com", "vr.quanjing.com", "my.realsee.cn", "www.skypixel.com",
                "www.upvr.net", "render.pano.example", "vr-api.wuhankb.com", "vr.wuhankb.com", "web.xiaohongwu.com", "gateway.ikongjian.com",
                "ikj-rsvr-prod.oss-cn-beijing.aliyuncs.com", "cloudflare1.360gigapixels.com", "www.youtube.com", "media-t.720static.com", "api.bilibili.com");
    }

    @AfterAll
    static void stop() { if (hosts != null) hosts.close(); }

    /** Answers the paths (with query) matching each regex: a String as UTF-8 text, a byte[] as is; anything else is 404. */
    static void serve(Object... regexAndBody) {
        hosts.serve(path -> {
            // Pairs are tried in order and the first match wins; matches() needs the whole path
            // with query, so "?" in a regex must be escaped, as in "getInfo\\?num=".
            for (int i = 0; i < regexAndBody.length; i += 2) {
                if (!path.matches((String) regexAndBody[i])) continue;
                // A String becomes UTF-8 bytes; any other value is cast to byte[], and a wrong
                // type ends in ClassCastException.
                return regexAndBody[i + 1] instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) regexAndBody[i + 1];
            }
            return null;
        });
    }

    /** Runs the driver in the working folder with the hosts mapped to this machine and returns the download folder. */
    Path run(Class<?> driver, String... args) throws Exception {
        // args go to the driver's main, e.g. the page url for drivers that take one.
        ChildJvm run = ChildJvm.run(dir, driver, hosts.properties, args);
        assertEquals(0, run.exit, run.output);
        return dir.resolve("全景六面图下载");
    }

    /** The six faces of side pixels in the project's folder (format: %s the face, r l u d f b unless named), and the view's 2:1 panorama beside them. */
    static void assertView(Path project, String folder, String face, int side, String sphere, String... faces) throws IOException {
        // Named faces replace the letters, e.g. right, left, up, down, front, back.
        for (String letter : faces.length == 0 ? LETTERS : faces) {
            Path file = project.resolve(folder).resolve(String.format(face, letter));
            assertTrue(Files.isRegularFile(file), file.toString());
            // Width proves how the face was built: 64 from one TILE, 128 from four merged.
            assertEquals(side, ImageIO.read(file.toFile()).getWidth(), file.toString());
        }
        try (DirectoryStream<Path> found = Files.newDirectoryStream(project.resolve("2_1全景图"), sphere)) {
            // Only the first match is read; next() fails the test when no panorama matches.
            BufferedImage image = ImageIO.read(found.iterator().next().toFile());
            assertEquals(2 * image.getHeight(), image.getWidth(), sphere);
        }
    }

    @Test
    void fourDkankanTakesNumberedImagesUntilTheFirstMissing() throws Exception {
        // 0.jpg to 2.jpg answer and 3.jpg gives 404, which must end the numbered probe.
        serve("/api/scene/getInfo\\?num=zfb-3v638xg6i", "{'data':{'sceneName':'四维看看'}}", "/images/imageszfb-3v638xg6i/pan/high/[0-2]\\.jpg", TILE);
        Path project = run(A4dkankanService.class).resolve(DAY + "四维看看");
        for (int i = 0; i < 3; i++) assertTrue(Files.isRegularFile(project.resolve(i + "_.jpg")), i + "_.jpg");
        // The 404 ended the loop without writing a fourth file.
        assertFalse(Files.exists(project.resolve("3_.jpg")));
    }

    /** The image host does not resolve: the driver ends at the first failed probe instead of probing on. */
    @Test
    void fourDkankanEndsWhenTheImageHostIsUnreachable() throws Exception {
        serve("/api/scene/getInfo\\?num=zfb-3v638xg6i", "{'data':{'sceneName':'四维看看'}}");
        Map<String, String> properties = new HashMap<>(hosts.properties);
        // The JDK's hosts file property overrides name lookup in the child: only localhost and the
        // api host resolve, so getInfo still answers while every other fixed host fails to
        // resolve.
        properties.put("jdk.net.hosts.file", Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost zfb.4dkankan.com\n").toString());
        // Started rather than run, so a driver that keeps probing can be bounded by the wait
        // below; its output goes to run.log.
        Process process = ChildJvm.start(dir, dir.resolve("run.log"), A4dkankanService.class, properties);
        // A driver still probing after a minute fails the test, with run.log as the message.
        boolean ended = process.waitFor(1, TimeUnit.MINUTES);
        // Kills the child either way, so a stuck driver does not outlive the test.
        process.destroyForcibly();
        assertTrue(ended, Files.readString(dir.resolve("run.log")));
        // Reached only when the child ended, so exitValue does not throw.
        assertEquals(0, process.exitValue());
    }

    @Test
    void fiftyEightDownloadsEachShootSpot() throws Exception {
        // Face urls on the fixed host name itself; SPOT is replaced by a or b for each spot.
        String faces = "['https://msale.58.com/pic/SPOT/r.jpg','https://msale.58.com/pic/SPOT/l.jpg','https://msale.58.com/pic/SPOT/u.jpg',"
                + "'https://msale.58.com/pic/SPOT/d.jpg','https://msale.58.com/pic/SPOT/f.jpg','https://msale.58.com/pic/SPOT/b.jpg']";
        serve("/esf-ajax/pano/v/pano_info\\?p=qjip1bfekakgo55a&type=102&entry_source=esf_fangyuan_tw", "{'result':{'vrdata':{'HouseData':{'Info':{'Name':'五八房源'},"
                + "'ShootSpots':[{'Name':'客厅','PanoImagesUrl':" + faces.replace("SPOT", "a") + "},{'Name':'卧室','PanoImagesUrl':" + faces.replace("SPOT", "b") + "}]}}}}",
                "/pic/[ab]/[rludfb]\\.jpg", TILE);
        Path project = run(A58Service.class).resolve(DAY + "五八房源（58）");
        // This driver names faces right through back and saves them as PNG.
        for (String view : new String[]{"客厅", "卧室"}) assertView(project, view, view + "_%s.png", 64, view + ".jpg", "right", "left", "up", "down", "front", "back");
    }

    @Test
    void anjukeAerialDownloadsEachCamera() throws Exception {
        // Keys come in an order other than r l u d f b, yet the saved files must carry the right
        // letters.
        String faces = "{'behind':'https://wos.anjukestatic.com/CAM/b.jpg','left':'https://wos.anjukestatic.com/CAM/l.jpg','front':'https://wos.anjukestatic.com/CAM/f.jpg',"
                + "'right':'https://wos.anjukestatic.com/CAM/r.jpg','up':'https://wos.anjukestatic.com/CAM/u.jpg','down':'https://wos.anjukestatic.com/CAM/d.jpg'}";
        serve("/quoNmLkJqys/aerial/20240906172339801_57721", "{'cameras':[{'name':'鸟瞰一','images':" + faces.replace("CAM", "a") + "},{'name':'鸟瞰二','images':" + faces.replace("CAM", "b") + "}]}",
                "/[ab]/[rludfb]\\.jpg", TILE);
        Path project = run(AAjkNKService.class).resolve(DAY + "XXX项目（安居客鸟瞰图）");
        for (String view : new String[]{"鸟瞰一", "鸟瞰二"}) assertView(project, view, view + "_%s.jpg", 64, view + ".jpg");
    }

    /** Views p0 to p10 of the fixed work: p0 and p1 are served, the rest stay empty. The driver names its download folder "null". */
    @Test
    void holoWatcherMergesTheTwoByTwoTilesOfEachView() throws Exception {
        // Only p0 and p1 answer, each face as four tiles such as r0_0 to r1_1 under 3_2x2, so
        // faces come out 128 wide.
        serve("/datastore/36f5ecc7-f92a-4a5f-83e4-dcd7cc70aa87/latest/panorama/p[01]/3_2x2/[rludfb][01]_[01]\\.jpg", TILE);
        run(AHoloWatcherService.class);
        // The date appears twice: as the project prefix and after the work's name.
        Path project = dir.resolve("null/全景六面图下载/" + DAY + "全息空间" + DAY);
        for (String view : new String[]{"0", "1"}) assertView(project, view, view + "_%s.png", 128, view + ".jpg");
        // p2 had no tiles, so no third panorama was written.
        assertFalse(Files.exists(project.resolve("2_1全景图/2.jpg")));
    }

    @Test
    void mjjzReadsTheSceneListTheHousePageNames() throws Exception {
        // The page's embedpano call points at the scene xml; each scenes element gives a folder
        // name and a title.
        serve("/web/house_mobile.aspx\\?number=h32024102518404064327664", "<html><head><title>名家装饰</title></head><script>embedpano({xml: '/vr/h3/scene.xml', target: 'pano'});</script></html>",
                "/vr/h3/scene.xml", "<krpano><scenes name='s1' scene_name='客厅'></scenes><scenes name='s2' scene_name='卧室'></scenes></krpano>",
                "/vr/h3/scene/s[12]/s[12].tiles/pano_[rludfb]\\.jpg", TILE);
        Path project = run(AMJJZService.class).resolve(DAY + "名家装饰");
        // The 0? glob accepts whatever single-digit index the driver puts before the title.
        for (String view : new String[]{"客厅", "卧室"}) assertView(project, "瓦片_" + view, view + "_%s.png", 64, "0?_" + view + ".jpg");
    }

    @Test
    void leYouJiaFollowsTheHouseInfoToTheVersionedSettings() throws Exception {
        // The model folder is named by the vrId; version.txt selects v3, under which settings and
        // face files live.
        String model = "/c14c08ac_0Vu4_b6f9/";
        serve("/vr/vr-house-info\\?vrId=c14c08ac_0Vu4_b6f9", "{'code':0,'data':{'title':'乐有家房源'}}", model + "version.txt", "{'version':'v3'}",
                model + "v3/settings.txt", "{'locations':{'points':[{'locationid':'p1'},{'locationid':'p2'}]}}", model + "v3/locations/pc/2048/p[12]_[0-5]\\.jpg", TILE);
        Path project = run(ALeYouJiaService.class).resolve(DAY + "乐有家房源（乐有家）");
        for (String view : new String[]{"p1", "p2"}) assertView(project, "瓦片_" + view, view + "_%s.png", 64, view + ".jpg");
    }

    @Test
    void beikeTakesThePanoramaListOutOfThePageConfig() throws Exception {
        // Only down is a full url. The regex below matches only without "?v=1", so the other faces
        // must be fetched from the down url with the query dropped and the letter changed.
        String list = "[{'index':0,'up':'U','down':'https://open.realsee.com/pano/0/d.jpg?v=1','left':'L','right':'R','back':'B','front':'F'},"
                + "{'index':1,'up':'U','down':'https://open.realsee.com/pano/1/d.jpg?v=1','left':'L','right':'R','back':'B','front':'F'}]";
        // The list sits in an HTML comment inside a template script; single quotes become double
        // so the config is real JSON.
        serve("/ke/roRa3x0OKLP3VPjX/wy1O9qWYl6zuPhRhmTpayQ2FoJEv3gGV/", "<html><head><title>贝壳 样板间</title></head><script id=\"state-page-config\" type=\"text/x-template\"><!--"
                + "{\"firstscreen\":{\"defaultWork\":{\"panorama\":{\"list\":" + list.replace('\'', '"') + "}}}}--></script></html>", "/pano/[01]/[rludfb]\\.jpg", TILE);
        Path project = run(ABeiKeHXService.class).resolve(DAY + "贝壳样板间（如视）");
        // Views are numbered from 1 though indices start at 0.
        for (String view : new String[]{"1", "2"}) assertView(project, "瓦片_" + view, view + "_%s.png", 64, view + ".jpg");
    }

    @Test
    void airpanoReadsTheTourOnOneHostAndTakesTheFacesFromTheOther() throws Exception {
        // The JDK's server reads the urls' "//files" as an authority, so its paths start after it.
        serve("/maldives-07-2022/tour_hi.xml", "<tour><tourSettings eng='Maldives'></tourSettings><scene folder='v1' titleeng='Beach'></scene></tour>",
                "/maldives-07-2022/panos/hi/v1/_[rludfb]\\.jpg", TILE);
        Path project = run(AAirpanoService.class).resolve(DAY + "Maldives（Airpano）");
        assertView(project, "v1_Beach", "v1_Beach_%s.jpg", 64, "v1_Beach.jpg");
    }

    @Test
    void threeD66ReadsThePageOrTheNextApi() throws Exception {
        // Both routes in one serve: groupsTextJson in the page, and the indexPage api used for a
        // /vr/next/ url.
        serve("/vr/page.html", "<html><head><meta name='keywords' content='三维样板间'></head><script>var groupsTextJson={'默认分组':["
                        + "{img:'https://vr.3d66.com/pano/a/thumb.jpg',name:'客厅',sceneName:'s1'},{img:'https://vr.3d66.com/pano/b/thumb.jpg',name:'卧室',sceneName:'s2'},],};</script></html>",
                "/v2/vr/web_vr_preview/indexPage", "{'data':{'vr_info':{'vr_name':'下一代'},'img_list':[{'img_name':'书房.jpg','res_thumb_img':'https://vr.3d66.com/pano/c/thumb.jpg'}]}}",
                "/pano/[abc]/list/l2_[rludfb]_[12]_[12]\\.jpg", TILE);
        // l2 tiles are 2×2 at 64 pixels, so faces come out 128 wide.
        Path base = run(A3d66Service.class, "https://vr.3d66.com/vr/page.html");
        run(A3d66Service.class, "https://vr.3d66.com/vr/next/7");
        for (String view : new String[]{"1_客厅", "2_卧室"}) assertView(base.resolve(DAY + "三维样板间（溜溜全景）"), "瓦片_" + view, "瓦片_" + view + "_%s.png", 128, view + ".jpg");
        assertView(base.resolve(DAY + "下一代（溜溜全景）"), "瓦片_1_书房", "瓦片_1_书房_%s.png", 128, "1_书房.jpg");
        // indexPage must be reached by POST, not GET.
        assertTrue(hosts.requests().contains("POST /v2/vr/web_vr_preview/indexPage"));
    }

    /** A /t/ work with int tiles, a /vr/ work with only mobile faces, and a roma work with zero-padded tiles. */
    @Test
    void yun720TakesTilesMobileFacesOrRomaTiles() throws Exception {
        // The xml string pairs panoId 55 with 901/imgs and names the cdnDomain1 base
        // /resource/prod/t1/901/, which is where the tiles below are served.
        serve("/t/t1", "<html><head><title>七二零全景</title></head><script type=\"text/javascript\">window.__INITIAL_STATE__ = {\"state\":{\"product\":{\"config\":{\"category\":"
                        + "\"[{'title':'一楼','scenes':[{'name':'客厅','panoId':55,'thumb':'/resource/prod/t1/imgs/thumb.jpg','id':'t1'}]}]\"}}},'xml':\"tour.xml 55/901/imgs cdnDomain1%/resource/prod/t1/901/\"};</script></html>",
                "/resource/prod/t1/901/imgs/[rludfb]/l[12]/[12]/l[12]_[rludfb]_[12]_[12]\\.jpg", TILE,
                "/vr/v2", "<html><script>window.data = {\"json\":\"vr/v2/tour.json\"};</script></html>",
                "/vr/v2/tour.json", "{'name':'手机六面','scenes':[{'name':'客厅','path':'/resource/prod/v2','cdnDomain':1,'multires':{}}]}",
                "/resource/prod/v2/imgs/mobile_[rludfb]\\.jpg", TILE,
                "/vr/roma.r3/config.json", "{'data':{'name':'罗马','panos':[{'name':'客厅','url':'https://ssl-panoimg1.720static.com/roma/r3/preview.jpg'}]}}",
                "/roma/r3/[rludfb]/l[12]/0[12]/l[12]_[rludfb]_0[12]_0[12]\\.jpg", TILE);
        // Three url shapes, one run each; every run writes into the same download root.
        Path base = run(A720yunService.class, "https://www.720yun.com/t/t1");
        run(A720yunService.class, "https://www.720yun.com/vr/v2");
        run(A720yunService.class, "https://www.720yun.com/vr/roma.r3/");
        assertView(base.resolve(DAY + "七二零全景"), "瓦片_1_一楼_客厅", "瓦片_1_一楼_客厅_%s.png", 128, "1_一楼_客厅.jpg");
        // Mobile faces are single 64-pixel images saved as .jpeg.
        assertView(base.resolve(DAY + "手机六面"), "瓦片_1_客厅", "1_客厅_%s.jpeg", 64, "1_客厅.jpg");
        assertView(base.resolve(DAY + "罗马"), "瓦片_1_客厅", "瓦片_1_客厅_%s.png", 128, "1_客厅.jpg");
    }

    /** The middle scene's thumb has no imgs folder: it is left out, and the scene after it still downloads. */
    @Test
    void yun720SkipsASceneWhoseThumbHasNoImgsFolder() throws Exception {
        // 阳台's thumb path lacks the imgs folder, and the xml string lists folders only for panoIds
        // 55 and 56.
        serve("/t/t4", "<html><head><title>缺图全景</title></head><script type=\"text/javascript\">window.__INITIAL_STATE__ = {\"state\":{\"product\":{\"config\":{\"category\":"
                        + "\"[{'title':'一楼','scenes':[{'name':'客厅','panoId':55,'thumb':'/resource/prod/t1/imgs/thumb.jpg','id':'t1'},{'name':'阳台','panoId':57,'thumb':'/resource/prod/t2/thumb.jpg','id':'t2'},"
                        + "{'name':'卧室','panoId':56,'thumb':'/resource/prod/t3/imgs/thumb.jpg','id':'t3'}]}]\"}}},'xml':\"tour.xml 55/901/imgs 56/903/imgs cdnDomain1%/resource/prod/t1/901/ cdnDomain1%/resource/prod/t3/903/\"};</script></html>",
                "/resource/prod/t[13]/90[13]/imgs/[rludfb]/l[12]/[12]/l[12]_[rludfb]_[12]_[12]\\.jpg", TILE);
        Path project = run(A720yunService.class, "https://www.720yun.com/t/t4").resolve(DAY + "缺图全景");
        assertView(project, "瓦片_1_一楼_卧室", "瓦片_1_一楼_卧室_%s.png", 128, "1_一楼_卧室.jpg");
        // The skipped scene leaves no folder at all.
        assertFalse(Files.exists(project.resolve("瓦片_1_一楼_阳台")));
    }

    /** The dealinfo page, and the iframe's saved divJianE.txt, list the scenes in styled divs. */
    @Test
    void jianETakesTheScenesOfTheDealinfoPageOrTheSavedIframeDivs() throws Exception {
        // Each scene is a div whose inline background-image gives the thumb and whose
        // contenteditable child gives the title.
        String div = "<div style='background-image: url(\"https://vrimg.justeasy.cn/d/SCENE/tiles/thumb.jpg\"); width: 80px; height: 80px;'><div contenteditable='false'>TITLE</div></div>";
        serve("/dealinfo/9.html", "<html><head><title>成交案例</title></head><body>" + div.replace("SCENE", "a").replace("TITLE", "客厅") + div.replace("SCENE", "b").replace("TITLE", "卧室") + "</body></html>",
                "/d/[abc]/tiles/[rludfb]/l2_[rludfb]_[12]_[12]\\.jpg", TILE);
        // Written into the child's working folder, where the iframe route reads it.
        Path file = dir.resolve("src/main/resources/static/divJianE.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, div.replace("SCENE", "c").replace("TITLE", "书房"));
        Path base = run(AJianEService.class, "https://vr.justeasy.cn/dealinfo/9.html");
        // Nothing is served for /iframe/9.html, so scene c comes only from the saved divJianE.txt.
        run(AJianEService.class, "https://vr.justeasy.cn/iframe/9.html");
        for (String view : new String[]{"1_客厅", "2_卧室"}) assertView(base.resolve(DAY + "成交案例（建E）"), "瓦片_" + view, "瓦片_" + view + "_%s.png", 128, view + ".jpg");
        assertView(base.resolve(DAY + "iframe项目（建E）"), "瓦片_1_书房", "瓦片_1_书房_%s.png", 128, "1_书房.jpg");
    }

    /** Its list holds one justeasy work: a /view page whose scenes' thumbs lie on vrpic and tiles on vrimg. */
    @Test
    void autoDownloadHandsItsListToTheJianEDriver() throws Exception {
        // Quotes become \", so the JSON can sit inside a JavaScript string in the page.
        String response = "{'response':{'data':{'scenelist':[{'name':'一楼','list':[{'name':'客厅','path':'v/a/tiles/'}]}]}}}".replace("'", "\\\"");
        serve("/view/1op7f9x18061y351-1791801783.html", "<html><head><title>建E全景</title></head><script>var data = \"" + response + "\";</script></html>",
                "/v/a/tiles/[rludfb]/l1_[rludfb]_[12]_[12]\\.jpg", TILE);
        // No args: the driver's own list names the work.
        Path base = run(A1AutoDownload.class);
        assertView(base.resolve(DAY + "建E全景（建E）"), "瓦片_1_客厅", "瓦片_1_客厅_%s.png", 128, "1_客厅.jpg");
    }

    static byte[] photo() {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same bytes on every run; random pixels defeat JPEG compression
        // and keep the file large.
        Random random = new Random(18);
        for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) image.setRGB(x, y, random.nextInt(1 << 24));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "jpg", out); } catch (IOException e) { throw new AssertionError(e); }
        return out.toByteArray();
    }

    /** The photo wherever the regex is found; with a level group first and two more, only rows and columns up to the level (1 or 2). */
    static void photos(String regex) {
        Pattern pattern = Pattern.compile(regex);
        hosts.serve(path -> {
            Matcher m = pattern.matcher(path);
            // find() rather than matches(), so a regex can match part of the path; the callers
            // anchor the end with $.
            if (!m.find()) return null;
            if (m.groupCount() < 3) return PHOTO;
            int level = Integer.parseInt(m.group(1));
            // Groups are level, row, column: l2/02/l2_b_02_02 gives 2, 2, 2 and is served; l3, or
            // row or column 3 at any level, gives 404 and stops the driver's probe.
            return level <= 2 && Integer.parseInt(m.group(2)) <= level && Integer.parseInt(m.group(3)) <= level ? PHOTO : null;
        });
    }

    /**
     * The project folder for today's date under the download root.
     */
    Path project(String name) { return dir.resolve("全景六面图下载").resolve(DAY + name); }

    /** The one folder in the folder (named by the program from a name this test does not spell out). */
    static Path only(Path folder) throws IOException {
        // reduce throws as soon as a second entry appears, and orElseThrow fails on an empty
        // folder, so exactly one entry passes.
        try (Stream<Path> found = Files.list(folder)) { return found.reduce((a, b) -> { throw new AssertionError(a + " and " + b); }).orElseThrow(); }
    }

    @Test
    void qnNamesEachNodeByItsAltAndEnds() throws Exception {
        // index.php names data/node_data.js relative to /exhi/v1/.
        hosts.text("/exhi/v1/index.php", "<script src='data/node_data.js'></script>");
        // Titles come from the first map; the second repeats the node keys and ends with an END
        // entry.
        hosts.text("/exhi/v1/data/node_data.js", "var node_init_data = {'node_ab12':{'alt':'客厅'},'node_cd34':{'alt':'卧室'}};\n"
                + "var node_init_data2 = {'node_ab12':{'template':'t','desc':'d'},'node_cd34':{'template':'t','desc':'d'},'END':'END'};");
        photos("/nodes/node_(?:ab12|cd34)/pano/node_\\w+/[rludbf]/l(\\d)/(\\d\\d)/l\\d_[rludbf]_\\d\\d_(\\d\\d)\\.jpg$");
        run(AQNService.class);
        assertStitched(project("QN" + DAY), "客厅", "客厅_%2$s.png", "客厅.jpg");
        assertStitched(project("QN" + DAY), "卧室", "卧室_%2$s.png", "卧室.jpg");
        // Last face, deepest level, highest row and column: the driver went through to the end of
        // level 2.
        assertTrue(hosts.requests().contains("GET /nodes/node_cd34/pano/node_cd34/b/l2/02/l2_b_02_02.jpg"));
    }

    @Test
    void quanjingTakesTheDeepestLevelAndTheDetailTitle() throws Exception {
        hosts.text("/topic/150", "<title>西湖 全景</title><div id='_ResultTable'><img src='https://vr.quanjing.com/360pic/xihu01.jpg'></div>");
        // The detail page is served at the double-slash path the driver requests.
        hosts.text("/image//xihu01", "<title>断桥</title><div class='cont_lef'><h3>断桥 残雪</h3></div>");
        photos("/360/xihu01/[rludbf]/l(\\d)/(\\d+)/l\\d_[rludbf]_\\d+_(\\d+)\\.jpg$");
        run(AQuanjingService.class);
        // The heading's space is dropped: "断桥 残雪" becomes 断桥残雪.
        assertStitched(project("西湖全景"), "断桥残雪", "断桥残雪_%2$s.png", "断桥残雪.jpg");
        assertTrue(hosts.requests().contains("GET /360/xihu01/b/l2/2/l2_b_2_2.jpg"));
    }

    @Test
    void quanjingSkipsADetailPageWithoutHeadingAndGoesOn() throws Exception {
        hosts.text("/topic/151", "<title>孤山 全景</title><div id='_ResultTable'><img src='https://vr.quanjing.com/360pic/gushan01.jpg'>"
                + "<img src='https://vr.quanjing.com/360pic/gushan02.jpg'></div>");
        // This detail page has no cont_lef heading; gushan01 is skipped and the run must still
        // exit 0.
        hosts.text("/image//gushan01", "<title>孤山</title><p>孤山</p>");
        hosts.text("/image//gushan02", "<title>放鹤亭</title><div class='cont_lef'><h3>放鹤亭</h3></div>");
        photos("/360/gushan0\\d/[rludbf]/l(\\d)/(\\d+)/l\\d_[rludbf]_\\d+_(\\d+)\\.jpg$");
        run(AQuanjingService.class);
        assertStitched(project("孤山全景"), "放鹤亭", "放鹤亭_%2$s.png", "放鹤亭.jpg");
    }

    @Test
    void realseeFollowsThePreviewUrlOfTheSpaceAndConvertsAvifFaces() throws Exception {
        hosts.text("/api/gateway?lang=&pathname=getSpaceDetail&resource_code=D4MLdWZyKuQBAnEh3m", "{'data':{'preview_url':'https://my.realsee.cn/work-mvr/w1'}}");
        hosts.text("/work/w1", "<script>window.__data=\"{\\\"works\\\":{\\\"work\\\":{\\\"name\\\":\\\"样板间\\\",\\\"base_url\\\":\\\"https://my.realsee.cn/realsee/\\\","
                + "\\\"panorama\\\":{\\\"list\\\":[{\\\"index\\\":\\\"0\\\",\\\"hash\\\":\\\"h0\\\"}]},\\\"picture_url\\\":\\\"p.jpg\\\"}}}\"</script>");
        // ffmpeg re-encodes PHOTO as a still AVIF image with the libaom encoder, so this test
        // needs ffmpeg with libaom on the PATH.
        Path jpeg = Files.write(dir.resolve("face.jpg"), PHOTO), avif = dir.resolve("face.avif");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", jpeg.toString(), "-c:v", "libaom-av1", "-still-picture", "1", avif.toString()).inheritIO().start().waitFor());
        byte[] faces = Files.readAllBytes(avif);
        Files.delete(jpeg);
        Files.delete(avif);
        // AVIF bytes behind .jpg names, so the driver must decode AVIF before it can stitch.
        hosts.serve(path -> path.matches("/realsee/images/cube_2048/0/h0/0_[rludbf]\\.jpg") ? faces : null);
        run(ARealseeService.class);
        assertStitched(project("样板间（如视）"), "瓦片_1", "1_%2$s.png", "1.jpg");
    }

    @Test
    void skypixelSavesTheFacesOfTheXmlUnderTheTitle() throws Exception {
        String id = "/api/v2/photo-360s/25aa6dd7-6dea-4d23-be33-8ac5c73d4b98";
        StringBuilder xml = new StringBuilder("<cube>");
        // One element per face in the order left, front, right, back, up, down, each with a url
        // attribute.
        for (String face : new String[]{"left", "front", "right", "back", "up", "down"}) xml.append("<").append(face).append(" url='https://www.skypixel.com/faces/").append(face).append(".jpg'/>");
        hosts.text(id + ".xml", xml + "</cube>");
        hosts.text(id, "{'data':{'item':{'title':'航拍西湖'}}}");
        photos("/faces/[a-z]+\\.jpg$");
        run(ASkypixelService.class);
        Path project = project("航拍西湖");
        // Faces keep their xml names, in a folder named after the title.
        for (String face : new String[]{"left", "front", "right", "back", "up", "down"}) assertTrue(Files.isRegularFile(project.resolve("航拍西湖/" + face + ".jpg")), face);
        BufferedImage sphere = ImageIO.read(project.resolve("2_1全景图/航拍西湖.jpg").toFile());
        assertEquals(2 * sphere.getHeight(), sphere.getWidth());
    }

    @Test
    void upvrProbesTheLevelOfEachThumb() throws Exception {
        hosts.text("/index.php/Product/Index/index/id/207271", "<title>\"展厅\"</title><ul class='thumb_group'>"
                + "<li style=\"background-image:url('//www.upvr.net/pano/zt1/preview.jpg')\"><span>大厅</span></li></ul>");
        // Levels n1 and n2, with rows and columns limited by photos; any n3 tile answers 404.
        photos("/pano/zt1/[rludbf]/n(\\d)/(\\d+)/[rludbf]_\\d+_(\\d+)\\.jpg$");
        run(AUPVRService.class);
        assertStitched(project("展厅"), "大厅", "大厅_%2$s.png", "大厅.jpg");
        // d_2_2 under n2 shows the probe settled on level 2.
        assertTrue(hosts.requests().contains("GET /pano/zt1/d/n2/2/d_2_2.jpg"));
    }

    @Test
    void upvrFinishesTheStartedDownloadsWhenALaterThumbCannotBeReached() throws Exception {
        hosts.text("/index.php/Product/Index/index/id/207271", "<title>\"展厅\"</title><ul class='thumb_group'>"
                + "<li style=\"background-image:url('//www.upvr.net/pano/zt1/preview.jpg')\"><span>大厅</span></li>"
                + "<li style=\"background-image:url('//127.0.0.1:1/pano/zt2/preview.jpg')\"><span>二楼</span></li></ul>");
        photos("/pano/zt1/[rludbf]/n(\\d)/(\\d+)/[rludbf]_\\d+_(\\d+)\\.jpg$");
        run(AUPVRService.class);
        assertStitched(project("展厅"), "大厅", "大厅_%2$s.png", "大厅.jpg");
    }

    @Test
    void whhhsyMergesTheHighestLevelOfEachScene() throws Exception {
        // data.js lists one scene, 0-hall; its tiles exist at levels 0 and 1, two rows and two
        // columns for each face.
        hosts.serve(path -> path.matches("/index/[^/]+/data\\.js") ? "var APP_DATA = {\"scenes\":[{\"id\":\"0-hall\",\"name\":\"大厅\"}]};".getBytes(StandardCharsets.UTF_8)
                : path.matches("/index/[^/]+/tiles/0-hall/[01]/[fblrud]/[01]/[01]\\.jpg") ? PHOTO : null);
        run(AWhhhsyService.class);
        // On systems that do not treat "E:\" as a drive, the whole backslashed name is one folder
        // inside dir.
        Path root = only(dir.resolve("E:\\NEW\\IDEA\\全景六面图下载"));
        // Date, then a name the program builds, then （示例公司）.
        assertTrue(root.getFileName().toString().matches(DAY + ".+（示例公司）"), root.toString());
        for (String face : "fblrud".split("")) assertTrue(Files.isRegularFile(root.resolve("0_大厅/0_大厅_" + face + ".jpg")), face);
        BufferedImage sphere = ImageIO.read(root.resolve("2_1全景图/0_大厅.jpg").toFile());
        assertEquals(2 * sphere.getHeight(), sphere.getWidth());
    }

    @Test
    void wuhankbDownloadsTheFacesOfTheAlbumInfo() throws Exception {
        // The title's space becomes _ in the project folder name.
        hosts.text("/api/main/album/info", "{'code':0,'data':{'albumInfo':{'albumTitle':'武汉 光谷','categoryList':[{'pictureList':["
                + "{'picTitle':'广场','tilePath':'https://vr.wuhankb.com/tiles/gc/'}]}]}}}");
        photos("/tiles/gc/pano_[rludfb]\\.jpg$");
        run(AWuhankbService.class);
        Path root = dir.resolve("E:\\NEW\\IDEA\\全景六面图下载").resolve(DAY + "武汉_光谷");
        String faces = "rludfb";
        // Faces are named index_letter, e.g. 0_r.jpg, inside a view folder numbered 001.
        for (int i = 0; i < 6; i++) assertTrue(Files.isRegularFile(root.resolve("001_广场/" + i + "_" + faces.charAt(i) + ".jpg")));
        assertTrue(Files.isRegularFile(root.resolve("2_1全景图/001_广场.jpg")));
        // album/info must be reached by POST.
        assertTrue(hosts.requests().contains("POST /api/main/album/info"));
    }

    @Test
    void xhwAsksTheCategoriesOfTheAlbum() throws Exception {
        hosts.text("/BASEURL/hozo-album/api/album/info", "{'params':{'albumInfo':{'categoryList':[{'id':7}],'collectionSettings':{'colId':42},'colTitle':'小屋'}}}");
        hosts.text("/BASEURL/hozo-album/api/album/pic/category/info", "{'params':[{'pictureList':[{'picTitle':'客厅','tilePath':'https://web.xiaohongwu.com/tiles/kt/'}]}]}");
        photos("/tiles/kt/pano_[rludbf]\\.jpg$");
        run(AXHWService.class);
        // The panorama takes a number before the view name: 1_客厅.jpg.
        assertStitched(project("小屋小红屋"), "瓦片_客厅", "客厅_%2$s.png", "1_客厅.jpg");
    }

    @Test
    void ikongjianHandsEachBackFaceToTheDownloadRoute() throws Exception {
        hosts.text("/rsvr-api/api/v1/rs_vr/user?pkgNo=PK01424422", "{'data':{'addr':'光谷一号'}}");
        // data is a JSON string inside JSON; it gives only the back face, and the other faces are
        // requested beside it under base/vc9.
        hosts.text("/rsvr-api/api/v1/rs_vr/work_json?pkgNo=PK01424422&type=1", "{'data':\"{'vr_code':'vc9','panorama':{'list':[{'index':'0','back':'images/h0/0_b.jpg'}]}}\"}");
        photos("/rsVr/PK01424422/base/vc9/images/h0/0_[rludbf]\\.jpg$");
        run(AikongjianService.class);
        assertStitched(project("光谷一号"), "瓦片_0", "0_%2$s.png", "01_0.jpg");
    }

    @Test
    void atestSavesTheTile() throws Exception {
        // find with a $ anchor, so ?orig= must close the path with an empty value.
        photos("/pano/sampleuser/01603645_PICC-jpg/cube/right/tile/512/2/2/1\\.jpg\\?orig=$");
        run(Atest.class);
        // The saved file must hold the served bytes unchanged.
        assertArrayEquals(PHOTO, Files.readAllBytes(dir.resolve("AAA.jpeg")));
    }

    /** The only way to the host is the SOCKS proxy on localhost:10808. */
    @Test
    void downloadMp4GoesThroughTheProxy() throws Exception {
        // The embed path answers with PHOTO; only byte equality is checked.
        photos("^/embed/KzE-OUYbfpk$");
        // Destroyed in finally, so a failing run does not leave the proxy process running.
        Process socks = FixedHosts.socks(10808);
        try {
            run(ADownloadMp4.class);
        } finally {
            socks.destroy();
        }
        assertArrayEquals(PHOTO, Files.readAllBytes(dir.resolve("video.mp4")));
    }

    @Test
    void debugGlbDownloaderSavesTheTexture() throws Exception {
        photos("^/3dmodel/cc4jkztuuu0/6/2e91cebf46a8d0d8af135f4c5989e02c\\.png$");
        run(DebugGlbDownloader.class);
        assertArrayEquals(PHOTO, Files.readAllBytes(dir.resolve("D:\\glb_download\\texture.jpg")));
        // Header names are stored lower-cased, so referer is looked up in lower case.
        assertEquals("https://www.720yun.com/vr/de9j5gwtwa5", hosts.https.lastHeaders.get("referer"));
    }

    /**
     * The comment api answers only requests signed with the mixin key of the nav keys (Bilibili's published example:
     * img 7cd08…, sub 4932c… give ea1db…). Page one has the pinned comment and a root with one reply previewed of three,
     * page two repeats the pinned one; the other two replies come from reply/reply.
     */
    @Test
    void biliCrawlsSignedPagesAndRepliesIntoTheWorkbook() throws Exception {
        // aid 114 becomes the oid of the comment requests; owner mid 99 and the title name the
        // workbook.
        hosts.text("/x/web-interface/view?bvid=BV1RdkFBAEtL", "{'code':0,'data':{'aid':114,'title':'测试 视频','owner':{'mid':99}}}");
        // code -101 still carries the two image urls, which is all the driver takes from nav.
        hosts.text("/x/web-interface/nav", "{'code':-101,'data':{'wbi_img':{'img_url':'https://i0.hdslb.com/bfs/wbi/7cd084941338484aae1ad9425b84077c.png',"
                + "'sub_url':'https://i0.hdslb.com/bfs/wbi/4932caff0ff746eab6f01bf08b70ac45.png'}}}");
        String pinned = comment("1", "置顶", 0, "");
        // The full replies of root 2, asked for with ps=20 and pn=1.
        hosts.text("/x/v2/reply/reply?oid=114&type=1&root=2&ps=20&pn=1", "{'code':0,'data':{'replies':[" + comment("21", "一", 0, "") + "," + comment("22", "二", 0, "") + "," + comment("23", "三", 0, "") + "]}}");
        hosts.serve(path -> {
            if (!path.startsWith("/x/v2/reply/wbi/main?")) return null;
            Map<String, String> query = new TreeMap<>();
            // The TreeMap sorts parameters by key, and values are decoded, so the signature is
            // recomputed over sorted, re-encoded pairs.
            for (String pair : path.substring(path.indexOf('?') + 1).split("&")) query.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
            // w_rid carries the signature and is left out of the signed text.
            String signed = query.remove("w_rid");
            StringBuilder text = new StringBuilder();
            // URLEncoder writes a space as '+', which is turned into %20 before hashing.
            query.forEach((key, value) -> text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")));
            // A wrong signature gets -352; an empty offset is page one with next_offset p2; any
            // other offset is the last page, which repeats the pinned comment. A request without
            // pagination_str throws here.
            String body = !signed.equals(md5(text + "ea1db124af3c7062474693fa704f4ff8")) ? "{'code':-352,'message':'签名错误'}"
                    : query.get("pagination_str").equals("{\"offset\":\"\"}")
                    ? "{'code':0,'data':{'cursor':{'is_end':false,'all_count':5,'pagination_reply':{'next_offset':'p2'}},'top':{'upper':" + pinned + "},"
                    + "'replies':[" + comment("2", "主评论", 3, comment("21", "一", 0, "")) + "]}}"
                    : "{'code':0,'data':{'cursor':{'is_end':true,'all_count':5},'replies':[" + pinned + "]}}";
            return body.getBytes(StandardCharsets.UTF_8);
        });
        run(BiliMain.class);
        // Workbook name: date, owner mid, then the title with its space turned into _.
        try (XSSFWorkbook book = new XSSFWorkbook(dir.resolve("bili_comments").resolve(DAY + "_99_测试_视频.xlsx").toFile())) {
            Sheet main = book.getSheet("主评论"), sub = book.getSheet("子评论");
            // getLastRowNum is zero-based with the header in row 0, so 2 means two comment rows:
            // the pinned one once, though it came twice, and the root.
            assertEquals(2, main.getLastRowNum());
            assertEquals("置顶", main.getRow(1).getCell(2).getStringCellValue());
            // Column 5 holds the root's rcount of 3.
            assertEquals(3, main.getRow(2).getCell(5).getNumericCellValue());
            // Three reply rows: each reply once, though 一 also came inline in the root.
            assertEquals(3, sub.getLastRowNum());
            // Column 8 holds the parent rpid, "2" for every reply.
            for (int row = 1; row <= 3; row++) assertEquals("2", sub.getRow(row).getCell(8).getStringCellValue());
            // Replies stay in api order, so 三 is last.
            assertEquals("三", sub.getRow(3).getCell(4).getStringCellValue());
        }
    }

    /** A comment as the api gives it: its replies inline, and rcount when it has any. */
    static String comment(String id, String message, int replies, String inline) {
        // like reuses the id, so it stays numeric and differs per comment; ctime is the same for
        // all.
        return "{'rpid_str':'" + id + "','rcount':" + replies + ",'member':{'mid':'" + id + "','uname':'用户" + id + "'},'content':{'message':'" + message + "'},"
                + "'ctime':1700000000,'like':" + id + ",'replies':[" + inline + "]}";
    }

    static String md5(String text) {
        try {
            // Lower-case hex, compared as a string with w_rid.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
