/*
 * Persists download job records as one JSON file per job id in a task directory, and reads them
 * back for listing, lookup and deletion. Every method that touches the files is synchronized on
 * the class, so a save cannot interleave with a list, get or delete. save writes to id.part and
 * then renames, and list only reads *.json, so a half-written record is never listed.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class TaskStore {
    /**
     * The location comes from the vr.tasks system property, or else a relative default resolved
     * against the working directory.
     */
    static Path dir() { return Paths.get(System.getProperty("vr.tasks", "全景下载/.tasks")).toAbsolutePath().normalize(); }

    private static Path file(String id) {
        Path base = dir();
        Path file = base.resolve(id + ".json").normalize();
        // Only ids that resolve to a file directly inside the directory are accepted; "../x" or
        // "a/b" fail.
        if (!base.equals(file.getParent())) throw new IllegalArgumentException("任务记录不存在");
        return file;
    }

    static synchronized void save(LinkDownloadService.Job job) {
        // Jobs without an id are skipped silently.
        if (job == null || job.id == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("id", job.id);
            o.put("sourceUrl", job.sourceUrl);
            o.put("outputDirectory", job.outputDirectory);
            o.put("status", job.status);
            o.put("error", job.error);
            o.put("total", job.total);
            o.put("completed", job.completed);
            o.put("createdAt", job.createdAt);
            o.put("updatedAt", System.currentTimeMillis());
            o.put("request", job.requestSnapshot);
            // Logs are copied into a new list before serialising.
            o.put("logs", new JSONArray(new ArrayList<>(job.logs)));
            JSONArray scenes = new JSONArray();
            // Only these six scene fields are stored.
            for (LinkDownloadService.SceneProgress scene : job.scenes.values()) {
                JSONObject value = new JSONObject();
                value.put("id", scene.id); value.put("name", scene.name); value.put("status", scene.status);
                value.put("error", scene.error); value.put("download", scene.download); value.put("compose", scene.compose);
                scenes.add(value);
            }
            o.put("scenes", scenes);
            Files.createDirectories(dir());
            Path target = file(job.id), temp = target.resolveSibling(job.id + ".part");
            Files.write(temp, o.toJSONString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    static synchronized JSONArray list() throws IOException {
        JSONArray result = new JSONArray();
        if (!Files.isDirectory(dir())) return result;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir(), "*.json")) { for (Path file : stream) files.add(file); }
        // Newest first
        files.sort((left, right) -> {
            // A file whose modification time cannot be read compares as equal.
            try { return Long.compare(Files.getLastModifiedTime(right).toMillis(), Files.getLastModifiedTime(left).toMillis()); }
            catch (IOException ignored) { return 0; }
        });
        // Records that cannot be read or parsed, or that parse to null, are left out.
        for (Path file : files) try { JSONObject o = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)); if (o != null) result.add(o); } catch (Exception ignored) {}
        return result;
    }

    static synchronized JSONObject get(String id) throws IOException {
        Path file = file(id);
        // A missing record gives the same exception as a bad id.
        if (!Files.isRegularFile(file)) throw new IllegalArgumentException("任务记录不存在");
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Deleting an absent record does nothing, but a bad id still throws.
     */
    static synchronized void delete(String id) throws IOException { Files.deleteIfExists(file(id)); }
}
