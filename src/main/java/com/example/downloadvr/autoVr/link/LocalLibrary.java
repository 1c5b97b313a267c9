/*
 * Keeps a catalogue of downloaded projects as one JSON object on disk, each entry stored under a
 * name-based UUID of its key. Every operation rereads the file through stored and writes it whole
 * through save, so nothing is cached between calls. The synchronized methods serialise those
 * read-modify-write cycles within this JVM. Lookups go through entry, which turns an unknown id
 * into IllegalArgumentException, and directory further requires the recorded folder to exist;
 * images and asset build on it.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The downloaded projects, kept in a JSON file keyed by an id derived from the project's folder name.
 */
final class LocalLibrary {
    static final String COVER = "cover.jpg";
    /** The vr.library property overrides the path; a relative path resolves against the working directory. */
    static Path file() { return Paths.get(System.getProperty("vr.library", "全景下载/.library.json")).toAbsolutePath(); }
    private static JSONObject stored() throws IOException {
        // A missing file reads as an empty catalogue; an existing one is decoded as UTF-8.
        return Files.exists(file()) ? JSON.parseObject(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8)) : new JSONObject();
    }
    private static void save(JSONObject all) throws IOException {
        // Writing to a .part sibling first keeps the old catalogue in place until the new content
        // is fully written.
        Files.createDirectories(file().getParent()); Path temp = file().resolveSibling(file().getFileName() + ".part");
        Files.write(temp, all.toJSONString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING);
    }
    private static JSONObject entry(String id) throws IOException {
        // A null id and an id absent from the file fail with the same error.
        JSONObject row = id == null ? null : stored().getJSONObject(id);
        if (row == null) throw new IllegalArgumentException("资料库中没有该作品");
        return row;
    }

    /** The same key always maps to the same id, so recording a project again updates its entry. */
    static synchronized void record(String key, String platform, Path root, int count, boolean tour) throws IOException {
        // nameUUIDFromBytes derives a version 3 UUID from an MD5 of the UTF-8 key. The row is
        // rebuilt from scratch, so fields of an earlier entry for the same key are not carried
        // over.
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        JSONObject all = stored(), row = new JSONObject();
        row.put("id", id); row.put("key", key); row.put("name", key); row.put("platform", platform);
        // The directory is stored absolute and normalised so later lookups do not depend on the
        // working directory. The time in epoch milliseconds drives the order in list.
        row.put("directory", root.toAbsolutePath().normalize().toString()); row.put("count", count); row.put("tour", tour); row.put("time", System.currentTimeMillis());
        all.put(id, row); save(all);
    }
    /** Newest first. */
    static synchronized JSONArray list() throws IOException {
        JSONArray result = new JSONArray(); result.addAll(stored().values());
        // Negating the time turns the ascending comparator into newest first.
        result.sort(Comparator.comparingLong(o -> -((JSONObject) o).getLongValue("time")));
        return result;
    }
    static synchronized String resolve(String id) throws IOException { return entry(id).getString("key"); }
    static synchronized Path directory(String id) throws IOException {
        Path root = Paths.get(entry(id).getString("directory"));
        if (!Files.isDirectory(root)) throw new IllegalArgumentException("作品目录不存在或已移动");
        return root;
    }
    static List<String> images(String id) throws IOException {
        Path pano = directory(id).resolve("全景图");
        if (!Files.isDirectory(pano)) return Collections.emptyList();
        try (Stream<Path> files = Files.list(pano)) {
            // Only names ending in .jpg count, case-sensitively, sorted by path so the order stays
            // the same between calls.
            return files.filter(p -> p.getFileName().toString().endsWith(".jpg")).sorted().map(p -> p.toAbsolutePath().toString()).collect(Collectors.toList());
        }
    }
    /** A file of the offline tour, or the cover, which falls back to the first panorama. */
    static Path asset(String id, String name) throws IOException {
        Path root = directory(id);
        if (COVER.equals(name)) {
            if (Files.exists(root.resolve(COVER))) return root.resolve(COVER);
            List<String> images = images(id);
            if (images.isEmpty()) throw new IllegalArgumentException("作品没有封面");
            return Paths.get(images.get(0));
        }
        Path dir = root.resolve("离线漫游"), file = dir.resolve(name).normalize();
        // After normalising, the file must sit directly in the offline folder. A name like ../x or
        // a/b changes the parent and is rejected.
        if (!dir.equals(file.getParent())) throw new IllegalArgumentException("文件名无效");
        if (!Files.isRegularFile(file)) throw new IllegalArgumentException("离线漫游中没有该文件");
        return file;
    }
    /**
     * Takes a folder rather than an id and overwrites any existing cover there without consulting
     * the catalogue.
     */
    static void coverBytes(Path root, byte[] data) throws IOException { Files.write(root.resolve(COVER), data); }
    static synchronized void delete(String id) throws IOException {
        Path root = Paths.get(entry(id).getString("directory"));
        // A folder already gone from disk only loses its entry.
        if (Files.isDirectory(root)) try (Stream<Path> files = Files.walk(root)) {
            // Reverse order lists children before their parents, so every directory is already
            // empty when it is deleted. A failure part way leaves the catalogue entry in place.
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
        JSONObject all = stored(); all.remove(id); save(all);
    }
}
