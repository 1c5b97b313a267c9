/*
 * Runs the panorama-to-video job API through MockMvc against the full Spring context, with ffmpeg
 * doing the encoding. A job is started by posting JSON options and polled by id until it reaches a
 * terminal state. Its output file and the refusals for bad options and unknown jobs are then
 * checked.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/** /api/pano2video with ffmpeg (Debian's package, installed by .ci/run; FFMPEG_PATH overrides). */
@SpringBootTest @AutoConfigureMockMvc
class Pano2VideoTest {
    @TempDir Path temp;
    @Autowired MockMvc mvc;

    /**
     * Returns the raw JSON body, so callers can read either the new job id or an error message.
     */
    private String start(Map<String, Object> options) throws Exception {
        return mvc.perform(post("/api/pano2video/jobs").contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(options)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    @Test void twoPanoramasBecomeOneVideo() throws Exception {
        // Two 256x128 JPEGs with numbered prefixes give the job an ordered pair of panoramas.
        Path a = Files.write(temp.resolve("001-大厅.jpg"), TileServer.jpeg(256, 128, Color.ORANGE)), b = Files.write(temp.resolve("002-卧室.jpg"), TileServer.jpeg(256, 128, Color.CYAN));
        // The frame is 320x240, with 1 second per panorama at 10 frames per second.
        String id = JSON.parseObject(start(Map.of("imagePaths", List.of(a.toString(), b.toString()), "outputDirectory", temp.resolve("视频").toString(), "width", 320, "height", 240, "duration", 1, "fps", 10))).getString("id");
        JSONObject job;
        // The two-minute deadline bounds the loop. If it expires, the last polled job is asserted,
        // so the failure shows the status that was never reached.
        long deadline = System.currentTimeMillis() + 120_000;
        do {
            Thread.sleep(300);
            job = JSON.parseObject(mvc.perform(get("/api/pano2video/jobs/" + id)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        } while (!job.getString("status").matches("COMPLETED|FAILED|CANCELLED") && System.currentTimeMillis() < deadline);
        // On failure the job's error text becomes the assertion message.
        assertEquals("COMPLETED", job.getString("status"), job.getString("error"));
        // The total of 20 equals 2 panoramas × 1 second × 10 fps.
        assertEquals(20, job.getIntValue("total"));
        Path video = Path.of(job.getString("output"));
        // The output name starts from the first image's stem and adds the panorama count, the
        // duration and the frame size. It lands in the 视频 directory, which the job created.
        assertEquals(temp.resolve("视频/001-大厅_2pano_1s_110_320x240.mp4"), video);
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so this checks that a real MP4
        // container was written.
        assertEquals("ftyp", new String(Files.readAllBytes(video), 4, 4, StandardCharsets.US_ASCII));
    }

    @Test void badOptionsAndUnknownJobsAreRefused() throws Exception {
        // An fps of 5 is below the allowed 10 to 60, so the start call returns an error body
        // instead of an id.
        assertEquals("帧率需在 10～60", JSON.parseObject(start(Map.of("fps", 5))).getString("error"));
        // An unknown job id answers 400 with a not-found error.
        mvc.perform(get("/api/pano2video/jobs/none")).andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("任务不存在"));
    }
}
