/*
 * Makes one 5-second 7680x4320 H.265 MP4 per still image in a directory, each with the same audio
 * track and named after the image. start collects and sorts the jpg/jpeg/png files, submits one
 * processOne task per image to a fixed pool, and waits for every task. processOne builds an ffmpeg
 * command, logs its output, and fails on a non-zero exit. main runs this on a fixed input
 * directory, its "output" subdirectory and a bundled MP3.
 */
package com.example.downloadvr.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

/**
 * 将目录下的每张图片与背景音乐合成为一个 5 秒的 8K H.265 MP4
 */
@Slf4j
public class Images2Videos {
    // ===== constant =====
    private static final String InPut = "E:\\PanoDownload\\全景六面图下载\\20250714111（如视）\\2_1全景图";
    // 背景音乐
    private static final String BGM = "src/main/resources/static/5S BGM.MP3";
    /**
     * Shut down at the end of start, so a second start on the same instance would have its
     * submissions rejected.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    // ===== 入口 =====
    public static void main(String[] args) throws Exception {
        new Images2Videos()
                .start(new File(InPut),
                        new File(InPut+"/output"),
                        new File(BGM));
    }

    // ===== 主流程 =====
    public void start(File imgsDir, File outDir, File audio) throws Exception {
        if (!outDir.exists()) outDir.mkdirs();
        // "(?i)" makes the match case-insensitive, so "A.JPG" is included; the generated .mp4
        // files in a nested output directory never match.
        File[] imgs = imgsDir.listFiles((d, n) -> n.matches("(?i).+\\.(jpg|jpeg|png)"));
        if (imgs == null || imgs.length == 0) {
            log.info("无图片");
            return;
        }
        // Sorting fixes submission order only; tasks may still finish in any order.
        Arrays.sort(imgs);

        CompletionService<Void> cs = new ExecutorCompletionService<>(pool);
        for (File img : imgs) {
            cs.submit(() -> {
                processOne(img, outDir, audio);
                return null;
            });
        }
        // Waits for one result per submitted image. get() rethrows a task failure as
        // ExecutionException; the pool is shut down either way.
        try {
            // take() yields results in completion order; the first failure ends the wait, but
            // shutdown() does not cancel tasks already submitted, so they still run.
            for (int i = 0; i < imgs.length; i++) cs.take().get();
        } finally {
            pool.shutdown();
        }
        log.info("全部完成！");
    }

    private static String getHardwareCodec() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return "hevc_nvenc";
        } else if (os.contains("mac")) {
            return "hevc_videotoolbox";
        } else {
            return "libx265";   // 其他系统走软编
        }
    }

    private void processOne(File img, File outDir, File audio) throws Exception {
        // Strips only the last extension, e.g. "pano.01.jpg" becomes "pano.01", so the video lands
        // at "pano.01.mp4".
        String baseName = img.getName().replaceFirst("\\.[^.]+$", "");
        File mp4 = new File(outDir, baseName + ".mp4");

        String codec = "libx265";

        // "-loop 1" repeats the single image as an endless input, "-t 5" caps output at 5 s (150
        // frames at 30 fps), and "-shortest" ends at the shorter stream, so audio under 5 s
        // shortens the clip.
        String[] cmd = {
                "ffmpeg", "-y", "-loglevel", "error",
                "-loop", "1", "-i", img.getAbsolutePath(),
                "-i", audio.getAbsolutePath(),
                "-vf", "scale=7680:4320:flags=lanczos",   // 8K 横向 16:9
                "-c:v", codec,
                "-preset", "fast",
                "-pix_fmt", "yuv420p",
                "-r", "30",
                "-t", "5",
                "-b:v", "8000k",                // 码率可酌情 10M+
                "-c:a", "aac","-b:a", "192k",
                "-shortest",
                mp4.getAbsolutePath()
        };

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();

        // Reading to end of stream before waitFor keeps ffmpeg from blocking on a full pipe; with
        // "-loglevel error" only errors appear here.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                br.lines().forEach(l -> log.info("[FFmpeg] " + l));
        }
        int exit = p.waitFor();
        // Thrown from the task, this reaches start as an ExecutionException from get().
        if (exit != 0) throw new RuntimeException("FFmpeg 退出码: " + exit);
        log.info("完成 8K 视频：" + mp4.getAbsolutePath());
    }
}
