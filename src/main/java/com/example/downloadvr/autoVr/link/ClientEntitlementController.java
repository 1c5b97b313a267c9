/*
 * Tells the client whether it runs as a member or on a free trial. With no licence token in the
 * environment it reports trial mode, taking the remaining count from ClientTrialController. With a
 * token it also needs a device identifier and a client secret, then posts token and device to the
 * licence server through signedPost and returns the server's JSON on success. Each failure path
 * answers member false, freeRemaining 0 and a message instead of throwing. signedPost, sign and
 * read are static package-level helpers, usable by other classes in the package.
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/client")
public class ClientEntitlementController {
    private final ClientTrialController trial;

    public ClientEntitlementController(ClientTrialController trial) { this.trial = trial; }

    @GetMapping("/entitlement")
    public Map<String, Object> entitlement() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        String token = System.getenv("PANOLAB_LICENSE_TOKEN");
        String device = System.getenv("PANOLAB_DEVICE");
        if (token == null || token.isEmpty()) {
            result.put("member", false);
            result.put("trial", true);
            Map<String, Object> status = trial.status();
            // A missing remaining value is reported as 0, so freeRemaining is never null in trial
            // mode.
            result.put("freeRemaining", status.get("remaining") == null ? 0 : status.get("remaining"));
            // Any error from the trial status is passed on as the message while trial mode is
            // still reported.
            if (status.get("error") != null) result.put("message", status.get("error"));
            return result;
        }
        if (device == null || device.isEmpty()) {
            result.put("member", false);
            result.put("freeRemaining", 0);
            result.put("message", "设备标识缺失");
            return result;
        }
        try {
            String api = System.getenv("PANOLAB_API");
            // Unlike the admin proxy, an empty PANOLAB_API also falls back to the default host
            // here.
            if (api == null || api.isEmpty()) api = "https://license.example";
            String secret = System.getenv("PANOLAB_CLIENT_SECRET");
            if (secret == null || secret.isEmpty()) {
                result.put("member", false);
                result.put("freeRemaining", 0);
                result.put("message", "本地授权密钥缺失");
                return result;
            }
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("deviceFingerprint", device);
            HttpURLConnection connection = signedPost(api, "/api/license/entitlement", secret, JSON.toJSONString(body));
            int code = connection.getResponseCode();
            // Error statuses deliver their body on the error stream. read caps how much it
            // collects at roughly 16 KB.
            String response = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject data = JSON.parseObject(response);
            // On success the server's fields are copied in as they are, so the result holds
            // exactly the keys the server sent, with no member or freeRemaining defaults added.
            if (code >= 200 && code < 300 && data != null) result.putAll(data);
            else {
                result.put("member", false);
                result.put("freeRemaining", 0);
                // If the error body has no error field, message ends up null.
                result.put("message", data == null ? "授权服务器无响应" : data.getString("error"));
            }
        } catch (Exception error) {
            // Covers connection failures, the 5 s connect and 8 s read timeouts, and bodies that
            // fastjson2 cannot parse, all reported with one generic message.
            result.put("member", false);
            result.put("freeRemaining", 0);
            result.put("message", "无法连接授权服务器");
        }
        return result;
    }

    /** Signed POST of text to the licence server; the caller reads the answer. */
    static HttpURLConnection signedPost(String api, String path, String secret, String text) throws Exception {
        // Timestamp is in whole seconds. The nonce is a UUID with its hyphens removed, leaving 32
        // hex characters. Both go out as headers and are also part of the signed message.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String signature = sign(secret, timestamp, nonce, text);
        // Trailing slashes on the base are stripped before the path is appended.
        HttpURLConnection connection = (HttpURLConnection) new URL(api.replaceAll("/+$", "") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("X-Timestamp", timestamp);
        connection.setRequestProperty("X-Nonce", nonce);
        connection.setRequestProperty("X-Signature", signature);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        // The body is fully written before the return, so the caller only needs to read the status
        // and response.
        try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
        return connection;
    }

    /** 对 时间戳、随机串、请求体 做 HmacSHA256 签名，输出无填充的 URL 安全 Base64 */
    static String sign(String secret, String timestamp, String nonce, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed message is the timestamp, nonce and body joined by newlines. The 32-byte
        // digest encodes to 43 URL-safe Base64 characters when padding is omitted.
        byte[] digest = mac.doFinal((timestamp + "\n" + nonce + "\n" + body).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
    static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int n;
            while ((n = in.read(buffer)) != -1 && out.size() < 16384) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
