package com.example.downloadvr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DownloadVrApplicationTests {
    @Autowired TestRestTemplate rest;

    @Test
    void startsAndAnswersPing() {
        assertEquals("服务已启动！", rest.getForObject("/ping", String.class));
    }
}
