/*
 * Converts AVIF images to PNG in place by running ffmpeg, so each converted file keeps its exact
 * name. convert accepts a single file or a directory and passes each candidate to convertIfAvif.
 * convertIfAvif sniffs the header with isAvif, has convertAvifToPng write a sibling temp PNG,
 * deletes the original, then renames the temp file onto the original name. Bad arguments to
 * convert are thrown, while any per-file failure is only logged, so one bad file does not stop a
 * directory pass.
 */
package com.example.downloadvr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 在原路径下原地覆盖 AVIF → PNG
 *
 * 说明：
 * - 文件名保持不变
 * - 不新增 .png
 */
@Slf4j
@Component
public final class Avif2PngUtil {

    /**
     * Checked once, when the class loads, to pick FFMPEG_PATH; if the file appears or disappears
     * later, the choice does not change.
     */
    private static final String LOCAL_FFMPEG = "C:\\ZTPath\\ffmpeg-7.0.2-full_build\\bin\\ffmpeg.exe";
    // The local build where it exists, else ffmpeg on PATH.
    private static final String FFMPEG_PATH = new File(LOCAL_FFMPEG).exists() ? LOCAL_FFMPEG : "ffmpeg";

    private Avif2PngUtil() {
    }

    /**
     * 自动识别单文件 / 目录，AVIF → PNG（原地覆盖）
     */
    public static void convert(String path) {
        // When FFMPEG_PATH is the bare "ffmpeg", File resolves it against the working directory
        // rather than PATH, so exists=false here does not mean the process cannot start.
        File f = new File(FFMPEG_PATH);
        log.info("[FFMPEG] exists={}, canExecute={}", f.exists(), f.canExecute());

        log.info("[AVIF] 开始处理路径: {}", path);
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("path 不能为空");
        }

        File target = new File(path);
        if (!target.exists()) {
            throw new IllegalArgumentException("路径不存在: " + target.getAbsolutePath());
        }

        // A path that is neither a regular file nor a directory is accepted and nothing is done.
        if (target.isFile()) {
            convertIfAvif(target);
        } else if (target.isDirectory()) {
            // Only direct children are visited; subdirectories fall out at the isFile check in
            // convertIfAvif, so there is no recursion. A null listing from an I/O error processes
            // nothing.
            File[] files = target.listFiles();
            if (files != null) {
                for (File file : files) {
                    convertIfAvif(file);
                }
            }
        }
    }

    /**
     * 判断是否是 AVIF，并原地覆盖为 PNG
     */
    private static void convertIfAvif(File file) {
        if (!file.isFile()) {
            return;
        }

        try {
            if (!isAvif(file)) {
                return;
            }

            // 临时文件（⚠️ 名字一定不能和目标 png 相同）
            File tmpFile = new File(
                    file.getParent(),
                    file.getName() + ".__tmp.png"
            );

            log.info("[AVIF] 开始转换（覆盖原文件）: {}", file.getName());

            // 转 PNG 到临时文件
            convertAvifToPng(
                    file.getAbsolutePath(),
                    tmpFile.getAbsolutePath()
            );

            // 删除原 AVIF 文件
            if (!file.delete()) {
                // Here the temp PNG has already been written and remains beside the untouched
                // original.
                throw new RuntimeException("无法删除原文件: " + file.getAbsolutePath());
            }

            // 临时文件改名为原文件名
            if (!tmpFile.renameTo(file)) {
                // At this point the original is already deleted, so only the temp file holds the
                // image, e.g. "a.avif.__tmp.png" for "a.avif".
                throw new RuntimeException("临时文件重命名失败: " + tmpFile.getAbsolutePath());
            }

        } catch (Exception e) {
            // Swallowing the exception lets the directory loop in convert continue with the next
            // file.
            log.error("[AVIF] 转换失败: {}", file.getAbsolutePath(), e);
        }
    }

    /**
     * AVIF 魔数探测
     */
    private static boolean isAvif(File file) throws IOException {
        final int SCAN_SIZE = 4096;
        byte[] buffer = new byte[SCAN_SIZE];

        int len;
        try (FileInputStream fis = new FileInputStream(file)) {
            // A single read fills at most 4096 bytes and may return fewer; an empty file returns
            // -1.
            len = fis.read(buffer);
        }

        if (len <= 0) {
            log.warn("[AVIF] 文件读取失败: {}", file.getName());
            return false;
        }

        // ISO-8859-1 maps every byte to exactly one char, so the ASCII brand strings below match
        // the raw bytes one to one.
        String ascii = new String(buffer, 0, len, StandardCharsets.ISO_8859_1);

        log.trace("[AVIF] 头部 ASCII (前 {} 字节): {}",
                len,
                ascii.replaceAll("[^\\x20-\\x7E]", "."));

        // "ftyp" directly followed by a brand matches the major-brand field of the ftyp box, so a
        // file that lists these brands only as compatible brands is not matched.
        if (ascii.contains("ftypavif")) {
            log.debug("[AVIF] 命中 ftypavif");
            return true;
        }

        if (ascii.contains("ftypavis")) {
            log.debug("[AVIF] 命中 ftypavis");
            return true;
        }

        if (ascii.contains("ftypmif1")) {
            log.debug("[AVIF] 命中 ftypmif1 (兼容 AVIF)");
            return true;
        }

        if (ascii.contains("ftypmsf1")) {
            log.debug("[AVIF] 命中 ftypmsf1 (兼容 AVIF)");
            return true;
        }

        return false;
    }

    /**
     * 调用 ffmpeg 转 PNG（输出到临时文件）
     */
    private static void convertAvifToPng(String input, String output)
            throws IOException, InterruptedException {

        // -y lets ffmpeg overwrite a stale temp file, and ffmpeg picks PNG output from the ".png"
        // ending of the temp name.
        ProcessBuilder pb = new ProcessBuilder(
                FFMPEG_PATH,
                "-y",
                "-i",
                input,
                output
        );

        pb.redirectErrorStream(true);
        Process process = pb.start();

        // Drain the merged output so ffmpeg never blocks on a full pipe.
        try (InputStream in = process.getInputStream()) {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // discard
            }
        }

        // Reached only after the output is fully read, so the exit code is final; a non-zero code
        // is thrown and then logged by convertIfAvif, and the original is kept.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new RuntimeException("ffmpeg 转换失败，exitCode=" + exitCode);
        }
    }
}
