/*
 * Builds a panorama from six cube faces by running the krpanotools cubetosphere command. It
 * returns false without touching any files when KrpanoRuntime reports no executable. Each face
 * must be square and all faces the same size. PNG faces are re-encoded to TIFF in a temporary
 * directory under dir, and the tool's output must be exactly size by size/2 before it replaces
 * output. The temporary directory is handed to SceneProducts.clean on every exit, whether the run
 * succeeds, fails or is cancelled.
 */
package com.example.downloadvr.autoVr.link;

import com.example.downloadvr.utils.KrpanoRuntime;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/// Optional krpanotools-accelerated composition.
final class NativeComposer {
    static String executable() {
        return KrpanoRuntime.executable();
    }

    static boolean compose(Path dir, Path output, int size, BooleanSupplier cancelled) throws IOException {
        String tool = executable();
        if (tool == null) return false;
        Path tmp = Files.createTempDirectory(dir, "native-");
        Path produced = tmp.resolve("panorama.jpg");
        try {
            List<String> command = new ArrayList<>(Arrays.asList(tool, "cubetosphere"));
            // The value -1 means no face has been measured yet. The first face fixes the size that
            // the others must match.
            int faceSize = -1;
            for (String face : LinkResolver.FACES) {
                // Cancellation is checked once per face, before any work on it, and raises
                // InterruptedIOException.
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("任务已取消");
                Path file = dir.resolve(face + ".jpg");
                int[] dimensions = CubeComposer.dimensions(file);
                if (dimensions[0] != dimensions[1] || faceSize != -1 && faceSize != dimensions[0]) {
                    throw new IOException("六面尺寸不一致");
                }
                faceSize = dimensions[0];
                // Faces starting with the PNG signature byte are converted to TIFF;
                // JPEG faces are passed through unchanged.
                try (InputStream input = Files.newInputStream(file)) {
                    if (input.read() == 0x89) {
                        BufferedImage image = ImageIO.read(file.toFile());
                        Path converted = tmp.resolve(face + ".tif");
                        try {
                            if (!ImageIO.write(image, "TIFF", converted.toFile())) {
                                throw new IOException("缺少 TIFF 编码器");
                            }
                        } finally {
                            // The decoded image's resources are released even when the TIFF write
                            // fails.
                            image.flush();
                        }
                        file = converted;
                    }
                }
                command.add("-" + face + "=" + file.toAbsolutePath());
            }
            command.add("-o=" + produced.toAbsolutePath());
            // Equirectangular output is twice as wide as it is tall, so size 4096 gives
            // -size=4096x2048. For odd sizes, integer division drops the half pixel.
            command.add("-size=" + size + "x" + (size / 2));
            KrpanoRuntime.highestQuality(command);
            command.add("-tempdir=" + tmp.toAbsolutePath());
            KrpanoRuntime.run(command, cancelled);
            if (!Files.isRegularFile(produced)) throw new IOException("krpanotools 未生成全景图");
            int[] output_dimensions = CubeComposer.dimensions(produced);
            // The result is checked against the same integer dimensions, so a tool result that is
            // rounded differently counts as a failure.
            if (output_dimensions[0] != size || output_dimensions[1] != size / 2) {
                throw new IOException("原生合成输出尺寸不符");
            }
            // The existing output is replaced only after the size check passes, so a failed run
            // leaves any earlier file in place.
            Files.move(produced, output, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } finally {
            SceneProducts.clean(dir, tmp);
        }
    }

}
