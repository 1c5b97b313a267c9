/*
 * Holds one process-wide admin session, obtained by forwarding credentials to a remote login
 * endpoint. login posts the email and password as JSON and accepts only a 200 reply whose user has
 * the role admin. It then stores the email, the first name=value pair from Set-Cookie and a
 * 12-hour expiry in static volatile fields. status, cookie and the package-level accessors read
 * those fields against the expiry, and logout clears them.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/client")
public class ClientAdminController {
    /**
     * Read once at class load from PANOLAB_API, with a default when that variable is unset.
     */
    private static final String API = System.getenv("PANOLAB_API") == null
            ? "https://api.example" : System.getenv("PANOLAB_API");
    /**
     * Static, so every request and instance shares a single admin session per process.
     */
    private static volatile String adminEmail;
    private static volatile String adminCookie;
    private static volatile long adminExpires;

    @PostMapping("/admin-login")
    public Map<String, Object> login(@RequestBody Map<String, String> body) {
        Map<String, Object> response = new LinkedHashMap<>();
        try {
            String email = body.get("email") == null ? "" : body.get("email").trim();
            String password = body.get("password") == null ? "" : body.get("password");
            JSONObject request = new JSONObject();
            request.put("email", email);
            request.put("password", password);
            byte[] data = JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8);
            // Trailing slashes are stripped so the base and /api/site/login join with exactly one
            // slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(API.replaceAll("/+$", "") + "/api/site/login").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int code = connection.getResponseCode();
            // getErrorStream can be null; read then returns an empty string.
            String text = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (code != 200) {
                // Any code but 200, other 2xx codes included, counts as failure; the server's
                // error field is shown when present, otherwise a generic message.
                JSONObject error = JSON.parseObject(text);
                response.put("error", error == null || error.getString("error") == null ? "管理员登录失败" : error.getString("error"));
                return response;
            }
            JSONObject user = JSON.parseObject(text).getJSONObject("user");
            if (user == null || !"admin".equals(user.getString("role"))) {
                response.put("error", "该账号没有管理员权限");
                return response;
            }
            // The fields are written only after the role check passes, so a failed login leaves
            // any earlier session in place.
            adminEmail = email;
            adminCookie = connection.getHeaderField("Set-Cookie");
            if (adminCookie != null) {
                // Keeps only the name=value pair and drops attributes such as Path.
                adminCookie = adminCookie.split(";", 2)[0];
            }
            // The expiry is local, 12 hours from now, and does not depend on the cookie's own
            // lifetime.
            adminExpires = System.currentTimeMillis() + 12L * 3600000L;
            response.put("ok", true);
            response.put("email", adminEmail);
            return response;
        } catch (Exception error) {
            // Network, parse and missing-field failures all end here, with the exception message
            // appended.
            response.put("error", "无法连接授权服务器：" + error.getMessage());
            return response;
        }
    }

    @GetMapping("/admin-status")
    public Map<String, Object> status() {
        Map<String, Object> response = new LinkedHashMap<>();
        // status checks email and expiry while hasAdminSession checks the cookie, so a login whose
        // reply had no Set-Cookie shows as admin here but not to hasAdminSession.
        boolean valid = adminEmail != null && System.currentTimeMillis() < adminExpires;
        response.put("admin", valid);
        response.put("email", valid ? adminEmail : "");
        return response;
    }

    @PostMapping("/admin-logout")
    public Map<String, Object> logout() {
        adminEmail = null;
        adminCookie = null;
        // A zero expiry makes every time check fail, whatever the other fields hold.
        adminExpires = 0;
        return Collections.singletonMap("ok", true);
    }

    /**
     * An empty cookie counts as no session.
     */
    static boolean hasAdminSession() {
        return adminCookie != null && !adminCookie.isEmpty() && System.currentTimeMillis() < adminExpires;
    }

    static String adminCookie() {
        // Returns an empty string, never null, when no session is valid.
        return hasAdminSession() ? adminCookie : "";
    }

    static String adminEmailAddress() {
        return hasAdminSession() && adminEmail != null ? adminEmail : "";
    }

    @GetMapping("/admin-cookie")
    public Map<String, Object> cookie() {
        Map<String, Object> response = new LinkedHashMap<>();
        boolean valid = adminCookie != null && System.currentTimeMillis() < adminExpires;
        response.put("admin", valid);
        return response;
    }

    private static String read(InputStream input) throws Exception {
        // A null stream yields an empty string, so callers need no null check.
        if (input == null) {
            return "";
        }
        // Closes the given stream, and decodes all the bytes as UTF-8 at the end, so multibyte
        // characters split across 4 KB chunks stay intact.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }
}
