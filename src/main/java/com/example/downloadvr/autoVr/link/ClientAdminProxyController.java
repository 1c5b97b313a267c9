/*
 * Forwards the local admin panel's requests to the licence server's /api/admin endpoints, sending
 * the admin cookie held by ClientAdminController. Each public handler maps one local route under
 * /api/client/admin to an upstream method and path, serialises any JSON body with fastjson2, and
 * hands off to call. call performs the HTTP exchange and turns the upstream answer into a
 * ResponseEntity. Upstream 401 and 403 become a local 401, other statuses pass through with their
 * parsed body, and connection failures become 502 Bad Gateway.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/client/admin")
public class ClientAdminProxyController {
    /**
     * Read once when the class loads, so changing PANOLAB_API takes a restart. Only a missing
     * variable selects the fallback host; an empty one is used as given.
     */
    private static final String API = System.getenv("PANOLAB_API") == null ? "https://license.example" : System.getenv("PANOLAB_API");

    @GetMapping("/stats")
    public ResponseEntity<Object> stats() { return call("GET", "/api/admin/stats", null); }
    @GetMapping("/codes")
    public ResponseEntity<Object> codes(@RequestParam(defaultValue = "") String q) { return call("GET", "/api/admin/codes" + (q.trim().isEmpty() ? "" : "?q=" + enc(q)), null); }
    @PostMapping("/codes")
    public ResponseEntity<Object> createCode(@RequestBody Map<String, Object> body) { return call("POST", "/api/admin/codes", JSON.toJSONString(body)); }
    @PostMapping("/codes/{id}/revoke")
    public ResponseEntity<Object> revoke(@PathVariable int id) { return call("POST", "/api/admin/codes/" + id + "/revoke", "{}"); }
    @PostMapping("/codes/{id}/unbind")
    public ResponseEntity<Object> unbind(@PathVariable int id) { return call("POST", "/api/admin/codes/" + id + "/unbind", "{}"); }
    @PostMapping("/codes/{id}/extend")
    public ResponseEntity<Object> extend(@PathVariable int id, @RequestBody Map<String, Object> body) { return call("POST", "/api/admin/codes/" + id + "/extend", JSON.toJSONString(body)); }
    @GetMapping("/users")
    public ResponseEntity<Object> users() { return call("GET", "/api/admin/users", null); }
    @PostMapping("/users")
    public ResponseEntity<Object> createUser(@RequestBody Map<String, Object> body) { return call("POST", "/api/admin/users", JSON.toJSONString(body)); }
    @GetMapping("/users/{id}")
    public ResponseEntity<Object> userDetail(@PathVariable int id) { return call("GET", "/api/admin/users/" + id, null); }
    @PutMapping("/users/{id}")
    public ResponseEntity<Object> updateUser(@PathVariable int id, @RequestBody Map<String, Object> body) { return call("PUT", "/api/admin/users/" + id, JSON.toJSONString(body)); }
    @DeleteMapping("/users/{id}")
    public ResponseEntity<Object> deleteUser(@PathVariable int id) { return call("DELETE", "/api/admin/users/" + id, null); }
    @GetMapping("/devices")
    public ResponseEntity<Object> devices() { return call("GET", "/api/admin/devices", null); }
    @GetMapping("/orders")
    public ResponseEntity<Object> orders() { return call("GET", "/api/admin/orders", null); }
    @PostMapping("/orders")
    public ResponseEntity<Object> createOrder(@RequestBody Map<String, Object> body) { return call("POST", "/api/admin/orders", JSON.toJSONString(body)); }
    @PostMapping("/orders/{id}/refund")
    public ResponseEntity<Object> refundOrder(@PathVariable int id, @RequestBody Map<String, Object> body) { return call("POST", "/api/admin/orders/" + id + "/refund", JSON.toJSONString(body)); }
    @GetMapping("/tasks")
    public ResponseEntity<Object> tasks() { return call("GET", "/api/admin/tasks", null); }
    @GetMapping("/audit")
    public ResponseEntity<Object> audit() { return call("GET", "/api/admin/audit", null); }

    /**
     * Without an admin session it answers 401 before opening any connection. A null body means
     * nothing is written, which is how the GET and DELETE handlers call it.
     */
    private ResponseEntity<Object> call(String method, String path, String body) {
        if (!ClientAdminController.hasAdminSession()) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Collections.singletonMap("error", "请先登录管理员账号"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API.replaceAll("/+$", "") + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cookie", ClientAdminController.adminCookie());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Content-Length is taken from the UTF-8 byte count, not the character count, so
                // multi-byte text such as Chinese field values is measured correctly.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            // For non-2xx statuses the body arrives on the error stream, because getInputStream
            // throws for them. A null error stream is read as an empty string.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(stream);
            Object value;
            // An empty body becomes {}. Text that does not parse as JSON is wrapped as an error
            // entry, so the upstream message still reaches the caller.
            try { value = text == null || text.trim().isEmpty() ? Collections.emptyMap() : JSON.parse(text); } catch (Exception ignored) { value = Collections.singletonMap("error", text == null ? "上游返回空响应" : text); }
            if (status >= 200 && status < 300) return ResponseEntity.ok(value);
            // Both 401 and 403 map to the same local 401 with a fixed re-login message, and the
            // upstream body is discarded.
            if (status == 401 || status == 403) return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Collections.singletonMap("error", "管理员会话已过期，请重新登录"));
            // Other statuses, such as 404 or 500, are returned with the upstream code and the
            // parsed upstream body.
            return ResponseEntity.status(status).body(value);
        } catch (Exception error) {
            // Reached by failures to connect, write or read, including the 8 s connect and 15 s
            // read timeouts. The exception message is appended to the text.
            JSONObject value = new JSONObject();
            value.put("error", "无法连接授权服务器：" + error.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(value);
        } finally {
            // Runs on every path once a connection object exists, including the returns inside the
            // try block.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Collects the whole stream in memory and decodes it as UTF-8. try-with-resources closes the
     * stream passed in.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
    /**
     * If encoding throws, the value becomes empty and the upstream URL ends in "?q=" with nothing
     * after it.
     */
    private static String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return ""; } }
}
