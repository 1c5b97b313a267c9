/*
 * Lombok @Data holder for scene fields, with generated getters, setters, equals, hashCode and
 * toString. Three constructors each fill a different subset of fields and leave the rest null or
 * zero.
 */
package com.example.downloadvr.vrPlatforms.JianE;

import lombok.Data;

@Data
public class SceneItem {
    private int sceneIndex;
    int panoId;
    String showThumb;
    String thumb;
    String url;
    String template;
    String nodeNumber;
    String type;
    String order;
    String help;
    String bksnd;
    String voice;
    String desc;
    String gotovoice;
    String id;
    int level;
    int cdn;
    String projectName;
    String name;
    String path;
    String groupid;
    String sceneid;
    String pano2sceneid;
    String title;
    String preview;
    int hide;
    int compare_id;

    public SceneItem() {
    }
    /**
     * Sets name, group and scene ids, preview and visibility; id, url, path and title stay null.
     */
    public SceneItem(String name,  String groupid, String sceneid, String pano2sceneid, String preview, int hide, int compare_id) {

        this.name = name;
        this.groupid = groupid;
        this.sceneid = sceneid;
        this.pano2sceneid = pano2sceneid;
        this.preview = preview;

        this.hide = hide;
        this.compare_id = compare_id;
    }

    /**
     * Sets the thumbnail and id fields, leaving groupid, sceneid, path and title null.
     */
    public SceneItem(String name,int panoId, String showThumb, String thumb, String id) {
        this.name = name;
        this.panoId = panoId;
        this.showThumb = showThumb;
        this.thumb = thumb;
        this.id = id;
    }

    /**
     * Sets only title and path, so numeric fields such as panoId, level and hide stay 0.
     */
    public SceneItem(String title, String path) {
        this.title = title;
        this.path = path;
    }

}
