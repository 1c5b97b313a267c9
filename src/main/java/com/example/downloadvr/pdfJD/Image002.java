/*
 * Renames the JPEG files directly inside one fixed directory to a fixed prefix plus a running
 * three-digit counter. The counter follows the files' Path sort order, so the first file gets 001,
 * the second 002, and so on. generateUniqueName turns a taken name into a free suffixed one before
 * each move.
 */
package com.example.downloadvr.pdfJD;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Image002 {

    public static void main(String[] args) {
        Path dir = Paths.get("C:\\Users\\Administrator\\Downloads\\DJI_001");   // 目标目录
        if (!Files.isDirectory(dir)) {
            log.info("路径不是有效目录");
            return;
        }

        try {
            rename(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void rename(Path dir) throws IOException {
        // 1. 拿到所有 jpg 并按默认排序（名字字典序）
        List<Path> images;
        try (Stream<Path> stream = Files.list(dir)) {
            images = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().matches("(?i).+\\.jpe?g"))
                    .sorted()
                    .collect(Collectors.toList());
        }

        if (images.isEmpty()) {
            log.info("目录内没有 jpg 文件");
            return;
        }

        // 2. 逐张重命名
        int counter = 1;
        for (Path src : images) {
            // %03d only pads, so the 1000th file gets "1000". A .jpeg source is also given the
            // .jpg extension.
            String newName = String.format("龙里%03d.jpg", counter++);
            // A target can be held by a file that has not been processed yet. The current file
            // then takes "(1)", and the holder is renamed later in its own turn.
            Path target = generateUniqueName(src.getParent().resolve(newName));
            Files.move(src, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("重命名: " + src.getFileName() + " -> " + target.getFileName());
        }
        log.info("全部完成，共处理 " + images.size() + " 张图");
    }

    /**
     * 保证目标文件名唯一：如果存在就加 (1) (2) ...
     */
    private static Path generateUniqueName(Path target) {
        if (!Files.exists(target)) return target;

        Path parent = target.getParent();
        // Guava splits at the last dot of the file name, so "X.jpg" gives "X" and "jpg".
        String name = com.google.common.io.Files.getNameWithoutExtension(target.getFileName().toString());
        String ext  = com.google.common.io.Files.getFileExtension(target.getFileName().toString());
        int i = 1;
        Path candidate;
        // Counts up from 1, for example "X(1).jpg" then "X(2).jpg", until the candidate does not
        // exist.
        do {
            String tmp = String.format("%s(%d).%s", name, i++, ext);
            candidate = parent.resolve(tmp);
        } while (Files.exists(candidate));
        return candidate;
    }
}
