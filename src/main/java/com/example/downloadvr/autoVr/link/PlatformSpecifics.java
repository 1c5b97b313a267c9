/*
 * Turns platform-specific page script or API JSON into scenes on a MetadataScenes collector.
 * jsObject pulls a `var name = {...};` literal out of script text. The method named qn combines
 * three such literals into tiled or cube scenes. fourD builds one sphere image per shot from an
 * API response. marzipano turns one item's level list into cube levels.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlatformSpecifics {
    static JSONObject jsObject(String body, String name) {
        // The (?s) flag lets the literal span lines. The lazy match ends at the first closing
        // brace followed by optional spaces and a semicolon, so nested objects survive as long as
        // no inner "};" appears. If nothing matches, an empty object is returned, and lookups on
        // it give null.
        Matcher m = Pattern.compile("(?s)\\bvar\\s+" + Pattern.quote(name) + "\\s*=\\s*(\\{.*?\\})\\s*;").matcher(body);
        return m.find() ? JSON.parseObject(m.group(1), JSONReader.Feature.AllowUnQuotedFieldNames) : new JSONObject();
    }
    static void qn(MetadataScenes r, String body) {
        JSONObject names = jsObject(body, "node_init_data"), data = jsObject(body, "node_init_data2"), config = jsObject(body, "Z3D");
        // The title is only replaced when the config provides one.
        if (config.getString("app_title") != null) r.plan.title = config.getString("app_title");
        for (String key : data.keySet()) {
            if (!(data.get(key) instanceof JSONObject)) continue; JSONObject item = data.getJSONObject(key);
            // When template is missing or empty, the key itself is used as the scene code.
            String code = item.getString("template"); if (code == null || code.isEmpty()) code = key;
            // The title falls back to the key only when there is no names entry. An entry without
            // alt gives a null title.
            JSONObject name = names.getJSONObject(key); String title = name == null ? key : name.getString("alt");
            // Eight digits after "node_". For "node_20230115", substring(0, 9) gives the directory
            // "node_2023".
            if (code.matches("node_[0-9]{8}")) {
                // The "/l1/" and "l1_" parts let PreviewLevels.at swap in other level numbers
                // later.
                String p = "https://qnshow2022.oss-cn-beijing.aliyuncs.com/nodes/" + code.substring(0, 9) + "/pano/" + code + "/%s/l1/%0v/l1_%s_%0v_%0h.jpg";
                r.tiled(title, p, 1, 0, 512);
            } else if (code.matches("[A-Za-z][0-9]{3,}")) {
                String p = "https://qnshow2022.oss-cn-beijing.aliyuncs.com/nodes/pano/" + code.substring(0, 2) + "/" + code + "/a_%s.jpg";
                r.cube(title, p);
            } else r.plan.warnings.add("场景 " + key + " 使用未识别的全能展示模板，未加入下载列表");
        }
    }
    static void fourD(MetadataScenes r, String id, String body) throws IOException {
        JSONObject root = JSON.parseObject(body), data = root.getJSONObject("data");
        if (data == null) throw new IOException("4D看看未返回作品数据，接口状态：" + root.get("code"));
        // getIntValue gives 0 for a missing field, so that case is rejected here along with counts
        // above 1000.
        int count = data.getIntValue("shootCount"); if (count < 1 || count > 1000) throw new IOException("4D看看场景数量无效：" + count);
        r.plan.title = data.getString("sceneName");
        for (int i = 0; i < count; i++) {
            // Display names are 1-based, while originalId and the image index are 0-based.
            LinkResolver.Scene s = r.scene("场景" + (i + 1)); s.originalId = String.valueOf(i);
            s.sphere = "https://zfb.4dage.com/images/images" + id + "/pan/high/" + i + ".jpg"; r.add(s);
        }
    }
    static void marzipano(MetadataScenes r, JSONObject item, String base) {
        // An item without levels is skipped without a warning.
        JSONArray levels = item.getJSONArray("levels"); if (levels == null) return;
        LinkResolver.Scene s = r.scene(item.getString("name")); s.originalId = item.getString("id");
        for (int i = 0; i < levels.size(); i++) {
            JSONObject level = levels.getJSONObject(i);
            if (level.getBooleanValue("fallbackOnly")) continue;
            int size = level.getIntValue("size"), tile = level.getIntValue("tileSize");
            // Levels that are fallback-only or have sizes outside these bounds are skipped.
            if (size < 1 || size > 8192 || tile < 1 || tile > 4096) continue;
            // c.level is the position in the source array, skipped entries included, so the kept
            // levels keep their original indexes.
            LinkResolver.CubeLevel c = new LinkResolver.CubeLevel(); c.level = i; c.startIndex = 0; c.size = size; c.tileSize = tile;
            c.pattern = MetadataScenes.abs(base, "tiles/" + s.originalId + "/%l/%s/%v/%h.jpg");
            s.cubeLevels.add(c);
        }
        // A scene is only added when at least one usable level remains.
        if (!s.cubeLevels.isEmpty()) r.add(s);
    }
}
