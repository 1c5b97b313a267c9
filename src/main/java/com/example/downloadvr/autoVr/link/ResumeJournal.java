/*
 * Persists completed scenes in completed-scenes.json under the output root, mapping each scene id
 * to its panorama file name and SHA-256 hash. A scene counts as complete only while that panorama
 * still exists and its current hash matches the recorded one, so an edited or truncated file is
 * redone. The synchronized methods share the in-memory JSON object. mark writes a temporary file
 * and then moves it over the journal.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/** Journal of completed scenes; a scene counts as done only while its panorama's SHA-256 still matches. */
final class ResumeJournal {
    final Path root; final JSONObject done;
    ResumeJournal(Path root) throws IOException {
        this.root = root;
        Path journal = root.resolve("completed-scenes.json");
        done = Files.exists(journal) ? JSON.parseObject(new String(Files.readAllBytes(journal),
                StandardCharsets.UTF_8)) : new JSONObject();
    }
    /**
     * Returns the first 16 hex characters (64 bits) of the value's SHA-256 hash.
     */
    static String key(String value) {
        try { return hex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))).substring(0,16); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Masking with 255 turns negative bytes into 00 to ff, so each byte always gives exactly two
     * hex digits.
     */
    static String hex(byte[] data){StringBuilder b=new StringBuilder();for(byte x:data)b.append(String.format("%02x",x&255));return b.toString();}
    static String digest(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16]; int read;
                while ((read = in.read(buffer)) > 0) md.update(buffer, 0, read);
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }
    synchronized boolean complete(String id, String name) throws IOException {
        JSONObject meta = done.getJSONObject(id);
        Path full = root.resolve("全景图").resolve(name + ".jpg");
        // Rehashes the whole panorama on every call, so checking many large scenes reads every
        // file in full.
        return meta != null && Files.isRegularFile(full)
                && meta.getString("file").equals(name + ".jpg")
                && meta.getString("sha256").equals(digest(full));
    }
    /**
     * Call only after the panorama is written, because digest reads that file and throws if it is
     * missing.
     */
    synchronized void mark(String id, String name) throws IOException {
        Path full = root.resolve("全景图").resolve(name + ".jpg");
        JSONObject meta = new JSONObject(); meta.put("file", name + ".jpg");
        meta.put("sha256", digest(full)); done.put(id, meta);
        Path temp = root.resolve("completed-scenes.part");
        Files.write(temp, done.toJSONString()
                .getBytes(StandardCharsets.UTF_8));
        // Writing then replacing means a failed write leaves the earlier journal intact.
        Files.move(temp, root.resolve("completed-scenes.json"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    synchronized int count() { return done.size(); }

    /** Deletes the outputs of scenes whose panorama is not verified as complete. */
    synchronized void removeIncomplete(List<LinkResolver.Scene> scenes) throws IOException {
        for (int i = 0; i < scenes.size(); i++) {
            LinkResolver.Scene scene = scenes.get(i);
            // Must match the naming used when the scene was saved: the 1-based index padded to
            // three digits, then the safe name, as in 001- followed by the name.
            String base = String.format("%03d-", i + 1) + LinkDownloadService.safe(scene.name);
            if (complete(scene.id, base)) continue;
            Files.deleteIfExists(root.resolve("全景图").resolve(base + ".jpg"));
            SceneProducts.clean(root, root.resolve("六面图").resolve(base));
            // Only the in-memory entry is removed; the journal file keeps it until the next mark
            // rewrites the file.
            done.remove(scene.id);
        }
    }
}
