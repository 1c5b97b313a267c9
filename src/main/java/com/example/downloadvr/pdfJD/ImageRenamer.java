/*
 * Renames every image in a folder so the numbering continues from the name of the
 * earliest-modified one. Files are sorted by modification time, and the first name is parsed into
 * prefix, start number and digit width. All images are then moved into a temporary subfolder,
 * which frees their names. Next they are moved back one by one under consecutive numbers. The
 * temporary folder is deleted only when every move has succeeded.
 */
package com.example.downloadvr.pdfJD;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImageRenamer {

    public static void main(String[] args) {
        Path folder = Paths.get("C:\\Users\\Administrator\\Downloads\\DJI_001");
        try {
            renameImages(folder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void renameImages(Path folder) throws IOException {
        // 1. 首先获取所有图片文件，并按照修改时间排序
        Set<String> imageExtensions = new HashSet<>(Arrays.asList(
                "jpg", "jpeg", "png", "gif", "bmp", "webp", "tiff"
        ));

        // The extension check is case-insensitive. Names with no dot, or a dot only at the start,
        // have no extension and are skipped.
        List<Path> imageFiles;
        try (Stream<Path> listing = Files.list(folder)) {
            imageFiles = listing
                .filter(imagePath -> {
                    if (!Files.isRegularFile(imagePath)) return false;
                    String ext = getExtension(imagePath).toLowerCase();
                    return imageExtensions.contains(ext);
                })
                // 按修改时间排序，读取失败的排在最后
                .sorted(Comparator.comparingLong(imagePath -> {
                    try {
                        return Files.getLastModifiedTime(imagePath).toMillis();
                    } catch (IOException e) {
                        // A file whose timestamp cannot be read sorts after all the others.
                        return Long.MAX_VALUE;
                    }
                }))
                .collect(Collectors.toList());
        }

        if (imageFiles.isEmpty()) {
            log.info("没有找到图片文件");
            return;
        }

        // 2. 分析第一个文件的命名模式
        Path firstFile = imageFiles.get(0);
        String firstName = firstFile.getFileName().toString();
        // For example, "DJI_0042.JPG" parses to prefix "DJI_", number 42 and width 4.
        FileNamePattern pattern = parseFileNamePattern(firstName);

        // This throws before any file has been moved.
        if (pattern == null) {
            throw new IOException("无法解析文件名格式: " + firstName);
        }

        // 3. 创建临时目录用于中转重命名，避免命名冲突
        Path tempDir = Files.createTempDirectory(folder, "rename_temp_");
        boolean completed = false;

        try {
            // 4. 第一阶段：将所有文件移动到临时目录并保持原有顺序
            Map<Path, Path> tempMappings = new LinkedHashMap<>();

            for (Path file : imageFiles) {
                Path tempFile = tempDir.resolve(file.getFileName());
                Files.move(file, tempFile, StandardCopyOption.REPLACE_EXISTING);
                // LinkedHashMap keeps the modification-time order. The value, the original path,
                // supplies the extension and the log name.
                tempMappings.put(tempFile, file); // 记录临时文件与原文件的映射
            }

            // 5. 第二阶段：按顺序重命名到目标目录
            int currentNum = pattern.number;

            for (Map.Entry<Path, Path> entry : tempMappings.entrySet()) {
                Path tempFile = entry.getKey();
                Path originalFile = entry.getValue();

                // 构建新文件名
                String newName;
                Path newFile;

                // 检查目标文件名是否已存在，如果存在则寻找下一个可用的编号
                do {
                    // Each attempt uses up a number. If "DJI_0043.jpg" is held by a file outside
                    // the list, the next image gets 0044. Numbers that outgrow the width simply
                    // get longer, so 9999 is followed by 10000. The extension is lower-cased.
                    newName = pattern.prefix +
                            String.format("%0" + pattern.digitLength + "d", currentNum) +
                            "." + getExtension(originalFile).toLowerCase();
                    newFile = folder.resolve(newName);
                    currentNum++;
                } while (Files.exists(newFile));

                Files.move(tempFile, newFile, StandardCopyOption.REPLACE_EXISTING);
                log.info("重命名: " + originalFile.getFileName() + " -> " + newName);
            }
            completed = true;

        } finally {
            // 6. 清理临时目录
            if (completed) {
                deleteDirectory(tempDir);
            } else {
                log.warn("重命名未完成，保留临时目录: " + tempDir);
            }
        }
    }

    /**
     * 解析文件名模式，提取前缀、数字部分和数字长度
     */
    private static FileNamePattern parseFileNamePattern(String fileName) {
        // 移除扩展名以便解析
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));

        // 使用正则表达式匹配末尾的数字
        Matcher matcher = Pattern.compile("^(.*?)(\\d+)$").matcher(baseName);

        if (matcher.find()) {
            String prefix = matcher.group(1);
            String numberStr = matcher.group(2);
            return new FileNamePattern(prefix, Integer.parseInt(numberStr), numberStr.length());
        }

        return null;
    }

    private static String getExtension(Path path) {
        String fileName = path.getFileName().toString();
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex > 0) ? fileName.substring(dotIndex + 1) : "";
    }

    private static void deleteDirectory(Path path) throws IOException {
        // Files are deleted before their directory because a directory must be empty to be
        // removed. Called only after every file has been moved out.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // 文件名模式类，用于存储解析结果
    static class FileNamePattern {
        /**
         * Text before the trailing digits, which can be empty.
         */
        final String prefix;
        /**
         * The first number assigned in the rename.
         */
        final int number;
        /**
         * The zero-padding width, taken from the length of the parsed digit run.
         */
        final int digitLength;

        FileNamePattern(String prefix, int number, int digitLength) {
            this.prefix = prefix;
            this.number = number;
            this.digitLength = digitLength;
        }
    }

}
