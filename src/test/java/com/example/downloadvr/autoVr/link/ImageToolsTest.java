/*
 * Exercises each operation of the image tool endpoint. Each test posts generated solid-colour
 * JPEGs as multipart parts, together with the operation, the temp directory and a width. It then
 * reads the images written into the folder named in the JSON answer. run always sends the navy
 * panorama first, and results are looked up under names prefixed 001-大厅. Colour checks use loose
 * thresholds because JPEG shifts exact values.
 */
package com.example.downloadvr.autoVr.link;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson2.JSON;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/** POST /api/auto-link/tools, each operation on images the test makes. */
@SpringBootTest @AutoConfigureMockMvc
class ImageToolsTest {
    /**
     * Navy has no green, so later on any green above a small threshold marks pixels that were
     * drawn.
     */
    static final Color NAVY = new Color(0, 0, 128);
    @TempDir Path temp;
    @Autowired MockMvc mvc;

    private static MockMultipartFile file(String field, String name, int width, int height, Color color) {
        return new MockMultipartFile(field, name, "image/jpeg", TileServer.jpeg(width, height, color));
    }

    /**
     * The multipart field name of each part decides its role: files for the inputs, maskImage for
     * the mask picture.
     */
    private MockMultipartHttpServletRequestBuilder request(String operation, int width, MockMultipartFile... files) {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/auto-link/tools");
        for (MockMultipartFile f : files) request.file(f);
        request.param("operation", operation).param("directory", temp.toString()).param("width", String.valueOf(width));
        return request;
    }

    /** Runs the operation on a 512×256 navy panorama named 大厅.jpg (plus any extra part) and returns the folder it answers. */
    private Path run(String operation, MockMultipartFile... extra) throws Exception {
        MockMultipartFile[] files = new MockMultipartFile[extra.length + 1];
        files[0] = file("files", "大厅.jpg", 512, 256, NAVY);
        // Extra parts are copied after the panorama, so the panorama stays the first files part.
        System.arraycopy(extra, 0, files, 1, extra.length);
        String body = mvc.perform(request(operation, 512, files)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The answer names the output folder; callers check what is inside it.
        return Path.of(JSON.parseObject(body).getString("directory"));
    }

    private static BufferedImage read(Path path) throws Exception { return ImageIO.read(path.toFile()); }

    @Test void cubeToSphereComposesSixNamedFaces() throws Exception {
        // One 128 px face per letter, named scene_<letter>.jpg, each in its own colour from
        // KrpanoTour.COLORS, so the face that lands at any spot can be identified.
        MockMultipartFile[] faces = KrpanoTour.COLORS.entrySet().stream().map(e -> file("files", "scene_" + e.getKey() + ".jpg", 128, 128, e.getValue())).toArray(MockMultipartFile[]::new);
        String body = mvc.perform(request("cubeToSphere", 512, faces)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        BufferedImage sphere = read(Path.of(JSON.parseObject(body).getString("directory")).resolve("全景图.jpg"));
        assertEquals(512, sphere.getWidth());
        assertEquals(256, sphere.getHeight());
        // The centre of a 512×256 equirectangular image looks straight ahead, so it must come from
        // the cyan f face: low red, high green and blue.
        Color front = new Color(sphere.getRGB(256, 128));
        assertTrue(front.getRed() < 60 && front.getGreen() > 200 && front.getBlue() > 200, front.toString());
    }

    @Test void sphereToCubeWritesSixFaces() throws Exception {
        Path cube = run("sphereToCube").resolve("001-大厅");
        // A 512-wide panorama spans 360°, so each 90° face is 512 / 4 = 128 px wide.
        for (String face : LinkResolver.FACES) assertEquals(128, read(cube.resolve(face + ".jpg")).getWidth());
    }

    @Test void watermarkDrawsLightTextOverTheImage() throws Exception {
        BufferedImage marked = read(run("watermark").resolve("001-大厅_水印.jpg"));
        assertEquals(512, marked.getWidth());
        int light = 0;
        // Counts pixels whose green is higher than compressed navy can reach; more than 100 of
        // them shows that text was drawn.
        for (int y = 0; y < 256; y++) for (int x = 0; x < 512; x++) if (new Color(marked.getRGB(x, y)).getGreen() > 60) light++;
        assertTrue(light > 100, "light pixels " + light);
    }

    /** The nadir patch, seen 20° off the pole: a half-opaque white disc for text, the mask image for an image. */
    @Test void maskCoversTheNadirWithTextOrImage() throws Exception {
        // Row 228 of 256 is 100 rows below the equator, 100 / 128 × 90 ≈ 70° down. Half-opaque
        // white over navy raises red and green above 90 there.
        Color text = new Color(read(run("mask").resolve("001-大厅_遮罩.jpg")).getRGB(256, 228));
        assertTrue(text.getRed() > 90 && text.getGreen() > 90, text.toString());
        // With a red logo part, the same pixel turns red with little green, showing that the image
        // was used instead of text.
        Color image = new Color(read(run("mask", file("maskImage", "logo.jpg", 64, 64, Color.RED)).resolve("001-大厅_遮罩.jpg")).getRGB(256, 228));
        assertTrue(image.getRed() > 90 && image.getGreen() < 60, image.toString());
    }

    /** The message reaches the answer wrapped, as imageTool's Future.get() hands it on. */
    @Test void oddWidthIsRefused() throws Exception {
        // 1001 is odd; the request is rejected with 400 and the general hint, not a message
        // specific to the width.
        mvc.perform(request("sphereToCube", 1001, file("files", "大厅.jpg", 512, 256, NAVY))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value(containsString("请检查图片数量和处理参数")));
    }
}
