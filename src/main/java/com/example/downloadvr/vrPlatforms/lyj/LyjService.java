/*
 * Downloads the six cube faces of one panorama view as whole images, then calls
 * MyUtils.cubeToSphere on the folder. Each face URL is derived from the request URL by dropping
 * its query and replacing the character just before the extension with a face letter. The six
 * downloads run in parallel on a 12-thread pool created per call, which is shut down after all of
 * them finish. Only OK JPEG responses are saved, and the front and back files are saved under each
 * other's letters.
 */
package com.example.downloadvr.vrPlatforms.lyj;

import com.example.downloadvr.utils.MyUtils;
import com.example.downloadvr.vrPlatforms.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class LyjService {
  /**
   * The template is built once in the constructor and shared by every download task.
   */
  private final RestTemplate restTemplate;

  public LyjService(RestTemplateBuilder restTemplateBuilder) {
    this.restTemplate = restTemplateBuilder.build();
  }

  public void downloadImage(@RequestBody DownloadRequest downloadRequest) throws IOException, InterruptedException, ExecutionException {

    String viewName = downloadRequest.getViewName();
    char[] ch = {'r', 'l', 'u', 'd', 'b', 'f'};
    HttpHeaders headers = new HttpHeaders();
    headers.setAccept(Collections.singletonList(MediaType.IMAGE_JPEG));
    HttpEntity<String> entity = new HttpEntity<>(headers);
    // The pool is local to this call and is shut down in the finally block after the join.
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(12);

    String url = downloadRequest.getUrl();
    // The URL must contain '?', because everything from the last '?' onward is dropped. For
    // example, ".../pano_f.jpg?t=1" becomes ".../pano_f.jpg".
    String ImageUrl = url.substring(0, url.lastIndexOf("?"));
    int dotIndex = ImageUrl.lastIndexOf('.');

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    String currentDate = LocalDate.now().format(formatter);
    Path projectFolderPath = Paths.get(downloadRequest.getDownloadPath(), "全景六面图下载", currentDate + downloadRequest.getProjectName() + "（临云境）", viewName);


    try {
      Files.createDirectories(projectFolderPath);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    List<CompletableFuture<Void>> futures = new ArrayList<>();

    // For each face, the character just before the last dot is replaced. For example,
    // ".../pano_f.jpg" becomes ".../pano_r.jpg" for face 'r'.
    for (char c : ch) {
      // 替换扩展名前的方向字母
      String finalImageUrl = ImageUrl.substring(0, dotIndex - 1) + c + ImageUrl.substring(dotIndex);
      // This catch only sees errors raised while scheduling; failures inside a task surface at the
      // join below.
      try {
        futures.add(downloadImageAsync(executor, downloadRequest, entity, projectFolderPath, c, finalImageUrl));
      } catch (Exception e) {
        log.info(e.getMessage());
      }
    }
    try {
      // The join throws CompletionException if any face task failed, in which case cubeToSphere is
      // not reached.
      CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    } finally {
      executor.shutdown();
    }
    MyUtils.cubeToSphere(projectFolderPath, viewName);
  }

  private CompletableFuture<Void> downloadImageAsync(ThreadPoolExecutor executor, DownloadRequest downloadRequest, HttpEntity<String> entity, Path projectFolderPath, char c, String finalImageUrl) {
    return CompletableFuture.runAsync(() -> {
      // With the default error handler, a 4xx or 5xx response throws, which fails this face's
      // task.
      ResponseEntity<byte[]> response = restTemplate.exchange(finalImageUrl, HttpMethod.GET, entity, byte[].class);

      // Any other status or a non-JPEG content type is skipped without writing a file.
      if (response.getStatusCode() == HttpStatus.OK && response.getHeaders().getContentType() != null && response.getHeaders().getContentType().includes(MediaType.IMAGE_JPEG)) {

        // 前后两面互换命名
        String picName;
        // A file downloaded as 'f' is saved as '_b' and one downloaded as 'b' is saved as '_f'.
        // All other faces keep their letter.
        if (c == 'f') {
          picName = downloadRequest.getViewName() + "_" + 'b' + ".jpg";
        } else if (c == 'b') {
          picName = downloadRequest.getViewName() + "_" + 'f' + ".jpg";
        } else {
          picName = downloadRequest.getViewName() + "_" + c + ".jpg";
        }

        File file = new File(projectFolderPath.toFile(), picName);
        if (!file.exists()) {
          try {
            // If another writer creates the file first, createNewFile returns false and the task
            // ends without writing.
            if (!file.createNewFile()) {
              log.info("Failed to create file: " + file.getAbsolutePath());
              return;
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // The stream truncates any existing file, and a write error becomes UncheckedIOException
        // so that it fails the task and the join.
        try (FileOutputStream fos = new FileOutputStream(file)) {
          fos.write(Objects.requireNonNull(response.getBody()));
        } catch (IOException e) {
          e.printStackTrace();
          throw new UncheckedIOException(e);
        }
      }
    }, executor);
  }
}
