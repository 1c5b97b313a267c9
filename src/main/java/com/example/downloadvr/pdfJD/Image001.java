/*
 * Renames the JPEG files directly inside one fixed directory. Each file gets a fixed prefix plus
 * the four-digit sequence number taken from its own name. main checks that the path is a directory
 * and then calls rename. rename lists and sorts the files, builds each new name, asks uniqueName
 * for a free path and moves the file there.
 */
package com.example.downloadvr.pdfJD;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Image001 {

    /**
     * Finds exactly four digits between two underscores; find() takes the first such run, so
     * "A_0042_B_0043_.jpg" yields 0042.
     */
    private static final Pattern SEQ_PATTERN = Pattern.compile("_(\\d{4})_");

    public static void main(String[] args) {
        Path dir = Paths.get("C:\\Users\\Administrator\\Downloads\\DJI_001");
        if (!Files.isDirectory(dir)) {
            log.info("路径不是有效目录");
            return;
        }

        try {
            rename(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void rename(Path dir) throws IOException {
        List<Path> list;
        try (Stream<Path> stream = Files.list(dir)) {
            // Keeps regular files ending in .jpg or .jpeg in any case. sorted() uses Path natural
            // order, which decides which of two clashing files keeps the plain name.
            list = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().matches("(?i).+\\.jpe?g"))
                    .sorted()
                    .collect(Collectors.toList());
        }

        if (list.isEmpty()) {
            log.info("目录内没有 jpg 文件");
            return;
        }

        for (Path src : list) {
            String oldName = src.getFileName().toString();

            Matcher matcher = SEQ_PATTERN.matcher(oldName);
            // Files without an underscore-wrapped four-digit run are left untouched.
            if (!matcher.find()) {
                log.info("跳过（未匹配到序号）: " + oldName);
                continue;
            }

            String num = matcher.group(1);
            // parseInt drops leading zeros and %03d pads back to at least three digits: "0042"
            // becomes "042", while "1234" stays "1234". The extension is always .jpg, even for
            // .jpeg sources.
            String newName = "龙里" + String.format("%03d", Integer.parseInt(num)) + ".jpg";
            // When two files carry the same number, the later one gets a "(1)" suffix rather than
            // overwriting the earlier one.
            Path target = uniqueName(src.getParent().resolve(newName));
            Files.move(src, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("重命名: " + oldName + " -> " + target.getFileName());
        }

        log.info("全部完成，共处理 " + list.size() + " 张图");
    }

    private static Path uniqueName(Path target) {
        // Tries "X(1).jpg", then "X(2).jpg" and so on until a name does not exist.
        if (!Files.exists(target)) return target;
        Path parent = target.getParent();
        String name = getBaseName(target.getFileName().toString());
        String ext = getExt(target.getFileName().toString());
        int idx = 1;
        Path candidate;
        do {
            String tmp = String.format("%s(%d).%s", name, idx++, ext);
            candidate = parent.resolve(tmp);
        } while (Files.exists(candidate));
        return candidate;
    }

    private static String getBaseName(String file) {
        int dot = file.lastIndexOf('.');
        // Everything before the last dot, or the whole name when there is no dot.
        return dot == -1 ? file : file.substring(0, dot);
    }

    private static String getExt(String file) {
        int dot = file.lastIndexOf('.');
        // Everything after the last dot, or "" when there is no dot, in which case the format
        // above still ends the name with a dot.
        return dot == -1 ? "" : file.substring(dot + 1);
    }
}
