/*
 * Lombok data holder for a floor: its id, name and the SceneItem list held in son.
 */
package com.example.downloadvr.vrPlatforms.JianE;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Floor {
    String id;
    String name;
    List<SceneItem> son;
}
