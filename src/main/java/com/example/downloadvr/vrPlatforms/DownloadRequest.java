/*
 * Request body for a platform download, with downloadPath defaulting to an empty string rather
 * than null.
 */
package com.example.downloadvr.vrPlatforms;

import lombok.Data;

@Data
public class DownloadRequest {
    private String url;
    private String projectName;
    private String viewName;
    private String downloadPath = "";
    private String location;
}
