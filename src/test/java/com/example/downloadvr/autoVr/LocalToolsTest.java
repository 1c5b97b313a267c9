/*
 * Checks that MergePictures, started through ChildJvm over a temporary directory, joins the tiles
 * named t_<row>_<column>.jpg in one folder into a single PNG. The PNG is written beside that
 * folder, under the folder's own name. Tile sizes differ by row and by column, so the merged size
 * and two sampled pixels show that each tile is placed by its own width and height, in the right
 * order.
 */
package com.example.downloadvr.autoVr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalToolsTest {
    @TempDir Path dir;

    @Test
    void mergePicturesJoinsRowAndColumnTilesIntoOneImageBesideTheFolder() throws Exception {
        String name = "E:\\javaproject\\downloadVR\\全景六面图下载\\20240910 昭陵碑林_东碑林_中展厅 （720云）\\昭7-尉迟敬德墓志盖";
        Path folder = Files.createDirectories(dir.resolve(name));
        for (int row = 1; row <= 2; row++) {
            for (int col = 1; col <= 3; col++) {
                // Only column 3 is narrower (20 px) and only row 2 is shorter (10 px); the one
                // white tile sits at row 2, column 1.
                byte[] tile = TileServer.jpeg(col == 3 ? 20 : 64, row == 2 ? 10 : 64, row == 2 && col == 1 ? Color.WHITE : Color.BLACK);
                Files.write(folder.resolve("t_" + row + "_" + col + ".jpg"), tile);
            }
        }
        ChildJvm child = ChildJvm.run(dir, MergePictures.class, Map.of());
        assertEquals(0, child.exit, child.output);
        BufferedImage merged = ImageIO.read(dir.resolve(name + ".png").toFile());
        // The width is 64 + 64 + 20 = 148 and the height is 64 + 10 = 74, which equal-sized tiles
        // could not give.
        assertEquals("148x74", merged.getWidth() + "x" + merged.getHeight());
        // The point (10, 69) lies in x 0–63 and y 64–73, which is row 2, column 1; the low byte is
        // the blue channel, used here as brightness.
        assertTrue((merged.getRGB(10, 69) & 0xFF) > 200, "row 2, column 1 is white");
        assertTrue((merged.getRGB(74, 10) & 0xFF) < 50, "row 1, column 2 is black");
    }
}
