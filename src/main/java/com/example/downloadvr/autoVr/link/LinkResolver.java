/*
 * Builds a Plan describing what to fetch for a work link. PlatformCatalog.detect picks the
 * platform, and every id but one is resolved by ExtendedResolver. For that one id, a single-scene
 * plan with five fixed equirectangular levels is built here from the panoid in the URL fragment.
 * The nested classes are plain mutable holders that the resolvers fill in directly.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a work link into a download plan. Every platform goes through ExtendedResolver, except
 * Baidu street, whose 512 px tile levels only StreetDownloader can fetch.
 */
public final class LinkResolver {
    /** Face order right, left, up, down, front, back; callers rely on the indexes. */
    public static final String[] FACES = {"r", "l", "u", "d", "f", "b"};
    private final BoundedHttp http;

    public LinkResolver(BoundedHttp http) { this.http = http; }

    public Plan resolve(String url) throws Exception {
        PlatformCatalog.Platform platform = PlatformCatalog.detect(url);
        if (!platform.id.equals("baidu")) return new ExtendedResolver(http).resolve(url);
        // getRawFragment keeps percent-escapes, so the panoid is used exactly as written. With
        // several panoid= pairs the last wins, and an empty value such as panoid= alone is
        // ignored.
        String panoid = null, fragment = URI.create(url).getRawFragment();
        if (fragment != null) for (String pair : fragment.split("&")) if (pair.startsWith("panoid=") && pair.length() > 7) panoid = pair.substring(7);
        if (panoid == null) throw new IOException("百度街景链接缺少 panoid，请复制含 #panoid= 的完整链接");
        Plan plan = new Plan();
        // The title joins the platform name and panoid with a hyphen, and the original link is
        // kept as the source.
        plan.title = platform.name + "-" + panoid; plan.platform = platform.name; plan.source = url;
        Scene scene = new Scene();
        scene.id = panoid; scene.originalId = panoid; scene.name = platform.name;
        // Zoom 1 is 512x256, each level doubles up to 8192x4096 at zoom 5.
        for (int z = 1; z <= 5; z++) { Grid grid = new Grid(); grid.level = z; grid.width = 512 << (z - 1); grid.height = grid.width / 2; grid.tileSize = 512; scene.levels.add(grid); }
        plan.scenes.add(scene);
        return plan;
    }

    /**
     * Fields are public and set directly; scenes and warnings start as empty lists.
     */
    public static class Plan {
        public String title, platform, source;
        public List<Scene> scenes = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
        public JSONObject sample;
    }

    public static class Scene {
        public String id, name, originalId, thumbnail, sphere, qualityNotice, qualityError;
        public double yaw, pitch;
        public Map<String, String> faces = new LinkedHashMap<>();
        public List<CubeLevel> cubeLevels = new ArrayList<>();
        public List<Grid> levels = new ArrayList<>();
        public List<Quality> qualities = new ArrayList<>();
        public List<Hotspot> hotspots = new ArrayList<>();
    }

    /**
     * Defaults are 512 px tiles whose indexes start at 1.
     */
    public static class CubeLevel { public int level, size, tileSize = 512, startIndex = 1; public String pattern; }

    /**
     * One equirectangular level. In the levels built by resolve, width is always twice the height.
     */
    public static class Grid { public int level, width, height, tileSize; public String pattern; }

    public static class Quality { public String id, label; public int width; public boolean available; }

    public static class Hotspot { public String target, title, type, contentUrl, contentType, contentText; public double yaw, pitch; }
}
