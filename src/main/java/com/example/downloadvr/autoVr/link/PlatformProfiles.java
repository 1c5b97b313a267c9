/*
 * Keeps user-edited display names and notes for catalog platforms in one JSON file keyed by
 * platform id. list overlays those edits on each platform in the catalog. update validates an
 * edit, stores it and writes the whole file again. Both are synchronized on the class, so reads
 * and writes made through them in one JVM do not interleave.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

final class PlatformProfiles {
    /**
     * The path is read again on every call. The default relative path resolves against the working
     * directory.
     */
    static Path file() { return Paths.get(System.getProperty("vr.platforms", "全景下载/.platform-profiles.json")).toAbsolutePath(); }
    static JSONObject stored() throws IOException {
        // A missing file yields an empty object, so list then shows catalog names with empty
        // notes.
        return Files.exists(file()) ? JSON.parseObject(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8)) : new JSONObject();
    }
    static synchronized JSONArray list() throws IOException {
        JSONObject saved = stored(); JSONArray result = new JSONArray();
        for (PlatformCatalog.Platform platform : PlatformCatalog.ALL) {
            // The round trip through fastjson turns the platform's public fields into an editable
            // JSON row.
            JSONObject row = JSON.parseObject(JSON.toJSONString(platform));
            row.put("originalName", platform.name); row.put("notes", "");
            JSONObject custom = saved.getJSONObject(platform.id);
            // An edit replaces name but leaves originalName as the catalog name.
            if (custom != null) { row.put("name", custom.getString("name")); row.put("notes", custom.getString("notes")); }
            result.add(row);
        } return result;
    }
    static synchronized Object update(String id, JSONObject input) throws IOException {
        // Only ids in ALL are accepted, so the generic fallback platform from detect cannot be
        // edited.
        if (PlatformCatalog.ALL.stream().noneMatch(p -> p.id.equals(id))) throw new IllegalArgumentException("平台不存在");
        String name = input.getString("name"), notes = input.getString("notes");
        // The length limit is checked on the untrimmed name, while the trimmed name is what gets
        // stored.
        if (name == null || name.trim().isEmpty() || name.length() > 80) throw new IllegalArgumentException("平台名称须为1～80字");
        if (notes == null) notes = ""; if (notes.length() > 2000) throw new IllegalArgumentException("备注不能超过2000字");
        JSONObject saved = stored(); JSONObject row = new JSONObject(); row.put("name", name.trim()); row.put("notes", notes); saved.put(id, row);
        // The temp file sits in the same directory as the target, so the following move replaces
        // the file in a single step rather than leaving a half-written one.
        Files.createDirectories(file().getParent()); Path temp = file().resolveSibling(".platform-profiles.part");
        Files.write(temp, saved.toJSONString(new JSONWriter.Feature[0]).getBytes(StandardCharsets.UTF_8));
        // The caller gets back the row exactly as stored.
        Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING); return row;
    }
}
