/*
 * Stitches a folder of JPG tiles, named with row and column numbers after underscores, into one
 * PNG saved next to that folder. main keeps only files whose names parse, sorts them row by row
 * with extractFileIndices, and reads the grid size from the last file with extractMaxRowsAndCols,
 * so both depend on the same name layout. Tiles are decoded in parallel, and the merge is
 * cancelled if any tile fails, because the drawing loop maps each grid cell to a list position.
 */
package com.example.downloadvr.autoVr;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MergePictures {

    public static void main(String[] args) throws IOException {
        // 替换成你的图片文件夹路径
        String directoryPath = "E:\\javaproject\\downloadVR\\全景六面图下载\\20240910 昭陵碑林_东碑林_中展厅 （720云）\\昭7-尉迟敬德墓志盖";

        // 获取文件夹中的所有 .jpg 文件
        File folder = new File(directoryPath);
        // The sort key is row * 100 + col, so t_2_3.jpg gives 203; this keeps row-major order only
        // while column numbers stay below 100.
        List<File> files = Stream.of(Objects.requireNonNull(folder.listFiles())).filter(file -> file.isFile() && file.getName().endsWith(".jpg") && extractFileIndices(file) != Integer.MAX_VALUE).sorted(Comparator.comparing(MergePictures::extractFileIndices)).collect(Collectors.toList());

        // With names numbered from 1, a last file t_3_4.jpg yields 3 rows of 4 columns.
        int[] ints = extractMaxRowsAndCols(files);

        int maxRow = ints[0];
        int maxCol = ints[1];

        // 读取并转换为 BufferedImage 数组
        List<BufferedImage> images = files.parallelStream().map(file -> {
            try {
                return ImageIO.read(file);
            } catch (IOException e) {
                log.error("Error reading image file: {}", file, e); // 使用 SLF4J 记录错误
                return null;
            }
        })  // 过滤掉读取失败的图像
                .filter(Objects::nonNull).collect(Collectors.toList());

        // A dropped tile would shift every later list position, so the merge stops instead.
        if (images.size() != files.size()) {
            log.error("Some tile images could not be read, merge cancelled.");
            return;
        }

        // This also covers an empty folder, where maxRow and maxCol are zero and get(0) below
        // would throw.
        if (images.isEmpty()) {
            log.error("No images found in the directory to merge.");
            return;
        }

        // 图片尺寸一致，拼接图片
        // 假设所有图片尺寸一致
        log.info("瓦片图片数量：" + images.size());
        int width = images.get(0).getWidth();
        log.info("瓦片图片宽度：" + width);
        int height = images.get(0).getHeight();
        log.info("瓦片图片高度：" + height);
        int imagesPerRow = (int) Math.sqrt(images.size());
        log.info("阵列数量：" + imagesPerRow);


        // 创建新的 BufferedImage 来保存拼接后的图像
        BufferedImage combinedImage = new BufferedImage(width * (maxCol - 1) + images.get(images.size() - 1).getWidth(), height * (maxRow - 1) + images.get(images.size() - 1).getHeight(), BufferedImage.TYPE_INT_ARGB);

        // The canvas above gives every column but the last a full tile width and sizes the edge
        // from the last tile, e.g. 4 columns of 512-pixel tiles with a 300-pixel last tile give 3
        // * 512 + 300 = 1836.
        Graphics2D g2d = combinedImage.createGraphics();

        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                // Row-major position: in a 3 × 4 grid, row 1, col 2 maps to 1 * 4 + 2 = 6.
                int index = row * maxCol + col;
                BufferedImage img = images.get(index);
                // 绘制每张图片到合适的位置
                g2d.drawImage(img, col * width, row * height, null);
            }
        }


        g2d.dispose();

        // 动态生成输出文件名
        String folderName = folder.getName(); // 获取文件夹名称
        // The PNG goes into the parent of the tile folder and replaces any file there with the
        // same name.
        String outputFileName = folderName + ".png"; // 生成输出文件名

        // 记录正在合并图片
        log.info("{} 正在合并图片", outputFileName); // 使用 SLF4J 记录信息

        // 保存合并后的图片
        ImageIO.write(combinedImage, "PNG", new File(folder.getParent(), outputFileName));
        log.info("{} 合并完成", outputFileName); // 使用 SLF4J 记录完成信息

    }

    // 提取文件名中的行和列索引
    private static int extractFileIndices(File file) {
        // The row must be the second underscore-separated part and the column the third; names
        // with fewer parts or non-numeric parts return Integer.MAX_VALUE, which main filters out.
        String fileName = file.getName();
        String[] parts = fileName.split("_");
        if (parts.length >= 3) {
            try {
                int rowIndex = Integer.parseInt(parts[1]);
                int colIndex = Integer.parseInt(parts[2].replace(".jpg", ""));
                return rowIndex * 100 + colIndex; // 将行和列索引结合成一个值进行排序
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", fileName, e);
                return Integer.MAX_VALUE; // 如果解析失败，则返回一个大数值以放在排序的最后
            }
        }
        return Integer.MAX_VALUE; // 如果文件名不符合预期，则返回一个大数值
    }

    public static int[] extractMaxRowsAndCols(List<File> files) {
        // Returns {row, col} of the last file, or {0, 0} for an empty list or an unparsable name,
        // and relies on the list being sorted already.
        int[] ints = new int[2];
        if (files.isEmpty()) {
            return ints;
        }
        String name = files.get(files.size() - 1).getName();
        String[] parts = name.split("_");
        if (parts.length >= 3) {
            try {
                int maxRow = Integer.parseInt(parts[1]);
                int maxCol = Integer.parseInt(parts[2].replace(".jpg", ""));
                ints[0] = maxRow;
                ints[1] = maxCol;
            } catch (NumberFormatException e) {
                log.error("Error parsing file name: {}", name, e);
            }
        }
        return ints;
    }

}
