/*
 * Calls MyUtils directly on generated JPEG tiles. cubeToSphere turns six named faces into one 2:1
 * picture in a 2_1全景图 folder beside the view folder. halfToSphere joins eight tiles left to right
 * and returns the written file's path.
 */
package com.example.downloadvr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyUtilsTest {
    @TempDir Path dir;

    @Test
    void cubeToSphereStitchesNamedFacesAndKeepsOneCopy() throws Exception {
        Path view = Files.createDirectories(dir.resolve("场景1"));
        for (String face : new String[]{"f", "b", "l", "r", "u", "d"}) Files.write(view.resolve("场景1_" + face + ".jpg"), TileServer.jpeg(64, 64, Color.ORANGE));
        MyUtils.cubeToSphere(view, "场景1");
        // The second call must not add a second file, so the folder still holds one picture.
        MyUtils.cubeToSphere(view, "场景1");
        Path panoramas = dir.resolve("2_1全景图");
        try (Stream<Path> files = Files.list(panoramas)) { assertEquals(1, files.count()); }
        BufferedImage sphere = ImageIO.read(panoramas.resolve("场景1.jpg").toFile());
        assertEquals(2 * sphere.getHeight(), sphere.getWidth());
    }

    @Test
    void halfToSphereJoinsTilesInNameOrder() throws Exception {
        Path view = Files.createDirectories(dir.resolve("瓦片_场景"));
        Color[] colors = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        // Tiles are written from the last name to the first, so creation order cannot pass for
        // name order.
        for (int i = colors.length - 1; i >= 0; i--) Files.write(view.resolve("jpeg_0" + i + ".jpg"), TileServer.jpeg(64, 64, colors[i]));
        BufferedImage sphere = ImageIO.read(MyUtils.halfToSphere(view, "场景").toFile());
        for (int i = 0; i < colors.length; i++) {
            // Samples the centre of each eighth of the width on the middle row, at x = width * (2i
            // + 1) / 16. The summed channel difference below 60 allows for JPEG loss.
            Color seen = new Color(sphere.getRGB(sphere.getWidth() * (2 * i + 1) / 16, sphere.getHeight() / 2));
            assertTrue(Math.abs(seen.getRed() - colors[i].getRed()) + Math.abs(seen.getGreen() - colors[i].getGreen()) + Math.abs(seen.getBlue() - colors[i].getBlue()) < 60, i + ": " + seen);
        }
    }
}
