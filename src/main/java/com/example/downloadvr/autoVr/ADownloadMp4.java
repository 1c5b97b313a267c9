/*
 * Streams a URL through a SOCKS proxy at localhost port 10808 into a local file in 1 KB chunks;
 * main runs it once with a fixed URL and file name.
 */
package com.example.downloadvr.autoVr;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ADownloadMp4 {


    public static void downloadVideo(String videoUrl, String savePath) {

        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 10808));

        try {
            URL url = new URL(videoUrl);
            // Both streams are closed by try-with-resources before the success log. Any exception
            // is printed and logged, not rethrown, so the caller cannot tell success from failure.
            try (InputStream in = url.openConnection(proxy).getInputStream();
                 OutputStream out = new FileOutputStream(savePath)) {
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            log.info("Video downloaded successfully.");
        } catch (Exception e) {
            e.printStackTrace();
            log.info("Error downloading video.");
        }
    }

    public static void main(String[] args) {
        String videoUrl = "https://www.youtube.com/embed/KzE-OUYbfpk";
        String savePath = "video.mp4";
        downloadVideo(videoUrl, savePath);
    }
}
