/*
 * Gives the web front end access to the local desktop's files. It opens native Swing dialogs for
 * choosing a save directory or panorama images, and provides endpoints that list or return image
 * files. Dialog choices are registered with ClientFilePolicy, and the image endpoints then check
 * every path against that policy. A file outside the fixed workspace folders becomes readable
 * through /image, or listable through /images, only after it or a folder above it was picked.
 * Exceptions from any handler come back as a map holding an error message.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/client")
public class ClientDialogController {
    @ExceptionHandler(Exception.class)
    public Map<String, Object> error(Exception exception) {
        // When the exception carries no message, a fixed fallback text is used instead of null.
        return Collections.singletonMap("error", exception.getMessage() == null ? "本地文件访问失败" : exception.getMessage());
    }

    @PostMapping("/select-directory")
    public Map<String, Object> selectDirectory() throws Exception {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // Without a display no dialog can open, so the request gets an error map instead of a
        // HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            result.put("error", "当前环境不支持系统文件选择框");
            return result;
        }
        AtomicReference<String> selected = new AtomicReference<String>();
        // invokeAndWait runs the chooser on the Swing event thread and blocks the request thread
        // until the dialog closes. That is why selected is already set when it is read below.
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("选择保存目录");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                selected.set(chooser.getSelectedFile().getAbsolutePath());
                // The chosen directory becomes an allowed root, so images anywhere beneath it
                // later pass ClientFilePolicy.allowedImage.
                ClientFilePolicy.allowRoot(chooser.getSelectedFile().toPath());
            }
        });
        // A cancelled dialog leaves selected null, so the response holds path: null rather than
        // omitting the key.
        result.put("path", selected.get());
        return result;
    }

    @GetMapping(value = "/image", produces = "image/jpeg")
    public byte[] image(@RequestParam String path) throws Exception {
        // Normalising removes "." and ".." segments before the check, matching the normalised form
        // in which ClientFilePolicy stores its entries.
        Path file = Paths.get(path).toAbsolutePath().normalize();
        if (!Files.isRegularFile(file) || !ClientFilePolicy.allowedImage(file)) throw new IllegalArgumentException("图片不存在或不可访问");
        return Files.readAllBytes(file);
    }

    /** 列出目录下的图片文件（不含子目录，排除封面图），用于自动检测全景图 */
    @GetMapping("/images")
    public Map<String, Object> listImages(@RequestParam String directory) throws Exception {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        Path root = Paths.get(directory).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            result.put("error", "目录不存在");
            return result;
        }
        // 优先找"全景图"子目录
        Path pano = root.resolve("全景图");
        // When that subfolder exists, only its files are listed and the chosen directory's own
        // files are ignored.
        if (Files.isDirectory(pano)) root = pano;

        List<String> paths = new ArrayList<String>();
        try (Stream<Path> stream = Files.list(root)) {
            // Lists one level only. Files outside the policy are dropped silently, as are files
            // whose name contains "cover" in any case. Sorting by Path gives a stable name order.
            stream.filter(Files::isRegularFile)
                    .filter(ClientFilePolicy::allowedImage)
                    .filter(p -> !p.getFileName().toString().toLowerCase().contains("cover"))
                    .sorted()
                    .forEach(p -> paths.add(p.toAbsolutePath().toString()));
        }
        result.put("paths", paths);
        return result;
    }

    /** 选择单个或多个图片文件作为全景图输入，返回路径列表 */
    @PostMapping("/select-images")
    public Map<String, Object> selectImages() throws Exception {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (GraphicsEnvironment.isHeadless()) {
            result.put("error", "当前环境不支持系统文件选择框");
            return result;
        }
        // Starts as an empty list, so a cancelled dialog yields paths: [] rather than null.
        AtomicReference<List<String>> selected = new AtomicReference<List<String>>(new ArrayList<String>());
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("选择全景图（可多选）");
            chooser.setMultiSelectionEnabled(true);
            chooser.setFileFilter(new FileNameExtensionFilter("全景图片 (*.jpg, *.jpeg, *.png)", "jpg", "jpeg", "png"));
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                List<String> paths = new ArrayList<String>();
                for (File file : chooser.getSelectedFiles()) {
                    paths.add(file.getAbsolutePath());
                    // Each picked file and its parent folder are both allowed, so sibling images
                    // in that folder become readable too.
                    ClientFilePolicy.allowFile(file.toPath());
                    ClientFilePolicy.allowRoot(file.toPath().getParent());
                }
                // Fallback for when getSelectedFiles reports nothing but getSelectedFile holds a
                // choice.
                if (paths.isEmpty() && chooser.getSelectedFile() != null) {
                    paths.add(chooser.getSelectedFile().getAbsolutePath());
                    ClientFilePolicy.allowFile(chooser.getSelectedFile().toPath());
                    ClientFilePolicy.allowRoot(chooser.getSelectedFile().toPath().getParent());
                }
                selected.set(paths);
            }
        });
        result.put("paths", selected.get());
        return result;
    }
}
