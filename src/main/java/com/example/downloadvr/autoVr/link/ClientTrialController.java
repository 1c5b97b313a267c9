/*
 * Relays two trial queries to a remote license API and reshapes its JSON into a small ordered map
 * for the caller. Each handler builds a request body and passes it to call together with its own
 * result map. call adds the device fingerprint, posts the body and returns parsed data only for a
 * 2xx answer. Otherwise call has already written an error entry into that same map, and the
 * handler falls back to zero remaining or not allowed.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Free trial uses of this device, counted by the license server: the remaining count, and
 * consuming one use for a job. Any failure answers no use.
 */
@RestController
@RequestMapping("/api/client")
public class ClientTrialController {
    @GetMapping("/trial")
    public Map<String, Object> status() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        JSONObject data = call("/api/license/trial/status", new JSONObject(), result);
        // getIntValue gives 0 for an absent field, so a missing count and a failed call both read
        // as zero remaining.
        result.put("remaining", data == null ? 0 : data.getIntValue("remaining"));
        return result;
    }

    @PostMapping("/trial/consume")
    public Map<String, Object> consume(@RequestBody Map<String, Object> ticket) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        JSONObject body = new JSONObject();
        // Only these three ticket fields are forwarded; anything else in the ticket is dropped.
        body.put("taskId", ticket.get("taskId")); body.put("feature", ticket.get("feature")); body.put("mode", ticket.get("mode"));
        JSONObject data = call("/api/license/trial/consume", body, result);
        // Only an explicit true grants the use; false, null or a missing flag denies it.
        boolean allowed = data != null && Boolean.TRUE.equals(data.getBoolean("allowed"));
        result.put("allowed", allowed);
        // When the server answered but refused, its own error message wins over the default. When
        // call failed, call has already set the error.
        if (data != null && !allowed) result.put("error", data.getString("error") == null ? "免费次数不足" : data.getString("error"));
        return result;
    }

    /** Signed POST of the body with the device fingerprint; on failure puts "error" into result and answers null. */
    private static JSONObject call(String path, JSONObject body, Map<String, Object> result) {
        String device = System.getenv("PANOLAB_DEVICE");
        String secret = System.getenv("PANOLAB_CLIENT_SECRET");
        // A missing or empty device or secret stops before any network request, each with its own
        // error.
        if (device == null || device.isEmpty()) { result.put("error", "设备标识缺失"); return null; }
        if (secret == null || secret.isEmpty()) { result.put("error", "本地授权密钥缺失"); return null; }
        try {
            String api = System.getenv("PANOLAB_API");
            // An unset or empty PANOLAB_API falls back to the default license host.
            if (api == null || api.isEmpty()) api = "https://license.example";
            // The fingerprint is put into the caller's body object itself, next to the handler's
            // fields.
            body.put("deviceFingerprint", device);
            HttpURLConnection connection = ClientEntitlementController.signedPost(api, path, secret, JSON.toJSONString(body));
            int code = connection.getResponseCode();
            // Error statuses carry their body on the error stream, so the stream is chosen by the
            // same 2xx test used on the next line.
            JSONObject data = JSON.parseObject(ClientEntitlementController.read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream()));
            if (code >= 200 && code < 300 && data != null) return data;
            // A non-2xx reply, or a 2xx reply with no parsable body, ends here with the server's
            // error or the generic no-response message.
            result.put("error", data == null || data.getString("error") == null ? "授权服务器无响应" : data.getString("error"));
        } catch (Exception error) {
            // Any exception, whether from connecting, reading or parsing, maps to one
            // connect-failure message.
            result.put("error", "无法连接授权服务器");
        }
        return null;
    }
}
