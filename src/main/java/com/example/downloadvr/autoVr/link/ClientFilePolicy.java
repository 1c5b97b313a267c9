/*
 * Keeps a process-wide allow-list deciding which local image files the client endpoints may read.
 * Dialog handlers register single files and whole directories. allowedImage accepts a path only if
 * it has an image extension and is an existing regular file. It must also be a registered file,
 * lie under a registered root, or lie under one of three fixed folders resolved against the
 * working directory. Nothing here removes entries, and concurrent key sets let request threads and
 * the Swing thread add and check paths at the same time.
 */
package com.example.downloadvr.autoVr.link;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ClientFilePolicy {
    private static final Set<Path> allowedFiles = ConcurrentHashMap.newKeySet();
    private static final Set<Path> allowedRoots = ConcurrentHashMap.newKeySet();
    static void allowFile(Path file) { if (file != null) allowedFiles.add(file.toAbsolutePath().normalize()); }
    static void allowRoot(Path root) { if (root != null) allowedRoots.add(root.toAbsolutePath().normalize()); }
    static boolean allowedImage(Path file) {
        if (file == null) return false;
        Path path = file.toAbsolutePath().normalize();
        // Lower-casing makes the extension test case-insensitive, so PHOTO.JPG passes.
        String name = path.getFileName().toString().toLowerCase();
        if (!(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".avif")) || !Files.isRegularFile(path)) return false;
        if (allowedFiles.contains(path)) return true;
        // startsWith compares whole path components, so root /data/pics matches /data/pics/a.jpg
        // but not /data/pics2/a.jpg.
        for (Path root : allowedRoots) if (path.startsWith(root)) return true;
        // These fixed folders are resolved against the current working directory on every call.
        Path workspace = Paths.get("全景下载").toAbsolutePath().normalize();
        if (path.startsWith(workspace)) return true;
        Path legacy = Paths.get("全景六面图下载").toAbsolutePath().normalize();
        if (path.startsWith(legacy)) return true;
        Path input = Paths.get("pano2video-input").toAbsolutePath().normalize();
        return path.startsWith(input);
    }
}
