/*
 * Exposes the video job service over REST. Starting a job requires the VIDEO feature, and an
 * existing job can be fetched, cancelled or have its output folder opened by id. Lookups that find
 * no job throw IllegalArgumentException, which the local handler turns into a 400 JSON body
 * carrying the message.
 */
package com.example.downloadvr.autoVr.link;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pano2video")
public class Pano2VideoController {
    private final Pano2VideoService service;
    public Pano2VideoController(Pano2VideoService service){this.service=service;}

    @PostMapping("/jobs")
    public Pano2VideoService.Job start(@RequestBody Pano2VideoService.Options options){
        // The feature check runs before the service sees the options, so a refused request starts
        // nothing.
        ExecutionAuthorization.requireFeature("VIDEO");
        return service.start(options);
    }

    @GetMapping("/jobs/{id}")
    public Pano2VideoService.Job get(@PathVariable String id){
        Pano2VideoService.Job job = service.get(id);
        if(job == null) throw new IllegalArgumentException("任务不存在");
        return job;
    }

    @PostMapping("/jobs/{id}/open-folder")
    public Object openFolder(@PathVariable String id) throws Exception {
        Pano2VideoService.Job job = service.get(id);
        if(job == null || job.output == null) throw new IllegalArgumentException("视频输出目录尚不存在");
        // The job output may be a file or a directory. For a file, its parent directory is the one
        // opened.
        Path output = Paths.get(job.output).toAbsolutePath().normalize();
        Path directory = Files.isDirectory(output) ? output : output.getParent();
        if(directory == null || !Files.isDirectory(directory)) throw new IllegalArgumentException("视频输出目录尚不存在");
        // Launches Windows Explorer on the machine running this server and returns without waiting
        // for it to exit.
        new ProcessBuilder("explorer.exe", directory.toString()).start();
        return Collections.singletonMap("directory", directory.toString());
    }

    @PostMapping("/jobs/{id}/cancel")
    public Pano2VideoService.Job cancel(@PathVariable String id){
        Pano2VideoService.Job job = service.cancel(id);
        if(job == null) throw new IllegalArgumentException("任务不存在");
        return job;
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> error(Exception exception){
        // IllegalStateException maps to 409 Conflict, and every other exception, including the
        // not-found cases above, maps to 400. Either way the body is a single "error" entry
        // holding the exception message.
        int status = exception instanceof IllegalStateException ? 409 : 400;
        return ResponseEntity.status(status).body(Collections.singletonMap("error", exception.getMessage()));
    }
}
