package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSON;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest @AutoConfigureMockMvc
class LocalLibraryTest {
    @TempDir Path temp;
    @Autowired MockMvc mvc;

    /** The store surefire sets, back for the classes that run later in this JVM. */
    static final String STORE = System.getProperty("vr.library", "全景下载/.library.json");

    @BeforeEach void library() { System.setProperty("vr.library", temp.resolve(".library.json").toString()); }
    @AfterAll static void clear() { System.setProperty("vr.library", STORE); }

    /** A downloaded project as LinkDownloadService and OfflineTour leave it, recorded under its folder name. */
    private String project(Path root) throws Exception {
        Files.createDirectories(root.resolve("全景图")); Files.createDirectories(root.resolve("离线漫游"));
        Files.write(root.resolve("全景图/002-b.jpg"), new byte[]{2}); Files.write(root.resolve("全景图/001-a.jpg"), new byte[]{1});
        Files.writeString(root.resolve("离线漫游/index.html"), "<html>tour</html>");
        LocalLibrary.record(root.getFileName().toString(), "720yun", root, 1, false);
        LocalLibrary.record(root.getFileName().toString(), "720yun", root, 2, true);
        String list = mvc.perform(get("/api/auto-link/library")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseArray(list).getJSONObject(0).getString("id");
    }

    @Test void recordedProjectIsListedServedAndDeleted() throws Exception {
        Path root = temp.resolve("作品（720yun）-1234abcd");
        String id = project(root), base = "/api/auto-link/library/" + id;
        mvc.perform(get("/api/auto-link/library")).andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].name").value(root.getFileName().toString())).andExpect(jsonPath("$[0].platform").value("720yun"))
                .andExpect(jsonPath("$[0].directory").value(root.toString())).andExpect(jsonPath("$[0].count").value(2)).andExpect(jsonPath("$[0].tour").value(true));
        mvc.perform(get(base + "/images")).andExpect(status().isOk())
                .andExpect(jsonPath("$.paths[0]").value(root.resolve("全景图/001-a.jpg").toString()))
                .andExpect(jsonPath("$.paths[1]").value(root.resolve("全景图/002-b.jpg").toString()));
        mvc.perform(get(base + "/index.html")).andExpect(status().isOk()).andExpect(content().string("<html>tour</html>"));
        // Decoded, the name reaches the library file next to the project folder.
        mvc.perform(get(URI.create(base + "/..%2F..%2F.library.json"))).andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("文件名无效"));
        mvc.perform(post(base + "/delete")).andExpect(status().isOk());
        assertFalse(Files.exists(root));
        mvc.perform(get("/api/auto-link/library")).andExpect(jsonPath("$.length()").value(0));
        mvc.perform(get(base + "/images")).andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("资料库中没有该作品"));
    }

    @Test void coverFallsBackToFirstPanoramaUntilAThumbnailIsSaved() throws Exception {
        Path root = temp.resolve("封面（720yun）-5678abcd");
        String cover = "/api/auto-link/library/" + project(root) + "/cover.jpg";
        mvc.perform(get(cover)).andExpect(status().isOk()).andExpect(content().bytes(new byte[]{1}));
        LocalLibrary.coverBytes(root, new byte[]{9});
        mvc.perform(get(cover)).andExpect(status().isOk()).andExpect(content().bytes(new byte[]{9}));
    }
}
