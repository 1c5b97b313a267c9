/*
 * Drives the client file endpoints through MockMvc in a full Spring context. It covers the two
 * native dialogs, the listing of a folder's panorama images and the serving of one image. Listing
 * and serving only work after the folder has been allowed through ClientFilePolicy.
 */
package com.example.downloadvr.autoVr.link;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** The file dialogs' endpoints; the test runs headless, as Spring Boot sets it. */
@SpringBootTest @AutoConfigureMockMvc
class ClientDialogTest {
    @TempDir Path temp;
    @Autowired MockMvc mvc;

    @Test void dialogsAnswerTheirOwnMessageWithoutADisplay() throws Exception {
        // Both endpoints answer 200 and put the message in the error field rather than failing the
        // request, because no display exists.
        for (String dialog : new String[]{"/api/client/select-directory", "/api/client/select-images"})
            mvc.perform(post(dialog)).andExpect(status().isOk()).andExpect(jsonPath("$.error").value("当前环境不支持系统文件选择框"));
    }

    /** A work folder registered as the directory dialog registers the one picked: its 全景图 images are listed and served, a file beside it is not. */
    @Test void imagesOfAnAllowedFolderAreListedAndServed() throws Exception {
        Path work = Files.createDirectories(temp.resolve("作品/全景图"));
        // Each file holds its own name as bytes so the served body can be matched. 002 is written
        // before 001, and the listing must drop cover.jpg and notes.txt and return the rest sorted
        // by name.
        for (String name : new String[]{"002-b.jpg", "001-a.jpg", "cover.jpg", "notes.txt"}) Files.write(work.resolve(name), name.getBytes());
        Files.write(temp.resolve("outside.jpg"), new byte[]{7});
        // Registered statically, so the allowance applies to the controller in the same JVM
        // without going through the dialog.
        ClientFilePolicy.allowRoot(temp.resolve("作品"));
        mvc.perform(get("/api/client/images").param("directory", temp.resolve("作品").toString())).andExpect(jsonPath("$.paths.length()").value(2))
                .andExpect(jsonPath("$.paths[0]").value(work.resolve("001-a.jpg").toString())).andExpect(jsonPath("$.paths[1]").value(work.resolve("002-b.jpg").toString()));
        mvc.perform(get("/api/client/image").param("path", work.resolve("001-a.jpg").toString())).andExpect(status().isOk()).andExpect(content().bytes("001-a.jpg".getBytes()));
        // The .. segments climb from 作品/全景图 back to the temp root, outside the allowed folder, so
        // an existing file there gets the same message as a missing one.
        mvc.perform(get("/api/client/image").param("path", work + "/../../outside.jpg")).andExpect(jsonPath("$.error").value("图片不存在或不可访问"));
    }
}
