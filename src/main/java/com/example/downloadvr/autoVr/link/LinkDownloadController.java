/*
 * REST endpoints under /api/auto-link that mostly hand off to LinkDownloadService, TaskStore,
 * LocalLibrary, PlatformCases and PlatformProfiles. Download jobs start through /jobs after a
 * feature check and, when trial mode is on, a trial ticket consumption. Stored tasks are re-run
 * through /resume from their saved request snapshot. Case and platform editing require an admin
 * session. Folder-opening endpoints launch explorer.exe on the server host. Every exception goes
 * through one handler: IllegalStateException becomes 409 and anything else 400, with the message
 * under "error".
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController @RequestMapping("/api/auto-link")
public class LinkDownloadController {
    /**
     * The trial controller is used only when starting a job in trial mode, to consume a free-use
     * ticket.
     */
    private final LinkDownloadService service; private final ClientTrialController trial;
    public LinkDownloadController(LinkDownloadService service, ClientTrialController trial) { this.service = service; this.trial = trial; }

    /**
     * Only resolves the path against the working directory and normalizes it; nothing checks that
     * the directory exists.
     */
    @GetMapping("/directory") public Object directory(@RequestParam(defaultValue = "全景下载") String path) {
        return Collections.singletonMap("path", Paths.get(path).toAbsolutePath().normalize().toString());
    }

    @PostMapping("/metadata") public Object metadata(@RequestBody Map<String, String> input) throws Exception {
        return service.metadata(input.get("url"));
    }

    @GetMapping("/title") public Object title(@RequestParam String url) throws Exception {
        return Collections.singletonMap("title", service.pageTitle(url));
    }

    @GetMapping("/analysis") public Object analysis() {
        Map<String, Object> state = new HashMap<String, Object>();
        // Reads the service's progress fields directly, so each poll sees whatever values they
        // hold at that moment.
        state.put("message", service.analysisStatus); state.put("done", service.analyzedScenes); state.put("total", service.analysisTotal);
        return state;
    }

    @GetMapping("/tasks") public Object tasks() throws Exception { return TaskStore.list(); }
    @GetMapping("/tasks/{id}") public Object task(@PathVariable String id) throws Exception { return TaskStore.get(id); }
    @PostMapping("/tasks/{id}/resume") public Object resumeTask(@PathVariable String id) throws Exception {
        JSONObject row = TaskStore.get(id);
        Object request = row.get("request");
        if (request == null) throw new IllegalArgumentException("该任务没有可恢复的参数快照");
        // The stored snapshot is serialized and parsed again to turn a generic JSON value into
        // Options; resumeTaskId then tells the service which task to continue.
        LinkDownloadService.Options options = JSON.parseObject(JSON.toJSONString(request), LinkDownloadService.Options.class);
        options.resumeTaskId = id;
        // A blank feature falls back to OFFLINE for offline tours and SINGLE otherwise, the same
        // rule start uses.
        String feature = options.feature == null || options.feature.trim().isEmpty() ? options.offlineTour ? "OFFLINE" : "SINGLE" : options.feature;
        ExecutionAuthorization.requireFeature(feature);
        // Resuming only checks the trial ticket through ExecutionAuthorization; it does not
        // consume a trial use as start does.
        ExecutionAuthorization.requireTrialTicket(options.trialTaskId);
        return service.start(options);
    }
    @PostMapping("/tasks/{id}/open-folder") public Object openTask(@PathVariable String id) throws Exception {
        JSONObject row = TaskStore.get(id); String directory = row.getString("outputDirectory");
        if (directory == null) throw new IllegalArgumentException("任务没有输出目录");
        Path path = Paths.get(directory).toAbsolutePath().normalize();
        // The task folder must still be a directory; explorer.exe is started without waiting for
        // it to exit.
        if (!Files.isDirectory(path)) throw new IllegalArgumentException("任务目录不存在或已移动");
        new ProcessBuilder("explorer.exe", path.toString()).start();
        return Collections.singletonMap("directory", path.toString());
    }
    @DeleteMapping("/tasks/{id}") public Object deleteTask(@PathVariable String id) throws Exception {
        TaskStore.delete(id); return Collections.singletonMap("ok", true);
    }

    /**
     * Throws IllegalStateException, which the handler below turns into a 409 response.
     */
    private void requireAdmin(){ if(!ClientAdminController.hasAdminSession()) throw new IllegalStateException("请先登录管理员账号"); }
    @GetMapping("/cases") public Object cases() throws Exception { requireAdmin(); return PlatformCases.read(); }
    @PostMapping("/cases") public Object saveCase(@RequestBody JSONObject input) throws Exception { requireAdmin(); return PlatformCases.upsert(input); }
    @PostMapping("/cases/{id}/tiles") public Object saveTiles(@PathVariable String id,@RequestBody JSONObject input) throws Exception { requireAdmin(); return PlatformCases.saveTiles(id,input.getJSONArray("tileUrls")); }
    @DeleteMapping("/cases/{id}") public Object removeCase(@PathVariable String id) throws Exception { requireAdmin(); PlatformCases.remove(id); return Collections.singletonMap("ok",true); }
    @PostMapping("/cases/{id}/test") public Object testCase(@PathVariable String id) throws Exception { requireAdmin(); return PlatformCases.test(id,service); }
    /**
     * Falls back to the process working directory when the job has no output directory yet, and
     * only requires that the path exists.
     */
    @PostMapping("/jobs/{id}/open-folder") public Object openJobFolder(@PathVariable String id) throws Exception { LinkDownloadService.Job job=service.current(id); Path p=Paths.get(job.outputDirectory==null?System.getProperty("user.dir"):job.outputDirectory).toAbsolutePath().normalize(); if(!Files.exists(p)) throw new IllegalArgumentException("输出目录尚不存在"); new ProcessBuilder("explorer.exe",p.toString()).start(); return Collections.singletonMap("directory",p.toString()); }

    @GetMapping("/library/{id}/images") public Object projectImages(@PathVariable String id) throws Exception { return Collections.singletonMap("paths", LocalLibrary.images(id)); }
    @PostMapping("/library/{id}/open-folder") public Object openFolder(@PathVariable String id) throws Exception { Path p = LocalLibrary.directory(id); new ProcessBuilder("explorer.exe", p.toString()).start(); return Collections.singletonMap("directory", p.toString()); }
    /**
     * Rebuilds the offline tour of a library project from its manifest.json, counts the .jpg files
     * in its panorama subfolder, and records the project again with that count; all of it runs
     * inside service.imageTool.
     */
    @PostMapping("/library/{id}/tour") public Object tour(@PathVariable String id) throws Exception {
        ExecutionAuthorization.requireFeature("PACKAGE");
        return service.imageTool(() -> {
            Path root = LocalLibrary.directory(id);
            LinkResolver.Plan plan = JSON.parseObject(new String(Files.readAllBytes(root.resolve("manifest.json")), StandardCharsets.UTF_8), LinkResolver.Plan.class);
            OfflineTour.write(root, plan.scenes);
            int count;
            try (Stream<Path> files = Files.list(root.resolve("全景图"))) {
                count = (int) files.filter(p -> p.toString().endsWith(".jpg")).count();
            }
            LocalLibrary.record(LocalLibrary.resolve(id), plan.platform, root, count, true);
            return Collections.singletonMap("ok", true);
        });
    }

    @PostMapping("/library/{id}/delete") public Object deleteProject(@PathVariable String id) throws Exception {
        return service.imageTool(() -> { LocalLibrary.delete(id); return Collections.singletonMap("ok", true); });
    }
    @GetMapping("/library") public Object library() throws Exception { return LocalLibrary.list(); }
    /**
     * The ".+" pattern keeps the dot and extension in name; the content type is JPEG for .jpg,
     * JavaScript for .js, and HTML for every other name.
     */
    @GetMapping("/library/{id}/{name:.+}") public ResponseEntity<Resource> asset(@PathVariable String id, @PathVariable String name) throws Exception {
        Path path = LocalLibrary.asset(id, name);
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".js") ? "application/javascript;charset=UTF-8" : "text/html;charset=UTF-8")).body(new FileSystemResource(path));
    }

    /**
     * Every image operation form field has a default except files, operation and directory; the
     * work itself runs inside service.imageTool.
     */
    @PostMapping("/tools") public Object tools(@RequestParam MultipartFile[] files, @RequestParam String operation, @RequestParam(defaultValue = "我的全景") String text, @RequestParam(defaultValue = "36") int fontSize, @RequestParam(defaultValue = "0.5") float opacity, @RequestParam String directory, @RequestParam(defaultValue = "4096") int width, @RequestParam(required = false) MultipartFile maskImage) throws Exception {
        return service.imageTool(() -> ImageTools.run(files, operation, text, fontSize, opacity, directory, width, maskImage));
    }
    @PostMapping("/qualities") public LinkResolver.Scene qualities(@RequestBody Map<String, String> request) throws Exception {
        return service.discover(request.get("url"), request.get("sceneId"));
    }

    @GetMapping(value = "/thumbnail", produces = "image/jpeg") public byte[] thumbnail(@RequestParam String url, @RequestParam String sceneId) throws Exception {
        return service.thumbnail(url, sceneId);
    }

    @GetMapping("/platforms") public Object platforms() throws Exception { requireAdmin(); return PlatformProfiles.list(); }
    @PutMapping("/platforms/{id}") public Object editPlatform(@PathVariable String id, @RequestBody JSONObject input) throws Exception { requireAdmin(); return PlatformProfiles.update(id, input); }

    @PostMapping("/preview") public LinkResolver.Plan preview(@RequestBody LinkDownloadService.Options options) throws Exception {
        return service.preview(options.url);
    }

    @PostMapping("/jobs") public LinkDownloadService.Job start(@RequestBody LinkDownloadService.Options options) throws Exception {
        // Blank features default by the offlineTour flag: for example, feature "" with offlineTour
        // true is checked as OFFLINE.
        String feature = options.feature == null || options.feature.trim().isEmpty() ? options.offlineTour ? "OFFLINE" : "SINGLE" : options.feature;
        ExecutionAuthorization.requireFeature(feature);
        // Trial accounting applies only when the PANOLAB_TRIAL environment variable is set; each
        // started job then needs a trial task id.
        if (System.getenv("PANOLAB_TRIAL") != null) {
            if (options.trialTaskId == null || options.trialTaskId.trim().isEmpty()) throw new IllegalStateException("免费试用任务缺少凭证");
            Map<String,Object> ticket = new HashMap<String,Object>();
            // The ticket always reports feature "single", with mode "offline" or "pano" taken from
            // the request.
            ticket.put("taskId", options.trialTaskId); ticket.put("feature", "single"); ticket.put("mode", options.offlineTour ? "offline" : "pano");
            Map<String,Object> used = trial.consume(ticket);
            // A refused ticket stops the start with the trial controller's error text, or a
            // default message if none is given.
            if (!Boolean.TRUE.equals(used.get("allowed"))) throw new IllegalStateException(String.valueOf(used.getOrDefault("error", "免费次数不足")));
        }
        return service.start(options);
    }

    @GetMapping("/jobs/{id}") public LinkDownloadService.Job get(@PathVariable String id) { return service.current(id); }
    @PostMapping("/jobs/{id}/cancel") public LinkDownloadService.Job cancel(@PathVariable String id) { return service.cancel(id); }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, String>> error(Exception exception) {
        Map<String, String> body = new HashMap<String, String>(); body.put("error", exception.getMessage());
        // IllegalStateException, used for admin, trial and authorization refusals in this
        // controller, maps to 409; anything else, including bad arguments, maps to 400.
        return ResponseEntity.status(exception instanceof IllegalStateException ? 409 : 400).body(body);
    }
}
