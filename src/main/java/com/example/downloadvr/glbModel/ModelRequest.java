/*
 * Request body for a model download; downloadPath defaults to empty rather than null.
 */
package com.example.downloadvr.glbModel;

import lombok.Data;

@Data
public class ModelRequest {
    private String url;
    private String projectName;
    private String downloadPath = "";
}
