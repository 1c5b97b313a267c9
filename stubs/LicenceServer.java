// Licence server stand-in: a local replacement for the PANOLAB licence server that always refuses.
// Every /api/license/* call gets 403 and every /api/site/login or /api/admin/* call 401, each with
// JSON {"error": "..."}; it grants no entitlement, trial use, login or admin session.
// Run: java stubs/LicenceServer.java PORT   (listens on 127.0.0.1; set PANOLAB_API=http://127.0.0.1:PORT)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
        System.out.println("授权服务器替身已启动：http://127.0.0.1:" + port);
    }

    static void refuse(HttpExchange exchange) throws java.io.IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int code; String error;
        if (path.startsWith("/api/license/")) { code = 403; error = "授权服务器拒绝：" + path + " 不予授权"; }
        else if (path.equals("/api/site/login") || path.startsWith("/api/admin/")) { code = 401; error = "授权服务器拒绝：" + path + " 未登录"; }
        else { code = 404; error = "未知接口：" + path; }
        byte[] body = ("{\"error\":\"" + error.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
