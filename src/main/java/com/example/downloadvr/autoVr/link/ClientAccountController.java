/*
 * Reports the local activation state from environment variables for GET /api/client/account. The
 * token's second dot-separated part is base64url-decoded as JSON, and its licence fields are
 * copied into the reply.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/client")
public class ClientAccountController {
    @GetMapping("/account")
    public Map<String, Object> account() {
        Map<String, Object> response = new LinkedHashMap<>();
        String token = System.getenv("PANOLAB_LICENSE_TOKEN");
        String device = System.getenv("PANOLAB_DEVICE");
        response.put("device", device == null ? "" : device);
        // A missing or empty token returns early, with only device and message.
        if (token == null || token.isEmpty()) {
            response.put("activated", false);
            response.put("message", "尚未激活");
            return response;
        }
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) {
                throw new IllegalArgumentException("授权令牌格式不正确");
            }
            JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            response.put("activated", true);
            response.put("licenseId", claims.get("licenseId"));
            response.put("expiresAt", claims.get("expiresAt"));
            response.put("issuedAt", claims.get("issuedAt"));
            String expiresAt = claims.getString("expiresAt");
            if (expiresAt != null) {
                try {
                    // Whole days left, rounded down and never negative; e.g. 36 hours left gives 1
                    // and an expired date gives 0, while an unparseable date leaves remainingDays
                    // out.
                    long days = Math.max(0, (Instant.parse(expiresAt).toEpochMilli() - System.currentTimeMillis()) / 86400000L);
                    response.put("remainingDays", days);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception error) {
            // Any failure, such as fewer than two parts, bad base64 or bad JSON, sets activated to
            // false, even if it was already set to true.
            response.put("activated", false);
            response.put("message", "授权令牌无效，请重新登录或联系客服");
        }
        return response;
    }
}
