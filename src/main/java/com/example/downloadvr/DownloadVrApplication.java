package com.example.downloadvr;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DownloadVrApplication {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(DownloadVrApplication.class);
        app.setHeadless(false);
        app.run(args);
    }
}
