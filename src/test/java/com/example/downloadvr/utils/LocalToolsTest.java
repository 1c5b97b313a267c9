/*
 * Runs AccuratePanoramaConverter and Images2Videos through ChildJvm on small generated images
 * placed in the hard-coded folders those tools read. The converter's results are checked by
 * sampling pixels and the video's by probing it. For each 2:1 picture, the converter writes a
 * folder of six faces and a panorama joined back from them at the original size. It also joins the
 * six_ faces in the six folder into six_panorama.png. A palette test checks that indexed colours
 * survive both directions.
 */
package com.example.downloadvr.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.downloadvr.ChildJvm;
import com.example.downloadvr.TileServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalToolsTest {
    @TempDir Path dir;

    /** A 2:1 panorama, white above the horizon and black below it, with a blue cap over the back half. */
    private static void panorama(Path file) throws Exception {
        BufferedImage image = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 64);
        // The red block spans x 112-143 and y 40-87. It straddles the horizon at the centre
        // column, the direction the front face looks toward.
        g.setColor(Color.RED);
        g.fillRect(112, 40, 32, 48);
        g.setColor(Color.BLUE);
        // Columns 0-63 and 192-255 are the two ends of the picture, which meet behind the viewer.
        // The caps stop at row 40, above the horizon at row 64.
        g.fillRect(0, 0, 64, 40);
        g.fillRect(192, 0, 64, 40);
        g.dispose();
        ImageIO.write(image, "png", file.toFile());
    }

    private static BufferedImage solid(Color color) {
        BufferedImage face = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = face.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return face;
    }

    private static BufferedImage read(Path file) throws Exception {
        return ImageIO.read(file.toFile());
    }

    @Test
    void accuratePanoramaConverterCutsEveryPanoramaIntoFacesAndJoinsThemBack() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("E:\\NEW\\IDEA\\null\\全景六面图下载\\20250928AFC设备室（如视）\\2_1全景图"));
        panorama(folder.resolve("room.png"));
        panorama(folder.resolve("hall.png"));
        Path six = Files.createDirectories(folder.resolve("six"));
        Map<String, Color> faces = Map.of("f", Color.RED, "r", Color.GREEN, "b", Color.BLUE, "l", Color.YELLOW, "d", Color.BLACK);
        for (Map.Entry<String, Color> face : faces.entrySet()) ImageIO.write(solid(face.getValue()), "png", six.resolve("six_" + face.getKey() + ".png").toFile());
        BufferedImage up = solid(Color.MAGENTA);
        Graphics2D g = up.createGraphics();
        g.setColor(Color.CYAN);
        g.fillRect(0, 0, 64, 32);
        g.dispose();
        ImageIO.write(up, "png", six.resolve("six_u.png").toFile());
        ChildJvm child = ChildJvm.run(dir, AccuratePanoramaConverter.class, Map.of());
        assertEquals(0, child.exit, child.output);
        for (String name : new String[]{"room", "hall"}) {
            Path cube = folder.resolve(name + "_cube");
            assertEquals(6, cube.toFile().list().length);
            // The up face meets the front at its bottom edge and the back at its top edge.
            BufferedImage top = read(cube.resolve(name + "_u.png"));
            // Masking with 0xFFFFFF drops the alpha byte, so only the colour is compared.
            assertEquals(0xFFFFFF, top.getRGB(32, 60) & 0xFFFFFF);
            assertEquals(Color.BLUE.getRGB(), top.getRGB(32, 3));
            // Straight down maps to the bottom rows, which the panorama leaves black. The front
            // face's centre sits inside the red block.
            assertEquals(0, read(cube.resolve(name + "_d.png")).getRGB(32, 32) & 0xFFFFFF);
            assertEquals(Color.RED.getRGB(), read(cube.resolve(name + "_f.png")).getRGB(32, 32));
            BufferedImage back = read(folder.resolve(name + "_cube_panorama.png"));
            assertEquals("256x128", back.getWidth() + "x" + back.getHeight());
            // (100, 20) lies above the horizon and outside both caps, and (100, 108) lies below
            // it. The round trip must keep white on top and black underneath.
            assertEquals(0xFFFFFF, back.getRGB(100, 20) & 0xFFFFFF);
            assertEquals(0, back.getRGB(100, 108) & 0xFFFFFF);
        }
        // Left to right: back, left, front, right, as ImageTools.toCube cuts them.
        BufferedImage joined = read(folder.resolve("six_panorama.png"));
        // Each quarter of the width starts at 64 * x and is sampled on row 64, the horizon.
        // Reading "blfr" one letter per quarter gives the face expected there.
        for (int x = 0; x < 4; x++) assertEquals(faces.get("blfr".substring(x, x + 1)).getRGB(), joined.getRGB(64 * x, 64), "x " + 64 * x);
        // 60° up over the front lies on the up face's bottom half.
        assertEquals(Color.MAGENTA.getRGB(), joined.getRGB(128, 128 / 6));
    }

    /** A palette PNG of one colour that the default palette lacks. */
    private static void palette(Path file, int width, int height) throws Exception {
        // The palette has two entries, black and the target colour, so filling with that colour
        // stores index 1 and the colour stays exact.
        IndexColorModel colours = new IndexColorModel(8, 2, new byte[]{0, 30}, new byte[]{0, 90}, new byte[]{0, (byte) 160});
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colours);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 90, 160));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", file.toFile());
    }

    @Test
    void accuratePanoramaConverterKeepsTheColoursOfPaletteImages() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("E:\\NEW\\IDEA\\null\\全景六面图下载\\20250928AFC设备室（如视）\\2_1全景图"));
        palette(folder.resolve("room.png"), 256, 128);
        Path six = Files.createDirectories(folder.resolve("six"));
        for (String face : new String[]{"f", "r", "b", "l", "u", "d"}) palette(six.resolve("six_" + face + ".png"), 64, 64);
        ChildJvm child = ChildJvm.run(dir, AccuratePanoramaConverter.class, Map.of());
        assertEquals(0, child.exit, child.output);
        int colour = new Color(30, 90, 160).getRGB();
        // Any step that mapped the palette colour to a nearby one would change these exact RGB
        // values.
        assertEquals(colour, read(folder.resolve("room_cube/room_f.png")).getRGB(32, 32));
        assertEquals(colour, read(folder.resolve("six_panorama.png")).getRGB(128, 64));
    }

    @Test
    void images2VideosMakesAFiveSecondH265VideoWithTheShippedMusicForEachImage() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("E:\\PanoDownload\\全景六面图下载\\20250714111（如视）\\2_1全景图"));
        Files.write(folder.resolve("scene.jpg"), TileServer.jpeg(64, 32, Color.ORANGE));
        // The music is read relative to the test's working directory and copied to the same
        // relative path under the temporary folder, where the child program runs.
        Path music = Paths.get("src/main/resources/static/5S BGM.MP3");
        Files.copy(music, Files.createDirectories(dir.resolve(music.getParent())).resolve(music.getFileName()));
        ChildJvm child = ChildJvm.run(dir, Images2Videos.class, Map.of());
        assertEquals(0, child.exit, child.output);
        // ffprobe must be on the PATH. With csv=p=0 it prints one line per stream and then the
        // container duration.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height:format=duration", "-of", "csv=p=0", folder.resolve("output/scene.mp4").toString()).start();
        // The 64x32 input comes out as 7680x4320 HEVC video with an AAC audio stream lasting
        // exactly five seconds.
        assertEquals("hevc,7680,4320\naac\n5.000000", new String(probe.getInputStream().readAllBytes()).trim());
    }
}
