/*
 * Turns one or more 2:1 equirectangular panoramas into an MP4 that pans horizontally across each
 * image, running each request as a background job. start validates the options, registers a Job in
 * a shared map and queues run on one daemon thread, so jobs execute one at a time; get and cancel
 * read or flag the same Job objects from other threads. For each image, run has renderOne write
 * JPEG frames into a temp directory and encode turn them into an ffmpeg segment; it then copies or
 * concatenates the segments into the output file. Status, progress and logs are written into the
 * Job along the way, and the temp tree is deleted whatever the outcome.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.springframework.stereotype.Service;

@Service
public class Pano2VideoService {
    /**
     * Request parameters as public mutable fields with defaults; validate checks the numeric
     * ranges before a job is queued, while paths are only checked once the job runs.
     */
    public static class Options {
        public String inputPath;
        public String inputDirectory;
        /**
         * When this has any entries it takes priority over inputPath and inputDirectory; blank
         * entries are skipped.
         */
        public List<String> imagePaths = new ArrayList<>();
        public String outputDirectory;
        public int width = 1920, height = 1080;
        /**
         * duration is seconds per image, not for the whole video: the defaults give 20 * 30 = 600
         * frames for each panorama.
         */
        public int duration = 20, fps = 30;
        /**
         * Clamped to 2..8 of the processors seen at construction; renderOne caps it again at the
         * current processor count, so a one-core machine still uses one worker.
         */
        public int cpuCores = Math.max(2, Math.min(8,
                java.lang.Runtime.getRuntime().availableProcessors()));
        public double startYaw = 0;
        /**
         * Angles are in degrees; hFov spans the longer side of the output frame, and pitch tilts
         * the view up or down before the panorama is sampled.
         */
        public double hFov = 110, pitch = 0;
        public boolean clockwise = false;
        /**
         * Degrees swept per image; clockwise makes the sweep run from startYaw + rotation back
         * toward startYaw.
         */
        public double rotation = 360;
    }

    /**
     * Live state of one job, written by the job thread and the frame workers and read by callers
     * of get and cancel.
     */
    public static class Job {
        public String id;
        /**
         * Moves through QUEUED, PREPARING and ENCODING and ends as COMPLETED, FAILED or CANCELLED.
         */
        public String status = "QUEUED";
        public String error;
        public String output;
        public String input;
        /**
         * Percent complete: rendering maps to 0..90, 96 is set before joining segments, and 100 on
         * completion.
         */
        public int progress;
        /**
         * current counts frames rendered across all images so far; total is that count for the
         * whole job.
         */
        public int current;
        public int total;
        public int images;
        public long startedAt = System.currentTimeMillis();
        public long finishedAt;
        public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set only by cancel; checked between images and at the start of each frame task.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();

        /**
         * Keeps only the newest 100 entries by dropping the oldest; synchronized so an add and its
         * trim are not interleaved with another call.
         */
        public synchronized void log(String m){
            logs.add(m);
            if(logs.size() > 100){
                logs.remove(0);
            }
        }
    }

    /**
     * Entries are only ever added here, so finished jobs stay readable through get.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * A single worker means queued jobs run strictly one after another; the daemon flag keeps it
     * from holding the JVM open.
     */
    private final ExecutorService jobsPool =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pano2video");
                t.setDaemon(true);
                return t;
            });

    /**
     * Invalid options throw IllegalArgumentException here, before anything is registered; the
     * returned Job is still QUEUED.
     */
    public Job start(Options options) {
        validate(options);
        Job job = new Job();
        job.id = UUID.randomUUID().toString();
        jobs.put(job.id, job);
        jobsPool.submit(() -> run(job, options));
        return job;
    }

    public Job get(String id) {
        return jobs.get(id);
    }

    /**
     * Returns null for an unknown id. The flag is only seen at the next check in run or renderOne,
     * so an ffmpeg call already running finishes first.
     */
    public Job cancel(String id) {
        Job job = jobs.get(id);
        if (job != null) {
            job.cancelled.set(true);
        }
        return job;
    }

    private void validate(Options o) {
        if(o == null){
            throw new IllegalArgumentException("参数为空");
        }
        if(o.width < 320 || o.width > 7680 || o.height < 240 || o.height > 4320){
            throw new IllegalArgumentException("分辨率超出范围");
        }
        if(o.duration < 1 || o.duration > 120){
            throw new IllegalArgumentException("时长需在 1～120 秒");
        }
        if(o.fps < 10 || o.fps > 60){
            throw new IllegalArgumentException("帧率需在 10～60");
        }
        if(o.hFov < 30 || o.hFov > 160){
            throw new IllegalArgumentException("视场角需在 30～160 度");
        }
    }

    private void run(Job job, Options o){
        Path temp = null;
        try{
            List<Path> inputs = inputs(o);
            job.images = inputs.size();
            job.input = inputs.toString();
            job.status = "PREPARING";
            job.log("准备 " + inputs.size() + " 张全景图");

            int fps = o.fps;
            // Frames per image, e.g. 20 s at 30 fps gives 600, so three images give totalFrames
            // 1800.
            int perImage = Math.max(1, o.duration * fps);
            int totalFrames = perImage * inputs.size();
            job.total = totalFrames;
            temp = Files.createTempDirectory("vrDownload-pano2video-");
            List<Path> segments = new ArrayList<>();
            // Shared by every image's frame tasks, so progress stays cumulative over the whole
            // job.
            AtomicInteger done = new AtomicInteger();

            for(int i = 0; i < inputs.size(); i++){
                if(job.cancelled.get()){
                    throw new IOException("已取消");
                }
                Path input = inputs.get(i);
                Path frameDir = Files.createDirectories(
                        temp.resolve("frames-" + i));
                Path segment = temp.resolve("segment-" + i + ".mp4");
                job.status = "PREPARING";
                job.log("渲染 " + (i + 1) + "/" + inputs.size() + "："
                        + input.getFileName());
                renderOne(job, o, input, frameDir, i, perImage,
                        totalFrames, done);
                // Frame tasks return early once cancelled, leaving gaps in the sequence; this
                // check stops a partial set from being encoded.
                if(job.cancelled.get()){
                    throw new IOException("已取消");
                }
                job.status = "ENCODING";
                // Before the last image, progress is the rendered share scaled to 90; for the last
                // it becomes 90 + i * 5 / count, e.g. three images give 90 + 10 / 3 = 93.
                job.progress = i < inputs.size() - 1
                        ? Math.min(90, (int) Math.round(
                                done.get() * 90.0 / totalFrames))
                        : Math.min(95,
                        90 + i * 5 / Math.max(1, inputs.size()));
                encode(frameDir, segment, fps, o.width, o.height);
                segments.add(segment);
                // Frames are removed right after their segment is built, so only one image's JPEGs
                // occupy disk at a time.
                deleteTree(frameDir);
            }

            // The file is named after the first input and, with no output directory, placed beside
            // it.
            Path output = outputPath(o, inputs.get(0));
            Files.createDirectories(output.getParent());
            job.status = "ENCODING";
            job.progress = 96;
            job.log("拼接视频片段");
            // A single segment is copied as is, avoiding a second ffmpeg run.
            if(segments.size() == 1){
                Files.copy(segments.get(0), output,
                        StandardCopyOption.REPLACE_EXISTING);
            } else{
                concat(temp, segments, output);
            }
            job.output = output.toString();
            job.progress = 100;
            job.status = "COMPLETED";
            job.finishedAt = System.currentTimeMillis();
            job.log("完成：" + output.getFileName());
        } catch(Exception error){
            // The cancellation IOException also lands here; the status is CANCELLED whenever the
            // flag is set, whatever the error was.
            job.status = job.cancelled.get() ? "CANCELLED" : "FAILED";
            job.error = error.getMessage();
            job.finishedAt = System.currentTimeMillis();
            job.log("失败：" + error.getMessage());
        } finally{
            // temp is null only when the failure came before the temp directory was created.
            if(temp != null){
                deleteTree(temp);
            }
        }
    }

    /**
     * Loads and checks one panorama, computes a pixel map once, then renders every frame of its
     * sweep in parallel into frameDir.
     */
    private void renderOne(Job job, Options o, Path input, Path frameDir,
                           int imageIndex, int perImage, int totalFrames,
                           AtomicInteger done) throws Exception{
        BufferedImage source = ImageIO.read(input.toFile());
        if(source == null){
            throw new IOException("无法读取全景图：" + input.getFileName());
        }
        // Allows 8% of the width in slack: a 4000-pixel-wide image passes with heights from 1840
        // to 2160.
        if(Math.abs(source.getWidth() - source.getHeight() * 2.0)
                > source.getWidth() * 0.08){
            throw new IOException("不是 2:1 全景图：" + input.getFileName());
        }
        // Wider sources are scaled to 8192 wide keeping their ratio, e.g. 16384x8192 becomes
        // 8192x4096, converted to RGB without alpha.
        if(source.getWidth() > 8192){
            int w = 8192;
            int h = Math.max(1,
                    (int) Math.round(source.getHeight() * (w / (double)
                            source.getWidth())));
            BufferedImage scaled = new BufferedImage(w, h,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            source = scaled;
        }
        int sw = source.getWidth();
        int sh = source.getHeight();
        // The whole panorama as packed pixels; at 8192x4096 that is about 33.5 million ints.
        int[] src = source.getRGB(0, 0, sw, sh, null, 0, sw);

        int w = o.width;
        int h = o.height;
        int[] baseX = new int[w * h];
        int[] baseY = new int[w * h];
        // Yaw only turns the view about the vertical axis, so every frame is this base map shifted
        // by a whole number of source columns.
        projectBase(sw, sh, w, h, o.hFov, o.pitch, baseX, baseY);

        final int[] sourcePixels = src;
        final int sourceWidth = sw;
        final int[] bx = baseX, by = baseY;
        int workers = Math.max(1, Math.min(o.cpuCores,
                Runtime.getRuntime().availableProcessors()));
        ExecutorService pool = Executors.newFixedThreadPool(workers);
        List<Future<?>> futures = new ArrayList<>();
        String caption = sourceName(input);
        // One task per frame; each writes its own numbered file, so completion order does not
        // matter.
        for(int frame = 0; frame < perImage; frame++){
            final int index = frame;
            futures.add(pool.submit(() -> {
                if(job.cancelled.get()){
                    return;
                }
                double progress = index / (double) perImage;
                // Progress stays below 1, so with rotation 360 the last frame stops one step short
                // of the first and the sweep loops without a repeated frame.
                double yaw = o.startYaw + (o.clockwise
                        ? o.rotation * (1 - progress) : o.rotation * progress);
                // Yaw becomes a column offset, e.g. 90 degrees on an 8192-wide source shifts by
                // -2048.
                int shift = (int) Math.round(-yaw / 360 * sourceWidth);
                int[] pixels = new int[w * h];
                for(int i = 0; i < pixels.length; i++){
                    int sx = bx[i] + shift;
                    // Wraps into 0..sourceWidth-1 even for negative values: -100 on 8192 gives
                    // 8092.
                    sx = ((sx % sourceWidth) + sourceWidth) % sourceWidth;
                    pixels[i] = sourcePixels[by[i] * sourceWidth + sx];
                }
                BufferedImage image = new BufferedImage(w, h,
                        BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                drawCaption(image, caption);
                try{
                    writeJpeg(image, frameDir.resolve(
                            String.format("frame_%05d.jpg", index)).toFile());
                } catch(IOException error){
                    // Wrapped so the failure surfaces through Future.get and fails the whole job
                    // in run.
                    throw new RuntimeException(error);
                }
                int n = done.incrementAndGet();
                // Locked on the job so current and progress are updated together.
                synchronized(job){
                    job.current = n;
                    job.progress = Math.min(90,
                            (int) Math.round(n * 90.0 / totalFrames));
                }
            }));
        }
        try{
            // Waits in submission order; the first failed frame rethrows and ends the wait.
            for(Future<?> future : futures){
                future.get();
            }
        } finally{
            // Stops the per-image pool, interrupting frames still pending after a failure.
            pool.shutdownNow();
        }
    }

    /** 在视频画面底部中央绘制源文件名。 */
    private void drawCaption(BufferedImage image, String caption){
        if(caption == null || caption.isEmpty()){
            return;
        }
        Graphics2D g = image.createGraphics();
        try{
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // Text and padding scale with width: a 1920-wide frame gets 38-pixel type and 19-pixel
            // padding, with minimums of 18 and 12.
            int fontSize = Math.max(18, image.getWidth() / 50);
            g.setFont(new Font("Microsoft YaHei", Font.BOLD, fontSize));
            int padX = Math.max(12, image.getWidth() / 100);
            int padY = padX;
            int textWidth = g.getFontMetrics().stringWidth(caption);
            int x = (image.getWidth() - textWidth) / 2;
            // y is the text baseline; at 1920x1080 it is 1023, and the translucent box spans rows
            // 985 to 1042 behind it.
            int y = image.getHeight() - padY - fontSize;
            g.setColor(new Color(0, 0, 0, 110));
            g.fillRoundRect(x - padX, y - fontSize, textWidth + padX * 2,
                    fontSize + padY, 12, 12);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2f));
            g.drawString(caption, x, y);
        } finally{
            g.dispose();
        }
    }

    /**
     * Builds one H.264 segment from the numbered JPEGs, using FFMPEG_PATH or else ffmpeg found on
     * the PATH.
     */
    private void encode(Path frameDir, Path output, int fps, int width,
                        int height) throws Exception{
        String ffmpeg = System.getenv("FFMPEG_PATH");
        if(ffmpeg == null || ffmpeg.isEmpty()){
            ffmpeg = "ffmpeg";
        }
        ProcessBuilder pb = new ProcessBuilder(ffmpeg, "-y",
                "-loglevel", "error",
                "-framerate", String.valueOf(fps),
                "-i", frameDir.resolve("frame_%05d.jpg").toString(),
                "-c:v", "libx264", "-crf", "20", "-pix_fmt", "yuv420p",
                "-movflags", "+faststart", output.toString());
        // Output is merged and drained until end of stream so the child cannot stall on a full
        // pipe before waitFor.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try(InputStream in = process.getInputStream()){
            byte[] buffer = new byte[4096];
            while(in.read(buffer) != -1){
            }
        }
        int code = process.waitFor();
        if(code != 0){
            throw new IOException("FFmpeg 编码失败，退出码 " + code);
        }
    }

    /**
     * Joins segments through ffmpeg's concat demuxer with stream copy, which fits because every
     * segment comes from encode with the same settings.
     */
    private void concat(Path temp, List<Path> segments, Path output)
            throws Exception{
        Path list = temp.resolve("concat.txt");
        StringBuilder text = new StringBuilder();
        for(Path segment : segments){
            // Each path is single-quoted, with an embedded quote written as '\'' so the list file
            // still parses.
            text.append("file '")
                    .append(segment.toAbsolutePath()
                            .toString().replace("'", "'\\''"))
                    .append("'\n");
        }
        Files.write(list, text.toString().getBytes(StandardCharsets.UTF_8));
        String ffmpeg = System.getenv("FFMPEG_PATH");
        if(ffmpeg == null || ffmpeg.isEmpty()){
            ffmpeg = "ffmpeg";
        }
        ProcessBuilder pb = new ProcessBuilder(ffmpeg, "-y",
                "-loglevel", "error",
                "-f", "concat", "-safe", "0", "-i", list.toString(),
                "-c", "copy", "-movflags", "+faststart", output.toString());
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try(InputStream in = process.getInputStream()){
            byte[] buffer = new byte[4096];
            while(in.read(buffer) != -1){
            }
        }
        int code = process.waitFor();
        if(code != 0){
            throw new IOException("FFmpeg 拼接失败，退出码 " + code);
        }
    }

    /**
     * Uses the explicit image list when present, otherwise a single file from findInput.
     */
    private List<Path> inputs(Options o) throws IOException{
        List<Path> result = new ArrayList<>();
        if(o.imagePaths != null && !o.imagePaths.isEmpty()){
            for(String value : o.imagePaths){
                if(value == null || value.trim().isEmpty()){
                    continue;
                }
                Path path = Paths.get(value).toAbsolutePath().normalize();
                if(!Files.isRegularFile(path)){
                    throw new IOException("图片不存在：" + path);
                }
                result.add(path);
            }
            if(result.isEmpty()){
                throw new IOException("没有有效图片");
            }
            return result;
        }
        result.add(findInput(o));
        return result;
    }

    /**
     * An explicit inputPath wins; otherwise a directory is scanned, preferring its fixed-name
     * subdirectory when that exists.
     */
    private Path findInput(Options o) throws IOException{
        if(o.inputPath != null && !o.inputPath.trim().isEmpty()){
            Path path = Paths.get(o.inputPath).toAbsolutePath().normalize();
            if(!Files.isRegularFile(path)){
                throw new IOException("输入图片不存在");
            }
            return path;
        }
        if(o.inputDirectory == null || o.inputDirectory.trim().isEmpty()){
            throw new IOException("请提供全景图或目录");
        }
        Path root = Paths.get(o.inputDirectory).toAbsolutePath().normalize();
        if(!Files.isDirectory(root)){
            throw new IOException("输入目录不存在");
        }
        List<Path> candidates = new ArrayList<>();
        Path pano = root.resolve("全景图");
        if(Files.isDirectory(pano)){
            root = pano;
        }
        // Picks the first path in sorted order among jpg, jpeg and png files whose lowercase name
        // does not contain cover.
        try(Stream<Path> stream = Files.list(root)){
            stream.filter(file -> Files.isRegularFile(file))
                    .filter(file -> file.getFileName().toString()
                            .toLowerCase().matches(".*\\.(jpg|jpeg|png)$"))
                    .filter(file -> !file.getFileName()
                            .toString().toLowerCase().contains("cover"))
                    .sorted().forEach(candidates::add);
        }
        if(candidates.isEmpty()){
            throw new IOException("目录下没有全景图");
        }
        return candidates.get(0);
    }

    /**
     * For example 01_hall.jpg with three image paths, 20 s, hFov 110 and 1920x1080 gives
     * 01_hall_3pano_20s_110_1920x1080.mp4.
     */
    private Path outputPath(Options o, Path input){
        String base = input.getFileName().toString()
                .replaceFirst("\\.[^.]+$", "");
        Path dir = o.outputDirectory == null
                || o.outputDirectory.trim().isEmpty()
                ? input.getParent() : Paths.get(o.outputDirectory)
                .toAbsolutePath();
        return dir.resolve(base + "_"
                + (o.imagePaths != null && o.imagePaths.size() > 1
                ? o.imagePaths.size() + "pano_" : "")
                + o.duration + "s_" + (int) o.hFov + "_"
                + o.width + "x" + o.height + ".mp4");
    }

    /**
     * Drops the extension and any leading digits with separators, so 012-Lobby.png gives Lobby; an
     * empty result means no caption is drawn.
     */
    private static String sourceName(Path input){
        String name = input.getFileName().toString()
                .replaceFirst("\\.[^.]+$", "");
        return name.replaceFirst("^\\d+[-_ ]*", "");
    }

    /**
     * For each output pixel, casts a ray through a flat image plane at distance 1, tilts it by
     * pitch about the horizontal axis and converts it to longitude and latitude, which then pick a
     * source column and row.
     */
    private void projectBase(int sw, int sh, int w, int h, double hFov,
                             double pitch, int[] bx, int[] by){
        // Half-angle tangent: hFov 110 gives tan 55 degrees, about 1.43, at the edge of the longer
        // side.
        double tanH = Math.tan(hFov * Math.PI / 360);
        double aspect = w / (double) h;
        double pitchRad = pitch * Math.PI / 180;
        double cosPitch = Math.cos(pitchRad), sinPitch = Math.sin(pitchRad);
        for(int y = 0; y < h; y++){
            for(int x = 0; x < w; x++){
                double nx, ny;
                if(aspect < 1){
                    nx = (2.0 * x / w - 1) * tanH * aspect;
                    ny = (1 - 2.0 * y / h) * tanH;
                } else{
                    nx = (2.0 * x / w - 1) * tanH;
                    ny = (1 - 2.0 * y / h) * tanH / aspect;
                }
                double length = Math.sqrt(nx * nx + ny * ny + 1);
                double dx = nx / length;
                double dy = ny / length;
                double dz = 1 / length;
                double ty = dy * cosPitch - dz * sinPitch;
                double tz = dy * sinPitch + dz * cosPitch;
                // At the frame centre with pitch 0, theta and phi are both 0, giving column sw/2
                // and row sh/2, so yaw 0 faces the middle of the panorama.
                double theta = Math.atan2(dx, tz);
                // Clamped because rounding can push ty just past ±1, where asin would return NaN.
                double phi = Math.asin(Math.max(-1.0, Math.min(1.0, ty)));
                int sx = (int) Math.floor((theta + Math.PI)
                        / (2 * Math.PI) * sw);
                // theta equal to pi would give column sw, which wraps to 0 here.
                sx = ((sx % sw) + sw) % sw;
                int sy = (int) Math.floor((Math.PI / 2 - phi)
                        / Math.PI * sh);
                sy = Math.max(0, Math.min(sh - 1, sy));
                int i = y * w + x;
                bx[i] = sx;
                by[i] = sy;
            }
        }
    }

    /**
     * Writes at quality 0.90 with the first registered JPEG writer, which is disposed whether or
     * not the write succeeds.
     */
    private void writeJpeg(BufferedImage image, File output) throws IOException{
        ImageWriter writer = ImageIO
                .getImageWritersByFormatName("jpeg").next();
        try(ImageOutputStream out = ImageIO.createImageOutputStream(output)){
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.90f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally{
            writer.dispose();
        }
    }

    private void deleteTree(Path root){
        if(root == null){
            return;
        }
        try(Stream<Path> stream = Files.walk(root)){
            // Reverse order puts children before their parents, so directories are empty when
            // deleted; errors are ignored and may leave files behind.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try{
                            Files.deleteIfExists(p);
                        } catch(IOException ignored){
                        }
                    });
        } catch(IOException ignored){
        }
    }
}
