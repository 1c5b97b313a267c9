package com.example.downloadvr.glbModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class DownloadModelController {
    @Autowired
    Model720YunService model720YunService;
    @PostMapping("/model")
    public ResponseEntity<ActionResult> download(
            @RequestBody ModelRequest  modelRequest) {
        try {
            model720YunService.downloadModel(modelRequest);
            return ResponseEntity.ok(new ActionResult("Success",true,null));

        }catch (Exception e){
            return ResponseEntity.badRequest().body(new ActionResult("Error",false,e.getMessage()));
        }
    }

}
