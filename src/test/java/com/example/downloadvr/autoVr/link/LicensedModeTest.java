/*
 * Starts the whole application on a random port, with a licence token in the environment and a
 * local licence server that refuses the device. It then reads the two licence endpoints over HTTP.
 * Entitlement follows the server's refusal, while account details are read from the token itself,
 * so one test sees a refusal and the other still sees an activated licence.
 */
package com.example.downloadvr.autoVr.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Runs with PANOLAB_LICENSE_TOKEN (licenseId L-1, expiring 2999), device, secret and PANOLAB_API set (pom.xml, execution licensed-mode). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicensedModeTest {
    static HttpServer licence;
    @Autowired TestRestTemplate rest;

    /**
     * Shared by both tests; stop(0) closes it without waiting for exchanges in progress to finish.
     */
    @BeforeAll static void start() throws Exception { licence = RefusingLicenceServer.start(); }
    @AfterAll static void stop() { licence.stop(0); }

    @Test
    void entitlementWithTokenRelaysRefusal() {
        Map<?, ?> entitlement = rest.getForObject("/api/client/entitlement", Map.class);
        assertEquals(false, entitlement.get("member"));
        // The refusal text from the licence server is passed through unchanged.
        assertEquals("设备未获授权", entitlement.get("message"));
    }

    @Test
    void accountReadsTokenPayload() {
        Map<?, ?> account = rest.getForObject("/api/client/account", Map.class);
        assertEquals(true, account.get("activated"));
        assertEquals("L-1", account.get("licenseId"));
        // 300000 days is over 800 years, so only a far-off expiry in the token passes.
        assertTrue(((Number) account.get("remainingDays")).longValue() > 300000);
    }
}
