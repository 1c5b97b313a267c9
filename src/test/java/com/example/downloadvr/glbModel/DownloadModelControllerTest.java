/*
 * Starts the Spring Boot application on a random port and posts ModelRequest bodies to /model. The
 * download test serves a glTF scene, its binary buffer and a PNG texture from an in-process HTTP
 * server on loopback. It then compares each saved file byte for byte with what was served and
 * checks the Referer header the downloader sent. The error test posts an empty request and expects
 * a 400 whose ActionResult carries the Error status and a fixed message.
 */
package com.example.downloadvr.glbModel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DownloadModelControllerTest {
    @Autowired TestRestTemplate rest;
    @TempDir Path dir;

    @Test
    void downloadsGltfWithItsBufferAndImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real one-pixel PNG, so the texture bytes form a valid image.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bin = {1, 2, 3, 4};
        // Relative URIs resolve against the base path, so the scene leads to requests for
        // scene.bin and tex.png. The second image has only a bufferView and no uri, so no fourth
        // file is served or expected.
        String gltf = "{\"asset\":{\"version\":\"2.0\"},\"buffers\":[{\"uri\":\"scene.bin\",\"byteLength\":4}],"
                + "\"images\":[{\"uri\":\"tex.png\"},{\"bufferView\":0,\"mimeType\":\"image/png\"}]}";
        Map<String, byte[]> files = Map.of("scene.gltf", gltf.getBytes(StandardCharsets.UTF_8), "scene.bin", bin, "tex.png", png.toByteArray());
        // The handler thread writes this and the test thread reads it, hence the atomic holder. It
        // keeps only the latest request's header.
        AtomicReference<String> referer = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "/media-t.720static.com/3dmodel/cc4jkztuuu0/";
        server.createContext(base, exchange -> {
            referer.set(exchange.getRequestHeaders().getFirst("Referer"));
            // Stripping the base prefix leaves the bare file name, the key into the served map.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(base.length()));
            // A length of -1 sends no body, so a name outside the map gets an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            ModelRequest request = new ModelRequest();
            request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + base + "scene.gltf");
            request.setProjectName("模型");
            request.setDownloadPath(dir.toString());
            ResponseEntity<ActionResult> response = rest.postForEntity("/model", request, ActionResult.class);

            assertEquals(HttpStatus.OK, response.getStatusCode());
            assertEquals("Success", response.getBody().getStatus());
            // Saved files land under the download path in 全景六面图下载, in a folder named by today's
            // date as eight digits followed by the project name.
            Path folder = dir.resolve("全景六面图下载").resolve(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "模型");
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // The file name is the assertion message, so a mismatch says which file differs.
                assertArrayEquals(file.getValue(), Files.readAllBytes(folder.resolve(file.getKey())), file.getKey());
            }
            assertTrue(referer.get().contains("720yun.com"));
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    void missingUrlAnswersError() {
        // A new ModelRequest leaves the URL unset, which the controller rejects before any
        // download.
        ResponseEntity<ActionResult> response = rest.postForEntity("/model", new ModelRequest(), ActionResult.class);

        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        assertEquals("Error", response.getBody().getStatus());
        assertFalse(response.getBody().isSuccess());
        assertEquals("模型URL不能为空！", response.getBody().getMessage());
    }
}
