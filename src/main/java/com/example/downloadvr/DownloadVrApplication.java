/*
 * Boots the Spring application with AWT headless mode matching whether the machine has a display.
 */
package com.example.downloadvr;

import java.awt.GraphicsEnvironment;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DownloadVrApplication {

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(DownloadVrApplication.class);
        // Spring Boot defaults to headless. Taking the value from GraphicsEnvironment leaves a
        // present display usable.
        app.setHeadless(GraphicsEnvironment.isHeadless());
        app.run(args);
    }
}
