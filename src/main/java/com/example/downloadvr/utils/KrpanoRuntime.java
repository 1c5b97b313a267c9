/*
 * Finds the krpanotools executable and runs it as a child process, allowing at most four runs at
 * once in the JVM through a fair semaphore. Callers build a command list whose first element is
 * the executable (it is logged as such) and may append the highestQuality flags. run polls the
 * cancellation callback and the thread interrupt flag every 100 ms, both while queued for a slot
 * and while the process runs. A helper thread keeps up to 64 KB of merged output for logging and
 * error text. On any exit, a still-running process is killed and awaited, and the slot is released
 * only if it was taken.
 */
package com.example.downloadvr.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KrpanoRuntime {
    private static final Logger LOG = LoggerFactory.getLogger(KrpanoRuntime.class);
    public static final int COMPOSITION_CONCURRENCY = 4;
    /**
     * Fair mode hands free slots to waiting callers in arrival order.
     */
    private static final Semaphore SLOTS = new Semaphore(COMPOSITION_CONCURRENCY, true);

    private KrpanoRuntime() {}

    /**
     * Lookup order: property "off" returns null; a non-blank property must name an existing
     * regular file or an exception is thrown; otherwise the first krpanotools.exe on PATH is used;
     * null if none is found.
     */
    public static String executable() {
        var configured = System.getProperty("vr.krpanotools");
        if ("off".equals(configured)) return null;
        if (configured != null && !configured.trim().isEmpty()) {
            var p = java.nio.file.Paths.get(configured.trim());
            if (!java.nio.file.Files.isRegularFile(p)) throw new IllegalStateException("配置的 krpanotools 不存在：" + p);
            return p.toAbsolutePath().normalize().toString();
        }
        var path = System.getenv("PATH");
        if (path != null) for (var dir : path.split(java.io.File.pathSeparator)) {
            // Quotes are stripped because Windows PATH entries may be quoted.
            var p = java.nio.file.Paths.get(dir.replace("\"", ""), "krpanotools.exe");
            if (java.nio.file.Files.isRegularFile(p)) return p.toAbsolutePath().normalize().toString();
        }
        return null;
    }

    /**
     * Appends to the caller's list, which must therefore be mutable.
     */
    public static void highestQuality(java.util.List<String> command) {
        command.add("-jpegquality=100");
        command.add("-jpegsubsamp=444");
        command.add("-jpegoptimize=false");
    }

    public static void run(java.util.List<String> command, java.util.function.BooleanSupplier cancelled) throws IOException {
        var acquired = false;
        Process process = null;
        Thread reader = null;
        var output = new ByteArrayOutputStream();
        // Taken before waiting for a slot, so queueMs in the log covers the queue time.
        var queued = System.nanoTime();
        try {
            while (!(acquired = SLOTS.tryAcquire(100, TimeUnit.MILLISECONDS))) check(cancelled);
            // Checked again after acquiring, so a cancel that lands during the last wait does not
            // start a process.
            check(cancelled);
            var started = System.nanoTime();
            LOG.info("krpano executable={}, cwd={}, queueMs={}, quality=100/444, maxProcesses={}",
                    command.get(0), java.nio.file.Paths.get("").toAbsolutePath(), (started - queued) / 1_000_000, COMPOSITION_CONCURRENCY);
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            var pipe = process.getInputStream();
            // Drains output on its own thread while this thread polls waitFor, so the process
            // cannot stall on a full pipe.
            reader = new Thread(() -> {
                try (var in = pipe) {
                    var b = new byte[8192];
                    int n;
                    // 最多保留 64 KB 输出，其余读出后丢弃
                    while ((n = in.read(b)) != -1) {
                        // Caps the buffer, e.g. at 65000 bytes held, an 8192-byte read keeps 536;
                        // once full, keep is at most 0 and reads continue only to drain.
                        var keep = Math.min(n, 65536 - output.size());
                        if (keep > 0) output.write(b, 0, keep);
                    }
                } catch (IOException ignored) {
                }
            }, "krpano-output");
            reader.setDaemon(true);
            reader.start();
            while (!process.waitFor(100, TimeUnit.MILLISECONDS)) check(cancelled);
            // The process has already exited here, yet a late cancel still throws and the finished
            // result is dropped.
            check(cancelled);
            // join makes every write by the reader visible before the buffer is read.
            reader.join();
            var text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            // The first output line containing "cubetosphere tool" is logged as the version,
            // otherwise "unknown".
            var version = Arrays.stream(text.split("[\r\n]+")).filter(x -> x.contains("cubetosphere tool")).findFirst().orElse("unknown");
            LOG.info("krpano version={}, elapsedMs={}, exit={}", version, (System.nanoTime() - started) / 1_000_000, process.exitValue());
            if (process.exitValue() != 0) throw new IOException("krpanotools 合成失败：" + text);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and rethrows as an IOException subtype, matching the
            // method's signature.
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException("合成已取消");
        } finally {
            // The process is alive here only when leaving early through cancellation or an
            // exception.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
                // Clears the interrupt flag so waitFor does not throw at once, then restores it
                // afterwards.
                var interrupted = Thread.interrupted();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    interrupted = true;
                } finally {
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
            // Released only when acquired, so cancelling while queued never adds a permit.
            if (acquired) SLOTS.release();
        }
    }

    /**
     * Cancellation means either the supplier returns true or the current thread is interrupted.
     */
    private static void check(java.util.function.BooleanSupplier cancelled) throws java.io.InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new java.io.InterruptedIOException("任务已取消，终止 krpanotools");
    }
}
