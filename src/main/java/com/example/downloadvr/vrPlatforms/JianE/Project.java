/*
 * Lombok @Data holder pairing a project name with its floor list; the one-argument constructor
 * leaves the name null.
 */
package com.example.downloadvr.vrPlatforms.JianE;

import java.util.List;

import lombok.Data;

@Data
public class Project {
    String projectName;
    List<Floor> floorList;

    public Project(String projectName, List<Floor> floors) {
        this.floorList = floors;
        this.projectName = projectName;
    }
    public Project(List<Floor> floors) {
        this.floorList = floors;
    }

}
