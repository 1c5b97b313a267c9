/*
 * Lombok data holder pairing a status, a success flag and a message.
 */
package com.example.downloadvr.glbModel;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ActionResult {
    private String status;
    private boolean success;
    private String message;
}
