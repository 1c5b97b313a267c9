/*
 * Test helper that launches a main class in a separate java process, using this JVM's java binary
 * and classpath. Standard output and error go together into one log file. run blocks for up to ten
 * minutes, then returns the exit code and log text and deletes the log. start hands back the live
 * Process for tests that talk to it while it runs.
 */
package com.example.downloadvr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a main class as a user would: a child JVM on the test classpath, in a working directory, with system properties and arguments. */
public final class ChildJvm {
    public final int exit;
    public final String output;

    private ChildJvm(int exit, String output) { this.exit = exit; this.output = output; }

    public static ChildJvm run(Path workingDirectory, Class<?> main, Map<String, String> properties, String... args) throws IOException, InterruptedException {
        Path log = Files.createTempFile("child-jvm-", ".log");
        Process process = start(workingDirectory, log, main, properties, args);
        // A child that hangs is killed, and the test fails with whatever the child printed so far.
        if (!process.waitFor(10, TimeUnit.MINUTES)) { process.destroyForcibly(); throw new IOException(main.getSimpleName() + " did not end in 10 minutes:\n" + Files.readString(log)); }
        String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        Files.delete(log);
        return new ChildJvm(process.exitValue(), output);
    }

    /** Starts the main class with its output in the log and no display, and leaves it running. */
    public static Process start(Path workingDirectory, Path log, Class<?> main, Map<String, String> properties, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        String krpanotools = System.getProperty("vr.krpanotools");
        // When the test JVM has vr.krpanotools set, the property is passed to the child unchanged.
        if (krpanotools != null) command.add("-Dvr.krpanotools=" + krpanotools);
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // Without DISPLAY the child sees no X display, as on a headless server.
        builder.environment().remove("DISPLAY");
        return builder.start();
    }
}
