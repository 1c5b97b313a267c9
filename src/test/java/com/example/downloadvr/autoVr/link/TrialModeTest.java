package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/** Runs with PANOLAB_TRIAL, PANOLAB_DEVICE, PANOLAB_CLIENT_SECRET and PANOLAB_API set, no token (pom.xml, execution trial-mode). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TrialModeTest {
    static HttpServer licence;
    @Autowired TestRestTemplate rest;

    @BeforeAll static void start() throws Exception { licence = RefusingLicenceServer.start(); }
    @AfterAll static void stop() { licence.stop(0); }

    @Test
    void trialJobNeedsTicketAndServerConsent() {
        ResponseEntity<Map> missing = rest.postForEntity("/api/auto-link/jobs", Map.of("url", "http://127.0.0.1:1/pano"), Map.class);
        assertEquals(409, missing.getStatusCode().value());
        assertEquals("免费试用任务缺少凭证", missing.getBody().get("error"));
        ResponseEntity<Map> refused = rest.postForEntity("/api/auto-link/jobs", Map.of("url", "http://127.0.0.1:1/pano", "trialTaskId", "trial-1"), Map.class);
        assertEquals(409, refused.getStatusCode().value());
        assertEquals("设备未获授权", refused.getBody().get("error"));
    }

    @Test
    void entitlementWithoutTokenIsTrialWithNoFreeUse() {
        Map<?, ?> entitlement = rest.getForObject("/api/client/entitlement", Map.class);
        assertEquals(false, entitlement.get("member"));
        assertEquals(true, entitlement.get("trial"));
        assertEquals(0, entitlement.get("freeRemaining"));
        assertEquals("设备未获授权", entitlement.get("message"));
    }

    @Test
    void refusedAdminLoginLeavesCasesLocked() {
        Map<?, ?> login = rest.postForObject("/api/client/admin-login", Map.of("email", "a@b.c", "password", "x"), Map.class);
        assertEquals("管理员登录失败", login.get("error"));
        ResponseEntity<Map> cases = rest.getForEntity("/api/auto-link/cases", Map.class);
        assertEquals(409, cases.getStatusCode().value());
        assertEquals("请先登录管理员账号", cases.getBody().get("error"));
    }
}
