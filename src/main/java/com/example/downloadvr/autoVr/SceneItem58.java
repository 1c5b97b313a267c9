/*
 * Spring-managed Lombok data holder for a name and six cube-face strings, with generated
 * accessors.
 */
package com.example.downloadvr.autoVr;

import lombok.Data;

import org.springframework.stereotype.Component;

@Data
@Component
public class SceneItem58 {
    private String Name;

    /**
     * 一共6个面
     */
    private String up;
    private String down;
    private String left;
    private String right;
    private String front;
    private String back;

}
