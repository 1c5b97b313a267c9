/*
 * Runs three renaming tools and a panorama scaler as separate programs through ChildJvm, then
 * inspects what remains in their folder. The hard-coded Windows-style paths, resolved against the
 * temporary folder, name the folders the tools work on. Each renaming test first fills that folder
 * with files whose contents are their original names. The returned map from new name to content
 * therefore shows where each file went.
 */
package com.example.downloadvr.pdfJD;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalToolsTest {
    static final String DJI = "C:\\Users\\Administrator\\Downloads\\DJI_001";
    @TempDir Path dir;

    /** Writes each name as a file holding its own name, the n-th one modified n seconds after the first. */
    private void files(String... names) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(DJI));
        // Modification times start at a fixed instant and grow by one second per file, so time
        // order equals argument order.
        for (int i = 0; i < names.length; i++) Files.setLastModifiedTime(Files.writeString(folder.resolve(names[i]), names[i]), FileTime.fromMillis(1_600_000_000_000L + i * 1000L));
    }

    /** Runs the tool in the temporary folder and gives the folder's entries, name → content. */
    private Map<String, String> run(Class<?> main) throws Exception {
        ChildJvm child = ChildJvm.run(dir, main, Map.of());
        // The child's output is the failure message, so a non-zero exit shows what the tool
        // printed.
        assertEquals(0, child.exit, child.output);
        Map<String, String> found = new TreeMap<>();
        // Folders map to "dir" instead of being read, so a folder the tool creates still shows up
        // in the compared map.
        try (Stream<Path> list = Files.list(dir.resolve(DJI))) { for (Path p : (Iterable<Path>) list::iterator) found.put(p.getFileName().toString(), Files.isDirectory(p) ? "dir" : Files.readString(p)); }
        return found;
    }

    @Test
    void image001NamesEachImageByItsFourDigits() throws Exception {
        files("DJI_0042_X.jpg", "A_0042_B.JPEG", "DJI_1234_Y.JPG", "notes.jpg", "DJI_0007_Z.png");
        // Both 0042 files become 042. A_0042_B.JPEG comes first by name, so it takes the plain
        // name and the other gets (1). The .png file and the name without four digits stay as they
        // are, and .JPEG comes out as .jpg.
        assertEquals(Map.of("龙里042.jpg", "A_0042_B.JPEG", "龙里042(1).jpg", "DJI_0042_X.jpg", "龙里1234.jpg", "DJI_1234_Y.JPG", "notes.jpg", "notes.jpg", "DJI_0007_Z.png", "DJI_0007_Z.png"), run(Image001.class));
    }

    @Test
    void image002NumbersImagesInNameOrder() throws Exception {
        files("b.jpg", "a.JPEG", "c.png");
        // a.JPEG is numbered first although it was written last, so numbering follows names and
        // not times. The .png file is left alone.
        assertEquals(Map.of("龙里001.jpg", "a.JPEG", "龙里002.jpg", "b.jpg", "c.png", "c.png"), run(Image002.class));
    }

    @Test
    void imageRenamerContinuesTheOldestFilesNumberInTimeOrder() throws Exception {
        files("IMG_0042.jpg", "zzz.JPG", "a.png", "notes.txt");
        // The oldest file keeps IMG_0042, and the next files by time take 0043 and 0044 with
        // lower-case extensions. A .png is renamed by this tool, while the .txt file is not.
        assertEquals(Map.of("IMG_0042.jpg", "IMG_0042.jpg", "IMG_0043.jpg", "zzz.JPG", "IMG_0044.png", "a.png", "notes.txt", "notes.txt"), run(ImageRenamer.class));
    }

    @Test
    void panorama8000ScalerScalesLargeTwoToOneImagesBesideThem() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("E:\\NEW\\IDEA\\null\\全景六面图下载\\20250915从“旧痕迹”到“新引擎”——解码百年晋华+李明，陈华，刘洋，赵静，孙磊+周燕，吴强，何丽（建E）\\2_1全景图"));
        Files.write(folder.resolve("a.jpg"), TileServer.jpeg(4000, 2000, Color.ORANGE));
        ImageIO.write(new BufferedImage(4000, 2000, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("b.png").toFile());
        Files.write(folder.resolve("small.jpg"), TileServer.jpeg(400, 200, Color.ORANGE));
        Files.write(folder.resolve("square.jpg"), TileServer.jpeg(4000, 4000, Color.ORANGE));
        ChildJvm child = ChildJvm.run(dir, Panorama8000Scaler.class, Map.of());
        assertEquals(0, child.exit, child.output);
        // Four originals plus two scaled copies: the 400x200 image and the square one get no copy.
        try (Stream<Path> list = Files.list(folder)) { assertEquals(6, list.count()); }
        // Each copy keeps its source's base name and extension with _8000x4000 inserted, and is
        // twice the 4000x2000 source in each direction.
        for (String name : new String[]{"a_8000x4000.jpg", "b_8000x4000.png"}) {
            BufferedImage scaled = ImageIO.read(folder.resolve(name).toFile());
            assertEquals("8000x4000", scaled.getWidth() + "x" + scaled.getHeight());
        }
    }
}
