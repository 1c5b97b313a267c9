/*
 * Covers the stored test links (PlatformCases) and the editable platform names (PlatformProfiles).
 * Each test first deletes both store files, which reseeds them. Because the controllers refuse
 * without admin sign-in, the tests call the stores directly: upsert, saveTiles, test with the
 * injected LinkDownloadService, and remove. The tile test serves tiles from a loopback HttpServer
 * that accepts only the platform's home page as Referer.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.example.downloadvr.TileServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Admin cases and platforms. The licence server refuses every admin sign-in, so the controller answers 409;
 * the jobs behind that check are then run as the controller calls them. Stores are the surefire ones under target/.
 */
@SpringBootTest @AutoConfigureMockMvc
class PlatformCasesTest {
    @Autowired MockMvc mvc;
    /**
     * PlatformCases.test uses this service to resolve a case's link.
     */
    @Autowired LinkDownloadService service;

    /**
     * Once the files are deleted, read() yields the 30 seeded cases again, as the case tests below
     * expect at the start and after removal.
     */
    @BeforeEach void freshStores() throws Exception { Files.deleteIfExists(PlatformCases.file()); Files.deleteIfExists(PlatformProfiles.file()); }

    /**
     * Arguments alternate key and value. An odd count reads past the array end, and every key must
     * be a String.
     */
    private static JSONObject upsert(Object... pairs) throws Exception {
        JSONObject in = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) in.put((String) pairs[i], pairs[i + 1]);
        return (JSONObject) PlatformCases.upsert(in);
    }

    @Test void withoutAdminSignInTheControllersRefuse() throws Exception {
        mvc.perform(get("/api/auto-link/cases")).andExpect(status().isConflict()).andExpect(jsonPath("$.error").value("请先登录管理员账号"));
        mvc.perform(put("/api/auto-link/platforms/720yun").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"x\"}")).andExpect(status().isConflict());
        // The client admin stats endpoint answers 401 rather than 409, but with the same sign-in
        // error.
        mvc.perform(get("/api/client/admin/stats")).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.error").value("请先登录管理员账号"));
    }

    @Test void casesAreSeededEditedGivenTilesAndRemoved() throws Exception {
        JSONArray seeded = PlatformCases.read();
        // The seed holds 30 cases, and the first one is marked 未测试 (untested).
        assertEquals(30, seeded.size());
        assertEquals("未测试", seeded.getJSONObject(0).getString("status"));
        // An upsert without an id creates a new case and returns it with a generated id.
        String id = upsert("platform", "720yun", "url", "https://www.720yun.com/vr/a", "label", "样例").getString("id");
        String revision = PlatformCases.get(id).getString("revision");
        // This edits the label and a workTitle with surrounding spaces. The revision stays the
        // same, and the title is stored trimmed under "title".
        upsert("id", id, "platform", "720yun", "url", "https://www.720yun.com/vr/a", "label", "改名", "workTitle", " 作品 ");
        assertEquals(revision, PlatformCases.get(id).getString("revision"));
        assertEquals("作品", PlatformCases.get(id).getString("title"));
        // A platform id missing from the catalog is refused with the choose-a-platform message.
        assertEquals("请选择平台", assertThrows(IllegalArgumentException.class, () -> upsert("platform", "nowhere", "url", "https://a.b/")).getMessage());
        // An id that matches no stored case is refused instead of creating a new one.
        assertEquals("测试链接不存在", assertThrows(IllegalArgumentException.class, () -> upsert("id", "gone", "platform", "720yun", "url", "https://a.b/")).getMessage());
        // saveTiles trims each URL and drops blanks and repeats, keeping first appearances in
        // order. blob: URLs are accepted alongside https.
        JSONObject tiles = PlatformCases.saveTiles(id, new JSONArray(List.of(" https://t.720yun.com/a.jpg ", "", "https://t.720yun.com/a.jpg", "blob:https://x/1")));
        assertEquals(List.of("https://t.720yun.com/a.jpg", "blob:https://x/1"), tiles.getJSONArray("tileUrls").toJavaList(String.class));
        // An ftp URL is refused with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PlatformCases.saveTiles(id, new JSONArray(List.of("ftp://t/a.jpg"))));
        PlatformCases.remove(id);
        // Removing the added case leaves exactly the 30 seeded ones.
        assertEquals(30, PlatformCases.read().size());
    }

    @Test void caseTestResolvesTheWorkAndKeepsTheResult() throws Exception {
        try (TileServer server = new TileServer()) {
            // The case points at the krpano tour on the local server, so the test needs no outside
            // network.
            String id = upsert("platform", "720yun", "url", KrpanoTour.serve(server), "label", "krpano").getString("id");
            // test returns the updated case: 通过 (passed), the scene count and the title read from
            // the tour.
            JSONObject tested = (JSONObject) PlatformCases.test(id, service);
            assertEquals("通过", tested.getString("status"), tested.getString("error"));
            assertEquals(2, tested.getIntValue("scenes"));
            assertEquals("测试漫游", tested.getString("title"));
            // One test run adds one history entry to the stored case.
            assertEquals(1, PlatformCases.get(id).getJSONArray("history").size());
        }
    }

    /** Tiles that answer only to the platform's home page as Referer; a tile-only platform without tiles waits for them. */
    @Test void tileTestsFallBackToThePlatformHomeReferer() throws Exception {
        // Port 0 lets the system choose a free port on loopback.
        HttpServer tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiles.createContext("/", exchange -> {
            // The path keyword picks which platform's home page the handler expects as Referer.
            String path = exchange.getRequestURI().getPath(), home = path.contains("jt720") ? "https://www.jt720.cn/" : "https://www.kuleiman.com/";
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            // Any other Referer, or none, gets 403. A length of -1 sends no body.
            exchange.sendResponseHeaders(home.equals(exchange.getRequestHeaders().getFirst("Referer")) ? 200 : 403, -1);
            exchange.close();
        });
        tiles.start();
        try {
            String base = "http://127.0.0.1:" + tiles.getAddress().getPort();
            for (String platform : List.of("resource-jt720-cn", "resource-kuleiman-com")) {
                // Splitting the id on '-' gives jt720 or kuleiman, which goes into the URL path so
                // the handler expects that platform's home page.
                String keyword = platform.split("-")[1], id = upsert("platform", platform, "url", base + "/" + keyword + "/work", "label", keyword).getString("id");
                // Each case gets one fetchable tile URL and one blob: URL.
                PlatformCases.saveTiles(id, new JSONArray(List.of(base + "/" + keyword + "/tiles/l1_f_1_1.jpg", "blob:" + base + "/1")));
                JSONObject result = ((JSONObject) PlatformCases.test(id, service)).getJSONObject("result");
                assertEquals("通过", result.getString("status"), result.toString());
                // The first tile passed with the profile 平台首页 Referer (platform home page).
                assertEquals("平台首页 Referer", result.getJSONArray("tiles").getJSONObject(0).getString("profile"));
                // The one blob: URL is counted as browser-only.
                assertEquals(1, result.getIntValue("browserOnlyCount"));
            }
            String ziroom = upsert("platform", "ziroom", "url", base + "/ziroom/pano-vr", "label", "自如").getString("id");
            assertEquals("待补瓦片", ((JSONObject) PlatformCases.test(ziroom, service)).getString("status"));
        } finally { tiles.stop(0); }
    }

    @Test void platformProfilesListAndRename() throws Exception {
        // The row for 720yun is looked up by id among all listed profiles.
        JSONObject row = (JSONObject) PlatformProfiles.list().stream().filter(o -> "720yun".equals(((JSONObject) o).getString("id"))).findFirst().get();
        assertEquals("720云", row.getString("name"));
        // The name is stored trimmed. The result holds only name and notes, with notes empty when
        // none were given.
        assertEquals(Map.of("name", "全景720", "notes", ""), PlatformProfiles.update("720yun", JSONObject.of("name", " 全景720 ")));
        row = (JSONObject) PlatformProfiles.list().stream().filter(o -> "720yun".equals(((JSONObject) o).getString("id"))).findFirst().get();
        assertEquals("全景720", row.getString("name"));
        // The catalog's own name stays available as originalName after a rename.
        assertEquals("720云", row.getString("originalName"));
        assertEquals("平台不存在", assertThrows(IllegalArgumentException.class, () -> PlatformProfiles.update("nowhere", JSONObject.of("name", "x"))).getMessage());
        // A name that is blank after trimming falls outside the allowed 1 to 80 characters and is
        // refused.
        assertEquals("平台名称须为1～80字", assertThrows(IllegalArgumentException.class, () -> PlatformProfiles.update("720yun", JSONObject.of("name", " "))).getMessage());
    }
}
