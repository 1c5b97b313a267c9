/*
 * Holds two integration tests. One boots the app in-process on a random port and checks the ping
 * text. The other starts the app through main in a child JVM with no display, then posts a
 * generated JPEG to the tools endpoint with the mask operation. It expects a mask file in the
 * output folder.
 */
package com.example.downloadvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DownloadVrApplicationTests {
    @Autowired TestRestTemplate rest;
    @TempDir Path temp;

    @Test
    void startsAndAnswersPing() {
        assertEquals("服务已启动！", rest.getForObject("/ping", String.class));
    }

    /** Started through its own main, as the README does, on a machine with no display: a drawing tool still works. */
    @Test
    void startedThroughMainDrawsWithoutADisplay() throws Exception {
        int port;
        // Binding port 0 and closing the socket picks a port that is free at that moment for the
        // child to use.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Path log = temp.resolve("app.log");
        Process app = ChildJvm.start(temp, log, DownloadVrApplication.class, Map.of(), "--server.port=" + port);
        try {
            RestTemplate client = new RestTemplate();
            String base = "http://127.0.0.1:" + port;
            for (int i = 0; ; i++) {
                try { client.getForObject(base + "/ping", String.class); break; }
                catch (Exception notYet) { assertTrue(i < 120 && app.isAlive(), Files.readString(log)); Thread.sleep(500); }
            }
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // Overriding getFilename gives the part the uploaded name hall.jpg, from which the
            // expected output name 001-hall_遮罩.jpg follows.
            form.add("files", new ByteArrayResource(TileServer.jpeg(512, 256, java.awt.Color.BLUE)) { @Override public String getFilename() { return "hall.jpg"; } });
            form.add("operation", "mask");
            form.add("directory", temp.resolve("out").toString());
            client.postForObject(base + "/api/auto-link/tools", form, String.class);
            // The whole output tree is walked because the result may sit in a subfolder. A miss
            // fails with the child's log.
            try (var files = Files.walk(temp.resolve("out"))) { assertTrue(files.anyMatch(f -> f.endsWith("001-hall_遮罩.jpg")), Files.readString(log)); }
        } finally { app.destroy(); app.waitFor(); }
    }
}
