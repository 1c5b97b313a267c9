/*
 * Exposes a GET /ping endpoint that logs and returns a fixed message, so a client can check that
 * the service is up.
 */
package com.example.downloadvr.vrPlatforms;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

//专门返回ping状态的controller
@RestController
@RequestMapping()
@Slf4j
public class Ping {

    @GetMapping("/ping")
    public String ping(){
        log.info("服务已启动！");
        return "服务已启动！";
    }
}
