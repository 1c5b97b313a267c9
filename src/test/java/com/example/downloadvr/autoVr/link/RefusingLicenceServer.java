package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The licence server's refusals on 127.0.0.1:18093/panolab, where pom.xml points PANOLAB_API for these tests. */
final class RefusingLicenceServer {
    static HttpServer start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18093), 0);
        server.createContext("/panolab/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Headers headers = exchange.getRequestHeaders();
            boolean licence = exchange.getRequestURI().getPath().startsWith("/panolab/api/license/");
            String error = "账号或密码错误";
            if (licence) try {
                String signature = ClientEntitlementController.sign(System.getenv("PANOLAB_CLIENT_SECRET"), headers.getFirst("X-Timestamp"), headers.getFirst("X-Nonce"), body);
                error = signature.equals(headers.getFirst("X-Signature")) ? "设备未获授权" : "签名无效";
            } catch (Exception unsigned) { error = "签名无效"; }
            byte[] bytes = JSON.toJSONString(Collections.singletonMap("error", error)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(licence ? 403 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
