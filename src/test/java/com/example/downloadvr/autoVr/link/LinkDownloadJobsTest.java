/*
 * Runs each download feature against the KrpanoTour site, served by one shared TileServer, with
 * the application on a random port reached through TestRestTemplate. Jobs are created by POST and
 * polled through await until they reach an end status. The library and stored-task endpoints are
 * then read to check what each job left behind. The command-line entry runs through ChildJvm, and
 * its last output line is parsed as the job. Each test writes into its own temp folder, while the
 * server and its request log are shared by all tests.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.TileServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/** Each job of /api/auto-link and LinkDownloadCli on the two-scene krpano work of KrpanoTour, through the running program. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LinkDownloadJobsTest {
    static final String API = "/api/auto-link";
    /**
     * Static so the server starts once for the class; a resume test compares its request list
     * before and after.
     */
    static TileServer server;
    static String url;
    @TempDir Path temp;
    @Autowired TestRestTemplate rest;

    @BeforeAll static void serve() throws Exception { server = new TileServer(); url = KrpanoTour.serve(server); }
    @AfterAll static void stop() { server.close(); }

    /**
     * Fails the test on any non-200 answer, showing the body, then parses the body as a JSON
     * object.
     */
    private JSONObject post(String path, Object body) {
        ResponseEntity<String> answer = rest.postForEntity(API + path, body, String.class);
        assertEquals(200, answer.getStatusCode().value(), answer.getBody());
        return JSON.parseObject(answer.getBody());
    }

    private JSONObject get(String path) {
        ResponseEntity<String> answer = rest.getForEntity(API + path, String.class);
        assertEquals(200, answer.getStatusCode().value(), answer.getBody());
        return JSON.parseObject(answer.getBody());
    }

    /** Polls the job until it ends, as the page does. */
    private JSONObject await(JSONObject job) throws InterruptedException {
        // At most 600 polls of 200 ms, about two minutes, after which the last state is returned
        // whatever it is.
        for (int i = 0; i < 600 && !job.getString("status").matches("COMPLETED|FAILED|CANCELLED"); i++) {
            Thread.sleep(200);
            job = get("/jobs/" + job.getString("id"));
        }
        // The service takes the next job a moment after it publishes the end (status before busy).
        Thread.sleep(100);
        return job;
    }

    private JSONObject download(Map<String, Object> options) throws InterruptedException {
        JSONObject job = await(post("/jobs", options));
        // The job's error text becomes the failure message.
        assertEquals("COMPLETED", job.getString("status"), job.getString("error"));
        return job;
    }

    /** The first scene alone, 512 px wide. */
    private Map<String, Object> oneScene() { return Map.of("url", url, "outputDirectory", temp.toString(), "maxScenes", 1, "width", 512); }

    private JSONObject record(Path root) {
        // Picks the library entry whose directory equals the job's output folder; orElseThrow
        // fails the test when the job left no entry.
        return JSON.parseArray(rest.getForObject(API + "/library", String.class)).stream().map(o -> (JSONObject) o)
                .filter(o -> o.getString("directory").equals(root.toString())).findFirst().orElseThrow();
    }

    private static List<String> names(Path folder) throws Exception {
        // Sorted so the comparison does not depend on directory listing order; try-with-resources
        // closes the stream.
        try (var files = Files.list(folder)) { return files.map(p -> p.getFileName().toString()).sorted().toList(); }
    }

    @Test
    void previewAndAnalysis() {
        JSONObject plan = post("/preview", Map.of("url", url));
        JSONArray scenes = plan.getJSONArray("scenes");
        assertEquals("测试漫游", plan.getString("title"));
        assertEquals(List.of("大厅", "卧室"), scenes.stream().map(s -> ((JSONObject) s).getString("name")).toList());
        JSONObject scene = scenes.getJSONObject(0);
        // 512 is the tiledimagewidth of the tour's only level.
        assertEquals(512, scene.getJSONArray("cubeLevels").getJSONObject(0).getIntValue("size"));
        assertEquals("cube:0", scene.getJSONArray("qualities").getJSONObject(0).getString("id"));
        // The analysis endpoint keeps the progress of the last resolution, here both scenes.
        assertEquals(Map.of("message", "解析完成，共 2 个场景", "done", 2, "total", 2), get("/analysis"));
        assertEquals(2, post("/metadata", Map.of("url", url)).getJSONArray("scenes").size());
        assertEquals("测试漫游", get("/title?url=" + url).getString("title"));
        byte[] thumbnail = rest.getForObject(API + "/thumbnail?url={url}&sceneId={id}", byte[].class, url, scene.getString("id"));
        // FF D8 is the JPEG start marker, so the thumbnail arrives as image bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{thumbnail[0], thumbnail[1]});
        // A 512 px cube face gives a panorama 4 × 512 = 2048 px wide.
        assertEquals(2048, post("/qualities", Map.of("url", url, "sceneId", scene.getString("id"))).getJSONArray("qualities").getJSONObject(0).getIntValue("width"));
        // An empty URL is rejected with 400 and a message instead of starting a job.
        ResponseEntity<Map> empty = rest.postForEntity(API + "/preview", Map.of("url", ""), Map.class);
        assertEquals(400, empty.getStatusCode().value());
        assertEquals("请粘贴作品链接", empty.getBody().get("error"));
    }

    @Test
    void downloadLeavesPanoramasFacesTourAndRecords() throws Exception {
        // No maxScenes or width is given, so both scenes download at full size.
        JSONObject job = download(Map.of("url", url, "outputDirectory", temp.toString(), "offlineTour", true));
        Path root = Path.of(job.getString("outputDirectory"));
        assertEquals(List.of("001-大厅.jpg", "002-卧室.jpg"), names(root.resolve("全景图")));
        // At full size the panorama is 4 × 512 = 2048 wide and half that high.
        assertArrayEquals(new int[]{2048, 1024}, CubeComposer.dimensions(root.resolve("全景图/001-大厅.jpg")));
        assertEquals(List.of("b.tif", "d.tif", "f.tif", "l.tif", "r.tif", "u.tif"), names(root.resolve("六面图/002-卧室")));
        assertEquals(2, JSON.parseObject(Files.readString(root.resolve("manifest.json"))).getJSONArray("scenes").size());
        assertTrue(Files.readString(root.resolve("download.log")).contains("资料库已更新"));
        assertTrue(Files.exists(root.resolve("离线漫游/index.html")));
        // Scene a's hotspot targets scene_b, and that target must survive into the offline tour
        // data.
        assertTrue(Files.readString(root.resolve("离线漫游/tour-data.js")).contains("\"target\":\"scene_b\""));
        JSONObject record = record(root);
        assertEquals(2, record.getIntValue("count"));
        assertTrue(record.getBooleanValue("tour"));
        assertEquals("COMPLETED", get("/tasks/" + job.getString("id")).getString("status"));
    }

    @Test
    void cancelStopsARunningJob() throws Exception {
        JSONObject job = post("/jobs", Map.of("url", url, "outputDirectory", temp.toString()));
        while (get("/jobs/" + job.getString("id")).getString("status").matches("QUEUED|RESOLVING")) Thread.sleep(50);
        // The loop above waits until the job has left QUEUED and RESOLVING, so the cancel reaches
        // a job that is already downloading.
        post("/jobs/" + job.getString("id") + "/cancel", Map.of());
        job = await(job);
        assertEquals("CANCELLED", job.getString("status"));
        // The stored task records the cancelled state too.
        assertEquals("CANCELLED", get("/tasks/" + job.getString("id")).getString("status"));
    }

    @Test
    void commandLinePrintsPlanAndDownloads() throws Exception {
        // With only a URL, the tool prints the plan, which must contain the tour title.
        ChildJvm plan = ChildJvm.run(temp, LinkDownloadCli.class, Map.of(), url);
        assertEquals(0, plan.exit, plan.output);
        assertTrue(plan.output.contains("\"title\":\"测试漫游\""), plan.output);
        // The arguments after the output folder ask for one scene at width 512, which completed =
        // 1 and the 512×256 result confirm.
        ChildJvm download = ChildJvm.run(temp, LinkDownloadCli.class, Map.of(), url, "--download", temp.resolve("out").toString(), "1", "512");
        assertEquals(0, download.exit, download.output);
        String[] lines = download.output.trim().split("\n");
        // The last output line is the finished job as JSON.
        JSONObject job = JSON.parseObject(lines[lines.length - 1]);
        assertEquals("COMPLETED", job.getString("status"));
        assertEquals(1, job.getIntValue("completed"));
        Path root = Path.of(job.getString("outputDirectory"));
        assertArrayEquals(new int[]{512, 256}, CubeComposer.dimensions(root.resolve("全景图/001-大厅.jpg")));
    }

    @Test
    void storedTaskIsListedResumedAndDeleted() throws Exception {
        JSONObject job = download(oneScene());
        String id = job.getString("id");
        assertTrue(JSON.parseArray(rest.getForObject(API + "/tasks", String.class)).stream().anyMatch(o -> ((JSONObject) o).getString("id").equals(id)));
        assertEquals(url, get("/tasks/" + id).getString("sourceUrl"));
        // Takes a snapshot of the request count, so that only requests made by the resume are
        // inspected below.
        int requests = server.requests.size();
        JSONObject resumed = await(post("/tasks/" + id + "/resume", Map.of()));
        assertEquals("COMPLETED", resumed.getString("status"), resumed.getString("error"));
        assertEquals(job.getString("outputDirectory"), resumed.getString("outputDirectory"));
        assertTrue(resumed.getJSONArray("logs").stream().anyMatch(l -> l.toString().contains("大厅：校验已完成文件，跳过下载合成")));
        // No tile request (a path containing /l1_) may follow the snapshot, because the resume
        // found the files already complete.
        assertFalse(server.requests.subList(requests, server.requests.size()).stream().anyMatch(r -> r.contains("/l1_")));
        rest.delete(API + "/tasks/" + id);
        // After deletion the task is unknown, and asking for it gives 400.
        assertEquals(400, rest.getForEntity(API + "/tasks/" + id, String.class).getStatusCode().value());
    }

    @Test
    void libraryRebuildsOfflineTour() throws Exception {
        Path root = Path.of(download(oneScene()).getString("outputDirectory"));
        // oneScene asks for no offline tour, so the record starts without one.
        assertFalse(record(root).getBooleanValue("tour"));
        // Rebuilding from the library writes the tour folder, with a script per scene, and sets
        // the record's flag.
        assertEquals(true, post("/library/" + record(root).getString("id") + "/tour", Map.of()).getBoolean("ok"));
        assertTrue(Files.exists(root.resolve("离线漫游/index.html")));
        assertTrue(Files.exists(root.resolve("离线漫游/scene-0.js")));
        assertTrue(record(root).getBooleanValue("tour"));
    }
}
