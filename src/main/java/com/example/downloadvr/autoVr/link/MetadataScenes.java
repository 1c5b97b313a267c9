/*
 * Turns fetched response bodies into panorama scenes on a shared LinkResolver.Plan, and gathers
 * further URLs for the caller to fetch. accept is the entry point: JSON bodies go to the recursive
 * walk; other bodies are scanned as krpano-like XML, as HTML through Jsoup, as inline script
 * objects, and by regexes. Each path builds scenes through scene, cube, tiled or grid and passes
 * them to add, which drops scenes without an http key URL and repeats of a key already in seen.
 * The seen, resources, entryLinks and sourceErrors sets, and the plan itself, persist across
 * accept calls on the same instance, so several bodies feed one result.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Holds the collection state for one plan; every method below writes into plan or into the sets
 * declared here.
 */
final class MetadataScenes {
    final LinkResolver.Plan plan;
    /**
     * Key URLs of scenes already added, as chosen in add; this set alone stops a scene found
     * twice, in one body or across bodies, from being added again.
     */
    final Set<String> seen = new HashSet<>();

    /**
     * Follow-up config and XML URLs in discovery order. The regex and include scans stop adding at
     * 20 entries; the tag scan and the JSON walk add without checking the size.
     */
    final Set<String> resources = new LinkedHashSet<>();
    final String platform;
    final Set<String> entryLinks = new LinkedHashSet<>();
    /**
     * User-facing messages explaining why a source produced no scenes, kept in insertion order
     * without duplicates.
     */
    final Set<String> sourceErrors = new LinkedHashSet<>();

    MetadataScenes(LinkResolver.Plan plan, String platform) {
        this.plan = plan;
        this.platform = platform;
    }

    /**
     * Ignores null bodies and bodies over 8 * 1024 * 1024 = 8,388,608 characters. Otherwise it
     * tries JSON first and returns as soon as a whole-body parse succeeds, so the HTML, script and
     * regex passes run only for non-JSON text or text that failed to parse.
     */
    void accept(String url, String body) {
        if (body == null || body.length() > 8 * 1024 * 1024) {
            return;
        }
        if (platform.equals("realsee") && "login.realsee.cn".equals(URI.create(url).getHost())) {
            sourceErrors.add("该链接跳转到如视登录页，请使用公开作品分享链接");
        }
        String trim = body.trim();
        // This first parse exists only to read error codes from known endpoints; any parse failure
        // is swallowed, and the structural walk below parses the text again.
        if (trim.startsWith("{")) {
            try {
                JSONObject json = JSON.parseObject(trim);
                if (platform.equals("58") && url.contains("/pano_info") && json.getIntValue("code") == -1) {
                    sourceErrors.add("原站返回：" + json.getString("message"));
                }
                if (platform.equals("xgj") && url.contains("/getOneAlbumInfo") && json.getIntValue("status") == 201) {
                    sourceErrors.add("原站返回获取失败（status=201），没有场景列表");
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (trim.startsWith("{") || trim.startsWith("[")) {
            try {
                // walk runs with depth 0. A RuntimeException from the parse or the walk falls
                // through to the text scans, so a body that looks like JSON but is not still gets
                // the HTML treatment.
                walk(JSON.parse(trim), url, 0);
                return;
            } catch (RuntimeException ignored) {
            }
        }

        // The regex scans only see the first 250,000 characters, which keeps their cost bounded on
        // very large pages.
        String text = body.length() > 250_000 ? body.substring(0, 250_000) : body;
        // XML parsing is tried only for bodies of at most 500,000 characters that contain a
        // krpano, scene or left tag. It can run on HTML pages too, since those markers may appear
        // inside them.
        if (body.length() <= 500_000 && (body.contains("<krpano") || body.contains("<scene") || body.contains("<left"))) {
            xml(url, body);
        }
        // Parsing with url as the base URI lets absUrl below return absolute links.
        Document doc = Jsoup.parse(body, url);
        for (Element script : doc.select("script:not([src])")) {
            extractObjects(script.data(), url);
        }
        // Besides each inline script, the truncated raw text is scanned too, which catches objects
        // embedded in attributes or outside script tags.
        extractObjects(text, url);
        for (Element item : doc.select(".scene-img, .pano-item, .thumb-item")) {
            Element img = item.select("img").first();
            if (img != null) {
                String src = img.absUrl("src");
                // A thumbnail named thumb or preview becomes a face pattern. For example,
                // ".../s1/thumb.jpg?v=2" becomes ".../s1/pano_%s.jpg?v=2", and cube then fills in
                // each face key.
                if (src.matches(".*(?:thumb|preview)\\.(?:jpg|png)(?:\\?.*)?")) {
                    cube(item.attr("title"), src.replaceFirst("(?:thumb|preview)(?=\\.)", "pano_%s"));
                }
            }
        }
        // Elements carrying a params1 attribute hold JSON; its tilePath, given a trailing slash,
        // yields the pattern "<tilePath>/pano_%s.jpg", titled by picTitle.
        for (Element item : doc.select("[params1]")) {
            try {
                JSONObject json = JSON.parseObject(item.attr("params1"));
                String tile = json.getString("tilePath");
                if (tile != null && !tile.isEmpty()) {
                    if (!tile.endsWith("/")) {
                        tile += "/";
                    }
                    cube(json.getString("picTitle"), abs(url, tile) + "pano_%s.jpg");
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Picks up assignments such as xml: 'tour.xml' or "xmlurl"="a/b.xml?v=1" and resolves the
        // quoted value against the page URL.
        for (Matcher match = Pattern.compile("(?:[\"']?(?:xml|xmlurl)[\"']?)\\s*[:=]\\s*['\"]([^'\"]+\\.xml(?:\\?[^'\"]*)?)['\"]", Pattern.CASE_INSENSITIVE).matcher(text); match.find() && resources.size() < 20; ) {
            resources.add(abs(url, match.group(1)));
        }
        // JSON-escaped slashes are undone first. The directories are taken possessively, which
        // keeps matching linear on long text; the file name is then sought in the last segment.
        for (Matcher match = Pattern.compile("(?:https?:)?//(?:[^\\s\"'<>\\\\/?]*+/)*+[^\\s\"'<>\\\\/?]*?(?:work\\.json|[^\\s\"'<>\\\\/?]\\.xml|config\\.json)(?:\\?[^\\s\"'<>\\\\]*+)?", Pattern.CASE_INSENSITIVE).matcher(text.replace("\\/", "/")); match.find() && resources.size() < 20; ) {
            resources.add(abs(url, match.group()));
        }
        // Embedded frames, krpano embeds and external scripts are kept only when their source ends
        // in one of the four listed config file names, optionally followed by a query string.
        for (Element item : doc.select("iframe[src], embed[xml], script[src]")) {
            String source = item.hasAttr("xml") ? item.attr("xml") : item.attr("src");
            if (source.matches(".*(?:data\\.js|config\\.json|scene\\.xml|tour\\.xml)(?:\\?.*)?")) {
                resources.add(abs(url, source));
            }
        }
    }

    /**
     * Finds every '{' in the text and uses balanced to cut out the object that starts there, then
     * parses it leniently, allowing unquoted field names, and walks it. After a successful parse
     * the scan resumes at end, because i = end - 1 is followed by the loop's i++. After a failed
     * parse it moves on by one character, so objects nested inside the failed one are still tried.
     */
    private void extractObjects(String text, String baseUrl) {
        // Script text that holds JSON inside a string literal carries escaped quotes and slashes;
        // both are undone before brace matching.
        if (text.contains("\\\"")) {
            text = text.replace("\\\"", "\"").replace("\\/", "/");
        }
        int count = 0;
        // count counts every balanced candidate, whether or not it parsed, so at most 100 objects
        // are attempted per text.
        for (int i = 0; i < text.length() && count < 100; i++) {
            if (text.charAt(i) != '{') {
                continue;
            }
            int end = balanced(text, i);
            // A brace with no closing partner ends the whole scan, because everything after it
            // lies in the same unclosed tail.
            if (end < 0) {
                break;
            }
            count++;
            String candidate = text.substring(i, end);
            try {
                Object value = JSON.parse(candidate, JSONReader.Feature.AllowUnQuotedFieldNames);
                walk(value, baseUrl, 0);
                i = end - 1;
            } catch (RuntimeException ignored) {
            }
        }
    }

    // Index just past the brace that closes the one at start, skipping quoted text; -1 if unbalanced.
    private static int balanced(String text, int start) {
        int depth = 0;
        // Quotes are tracked only to hide braces inside strings, for example "{a:'}'}" closes at
        // the last brace. Backslash escapes count only inside quotes.
        char quote = 0;
        boolean escaped = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (quote != 0) {
                if (c == '\\') {
                    escaped = true;
                } else if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Recursion stops below depth 24 and once the plan holds more than 1000 scenes, which bounds
     * work on deep or huge documents. Arrays are walked element by element at depth + 1; values
     * that are neither arrays nor objects are ignored.
     */
    private void walk(Object value, String baseUrl, int depth) {
        if (depth > 24 || plan.scenes.size() > 1000) {
            return;
        }
        if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                walk(item, baseUrl, depth + 1);
            }
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject json = (JSONObject) value;
        // A visitItemSceneList object keyed by group id is read in groupListIds order when that
        // array is present, otherwise in the map's key order.
        if (platform.equals("resource-vr-douhuiai-com") && json.get("visitItemSceneList") instanceof JSONObject) {
            JSONObject groups = json.getJSONObject("visitItemSceneList");
            JSONArray order = json.getJSONArray("groupListIds");
            if (order == null) {
                order = new JSONArray(groups.keySet());
            }
            for (Object groupId : order) {
                JSONObject group = groups.getJSONObject(String.valueOf(groupId));
                if (group == null || group.getJSONArray("list") == null) {
                    continue;
                }
                for (Object raw : group.getJSONArray("list")) {
                    // Type 5 entries are skipped. Type 2 entries with a ".../thumb.jpg" thumbnail
                    // get faces beside it: ".../p1/thumb.jpg" gives ".../p1/six_<face>.jpg" for
                    // each face key. Every other entry only adds a warning to the plan.
                    JSONObject scene = (JSONObject) raw;
                    if (scene.getIntValue("type") == 5) {
                        continue;
                    }
                    String thumb = scene.getString("thumb");
                    if (scene.getIntValue("type") == 2 && thumb != null && thumb.endsWith("/thumb.jpg")) {
                        LinkResolver.Scene data = scene(scene.getString("name"));
                        data.originalId = scene.getString("id");
                        data.thumbnail = thumb;
                        String base = thumb.substring(0, thumb.lastIndexOf('/') + 1);
                        for (String face : LinkResolver.FACES) {
                            data.faces.put(face, base + "six_" + face + ".jpg");
                        }
                        add(data);
                    } else {
                        plan.warnings.add("尚未适配的豆绘场景：" + scene.getString("name"));
                    }
                }
            }
            // Returning here means no other rule in this method and no child recursion runs for an
            // object that holds these groups.
            return;
        }

        // The title is overwritten each time a matching object is visited, and the checks below
        // override the ones above, so the last matching key in walk order wins.
        String title = string(json, "colTitle", "projectName", "albumName");
        if (title != null && !title.trim().isEmpty()) {
            plan.title = title.trim();
        }
        if (platform.equals("xgj")) {
            for (String key : new String[]{"projectInfo", "project"}) {
                Object project = json.get(key);
                if (project instanceof JSONObject) {
                    title = string((JSONObject) project, "projectName", "name", "title");
                    if (title != null && !title.trim().isEmpty()) plan.title = title.trim();
                }
            }
        }
        if (json.containsKey("vr_name")) {
            plan.title = json.getString("vr_name");
        }
        if (json.get("scenes") instanceof JSONArray && json.containsKey("name")) {
            plan.title = json.getString("name");
        }

        // For this platform each scenelist entry's list is walked instead of the whole object, and
        // the walk returns without looking at any other keys.
        if (platform.equals("justeasy") && json.get("scenelist") instanceof JSONArray) {
            plan.title = string(json, "name", "title");
            for (Object raw : (JSONArray) json.get("scenelist")) {
                if (raw instanceof JSONObject) {
                    Object list = ((JSONObject) raw).get("list");
                    walk(list, baseUrl, depth + 1);
                }
            }
            return;
        }

        // A base_url or baseUrl field is resolved against the current base. Because baseUrl is a
        // parameter, the new base applies only to this object and its descendants.
        String base = string(json, "base_url", "baseUrl");
        if (base != null) {
            baseUrl = abs(baseUrl, base);
        }
        // Records the scene count so decorate can later be applied to every scene the pattern
        // rules below add for this object.
        int before = plan.scenes.size();
        String name = string(json, "picTitle", "name", "Name", "title", "img_name", "sceneName", "index", "id");
        String[] keys = {"right", "left", "up", "down", "front", "back"};
        // Some sources name the back face "behind"; it then stands in for "back" as the sixth key.
        if (json.containsKey("behind")) keys[5] = "behind";
        boolean complete = true;
        for (String key : keys) {
            if (!(json.get(key) instanceof String)) {
                complete = false;
            }
        }
        // Six string faces make a complete cube. The method returns here, so children of such an
        // object are not walked.
        if (complete) {
            LinkResolver.Scene scene = scene(name);
            for (int i = 0; i < 6; i++) {
                scene.faces.put(LinkResolver.FACES[i], abs(baseUrl, json.getString(keys[i])));
            }
            decorate(scene, json, baseUrl);
            add(scene);
            return;
        }

        // The first of these two keys that holds an array of exactly six entries is read in the
        // same face order as the keys above.
        for (String key : new String[]{"PanoImagesUrl", "TileImagesPath"}) {
            Object faces = json.get(key);
            if (faces instanceof JSONArray && ((JSONArray) faces).size() == 6) {
                LinkResolver.Scene scene = scene(name);
                for (int i = 0; i < 6; i++) {
                    scene.faces.put(LinkResolver.FACES[i], abs(baseUrl, ((JSONArray) faces).getString(i)));
                }
                decorate(scene, json, baseUrl);
                add(scene);
                return;
            }
        }

        // A hash plus index pair builds a 2048 cube path. With index 3 and hash "ab" the pattern
        // is "images/cube_2048/3/ab/3_%s.jpg", resolved against the base. The baseUrl check
        // requires at least one slash in the base.
        if (json.containsKey("hash") && json.containsKey("index") && baseUrl.contains("/")) {
            String pattern = abs(baseUrl, "images/cube_2048/" + json.getString("index") + "/" + json.getString("hash") + "/" + json.getString("index") + "_%s.jpg");
            cube(name, pattern);
        }
        String tilePath = string(json, "tilePath");
        if (tilePath != null && !tilePath.isEmpty()) {
            cube(name, abs(baseUrl, tilePath) + (tilePath.endsWith("/") ? "" : "/") + "pano_%s.jpg");
        }
        // For the listed platforms a thumbnail whose name ends in thumb or preview is rewritten
        // into a pano_%s pattern, in the same way as the HTML thumbnail rule above.
        if (Arrays.asList("akan", "xgj", "rifeng", "xiaohongwu", "wuhankb", "9kvr").contains(platform)) {
            String thumb = string(json, "thumbUrl", "thumb", "preview");
            if (thumb != null && thumb.matches(".*(?:thumb|preview)\\.(?:jpg|png)(?:\\?.*)?")) {
                cube(name, abs(baseUrl, thumb.replaceFirst("(?:thumb|preview)(?=\\.)", "pano_%s")));
            }
        }
        if (platform.equals("3d66") && json.containsKey("res_thumb_img")) {
            String thumb = abs(baseUrl, json.getString("res_thumb_img"));
            // The tile pattern is placed in a list folder beside the thumbnail, as level 1 with
            // size 0 and 512-pixel tiles.
            tiled(name, thumb.substring(0, thumb.lastIndexOf('/') + 1) + "list/l1_%s_%v_%h.jpg", 1, 0, 512);
        }
        // Only leaf scene objects qualify: they have a name and a sceneid or path, no list or
        // scenelist, and is_flat is 0. The tile base comes from path with leading and trailing
        // slashes trimmed, or else from the preview's folder with its host rewritten.
        if (platform.equals("justeasy") && json.containsKey("name") && (json.containsKey("sceneid") || json.containsKey("path")) && !json.containsKey("list") && !json.containsKey("scenelist") && json.getIntValue("is_flat") == 0) {
            String path = string(json, "path");
            String preview = string(json, "preview");
            String tileBase = "";
            if (path != null && !path.isEmpty()) {
                tileBase = "https://vrimg.justeasy.cn/" + path.replaceAll("^/+|/+$", "");
            } else if (preview != null && preview.contains("/")) {
                tileBase = preview.substring(0, preview.lastIndexOf('/')).replace("vrpic.justeasy.cn/thumb/", "vrimg.justeasy.cn/");
            }
            if (!tileBase.isEmpty()) {
                tiled(name, tileBase + "/%s/l1_%s_%v_%h.jpg", 1, 0, 512);
            }
        }
        if (platform.equals("720yun") && json.containsKey("path") && json.containsKey("cdnDomain")) {
            // Objects of type 2 end the walk for this object here, before any decoration or child
            // recursion.
            if (json.getIntValue("type") == 2) {
                return;
            }
            // The CDN host number comes from cdnDomain; trailing slashes on path are removed so
            // the patterns appended below start with their own slash.
            String root = "https://ssl-panoimg" + json.getIntValue("cdnDomain") + ".720static.com" + json.getString("path").replaceAll("/+$", "");

            JSONObject multi = json.getJSONObject("multires");
            JSONArray tiled = multi == null ? null : multi.getJSONArray("tiledimage");
            if (tiled != null && !tiled.isEmpty()) {
                LinkResolver.Scene scene = scene(name);
                // Only square tiled-image entries whose URL holds %s are kept. The level number is
                // read from "/l<n>/" in the URL, so ".../l2/%v/l2_%s_%v_%h.jpg" becomes level 2,
                // with 1 as the default.
                for (Object raw : tiled) {
                    JSONObject item = (JSONObject) raw;
                    String url = item.getString("url");
                    if (url == null || !url.contains("%s") || item.getIntValue("w") != item.getIntValue("h")) {
                        continue;
                    }
                    LinkResolver.CubeLevel level = new LinkResolver.CubeLevel();
                    level.pattern = root + url;
                    level.size = item.getIntValue("w");
                    Matcher match = Pattern.compile("/l(\\d+)/").matcher(url);
                    level.level = match.find() ? Integer.parseInt(match.group(1)) : 1;
                    scene.cubeLevels.add(level);
                }
                if (!scene.cubeLevels.isEmpty()) {
                    decorate(scene, json, baseUrl);
                    add(scene);
                }
            } else if (multi != null && multi.getIntValue("level") > 0) {
                tiled(name, root + "/imgs/%s/l1/%v/l1_%s_%v_%h.jpg", 1, 0, 512);
            } else {
                cube(name, root + "/imgs/mobile_%s.jpg");
            }
        }
        // Objects that match this shape are handed to PlatformSpecifics.marzipano, which receives
        // this collector and may add scenes through it.
        if (json.containsKey("id") && json.containsKey("name") && json.get("levels") instanceof JSONArray && (json.containsKey("faceSize") || platform.equals("whhhsy")) && !json.containsKey("scenes")) {
            PlatformSpecifics.marzipano(this, json, baseUrl);
        }
        // Scenes added since before, by any rule above, get this object's thumbnail, id, view and
        // hotspots. A scene already decorated in the tiled branch is decorated again here.
        for (int i = before; i < plan.scenes.size(); i++) {
            decorate(plan.scenes.get(i), json, baseUrl);
        }
        for (Map.Entry<String, Object> item : json.entrySet()) {
            Object child = item.getValue();
            if (child instanceof String) {
                String raw = ((String) child).trim();
                // Strings that themselves hold JSON are parsed and walked as children; strings
                // that fail to parse are ignored.
                if (raw.startsWith("{") || raw.startsWith("[")) {
                    try {
                        walk(JSON.parse(raw), baseUrl, depth + 1);
                    } catch (RuntimeException ignored) {
                    }
                }
                // entryLinks is checked before each insert, so at most four links from these keys
                // are kept.
                if (Arrays.asList("vr_link", "vr_url", "preview_url", "vrUrl", "panoUrl").contains(item.getKey()) && raw.startsWith("http") && entryLinks.size() < 4) {
                    entryLinks.add(raw);
                }
                if (raw.matches("https?://.*(?:work\\.json|[^/]+\\.xml|config\\.json)(?:\\?.*)?")) {
                    resources.add(raw);
                }
            } else {
                walk(child, baseUrl, depth + 1);
            }
        }
    }

    /**
     * Copies optional metadata from the JSON object onto the scene. A thumbnail containing '%' is
     * a pattern rather than an image, so it is skipped. For the cdnDomain platform, thumbnails
     * resolve against the CDN root instead of the base.
     */
    private void decorate(LinkResolver.Scene scene, JSONObject json, String baseUrl) {
        String thumb = string(json, "thumbUrl", "res_thumb_img", "thumb", "preview");
        if (thumb != null && !thumb.contains("%")) {
            String origin = platform.equals("720yun") ? "https://ssl-panoimg" + json.getIntValue("cdnDomain") + ".720static.com/" : baseUrl;
            scene.thumbnail = abs(origin, thumb);
        }
        String id = string(json, "id", "index", "sceneId");
        if (id != null) {
            scene.originalId = id;
        }
        // The view angles are read from hLookAt and vLookAt, with the sign of the pitch flipped.
        JSONObject view = json.getJSONObject("view");
        if (view != null) {
            scene.yaw = view.getDoubleValue("hLookAt");
            scene.pitch = -view.getDoubleValue("vLookAt");
        }
        Object hotspots = json.get("hotspot");
        // Hotspots are read only while the scene has none, so decorating the same scene twice does
        // not duplicate them. Entries need data.sceneId and an icon position.
        if (hotspots instanceof JSONArray && scene.hotspots.isEmpty()) {
            for (Object item : (JSONArray) hotspots) {
                if (!(item instanceof JSONObject)) continue;
                JSONObject raw = (JSONObject) item;
                JSONObject data = raw.getJSONObject("data");
                JSONObject icon = raw.getJSONObject("icon");
                if (data != null && icon != null && data.containsKey("sceneId")) {
                    LinkResolver.Hotspot hotspot = new LinkResolver.Hotspot();
                    hotspot.target = data.getString("sceneId");
                    hotspot.title = raw.getString("title");
                    hotspot.yaw = icon.getDoubleValue("ath");
                    hotspot.pitch = -icon.getDoubleValue("atv");
                    scene.hotspots.add(hotspot);
                }
            }
        }
    }

    /**
     * Reads krpano-style XML. A %cdnDomainN% or %$cdnDomainN% placeholder is first replaced by the
     * numbered CDN host. If there are no scene elements, the whole document is treated as one
     * scene.
     */
    private void xml(String xmlUrl, String text) {
        text = text.replaceAll("%\\$?cdnDomain(\\d+)%", "https://ssl-panoimg$1.720static.com");
        Document doc = Jsoup.parse(text, xmlUrl, Parser.xmlParser());
        List<Element> infoNodes = new ArrayList<>(doc.select("scene"));
        if (infoNodes.isEmpty()) infoNodes.add(doc);
        // For each scene the first image source that fits wins: six explicit faces, then a sphere,
        // then a cube. A scene with no image element is skipped.
        for (Element info : infoNodes) {
            String name = info.hasAttr("title") ? info.attr("title") : info.attr("name");
            Element image = info.select("image").first();
            if (image == null) continue;
            LinkResolver.Scene direct = scene(name);
            String[] keys = {"right", "left", "up", "down", "front", "back"};
            for (int i = 0; i < 6; i++) {
                Element face = image.select(keys[i]).first();
                if (face != null) {
                    direct.faces.put(LinkResolver.FACES[i], abs(xmlUrl, face.attr("url")));
                }
            }
            if (direct.faces.size() == 6) {
                add(direct);
                continue;
            }
            Element sphere = image.select("sphere").first();
            if (sphere != null) {
                String base = sphere.attr("url");
                String multires = sphere.attr("multires");
                if (multires.isEmpty()) multires = image.attr("multires");
                // A sphere URL without '%' is a single equirectangular image. Otherwise its
                // multires value defines tiled levels.
                if (!base.contains("%")) {
                    LinkResolver.Scene scene = scene(name);
                    scene.sphere = abs(xmlUrl, base);
                    add(scene);
                    continue;
                } else if (!multires.isEmpty()) {
                    LinkResolver.Scene scene = scene(name);
                    // For "512,1024x512,2048x1024", tile becomes 512 and offset 1, giving grid
                    // level 1 at 1024x512 and level 2 at 2048x1024. Only sizes with w = 2h, w >=
                    // 64 and h >= 32 are kept. Because the level number comes from the position, a
                    // skipped size leaves a gap in the numbers.
                    String[] values = multires.split(",");
                    int tile = 512, offset = 0;
                    if (values.length > 0 && !values[0].contains("x")) {
                        tile = number(values[0], 512);
                        offset = 1;
                    }
                    for (int i = offset; i < values.length; i++) {
                        String[] size = values[i].split("x");
                        if (size.length != 2) continue;
                        int w = number(size[0], 0), h = number(size[1], 0);
                        if (w >= 64 && h >= 32 && w == h * 2) {
                            LinkResolver.Grid grid = new LinkResolver.Grid();
                            grid.level = i - offset + 1;
                            grid.width = w;
                            grid.height = h;
                            grid.tileSize = tile;
                            grid.pattern = abs(xmlUrl, base);
                            scene.levels.add(grid);
                        }
                    }
                    if (!scene.levels.isEmpty()) {
                        add(scene);
                        continue;
                    }
                }
            }

            Element cube = image.select("cube").first();
            if (cube == null) continue;
            String pattern = abs(xmlUrl, cube.attr("url"));
            // Row, column or zero-padded placeholders mark a tiled cube, which is built from level
            // elements when present and otherwise from multires.
            if (pattern.contains("%h") || pattern.contains("%v") || pattern.contains("%0")) {
                int defaultTile = number(image.attr("tilesize"), 512);
                Elements levels = image.select("level");
                LinkResolver.Scene scene = scene(name);
                if (!levels.isEmpty()) {
                    int level = 1;
                    // Level elements without a cube child are skipped without using up a level
                    // number. A missing tiledimagewidth gives size 0, and a missing tilesize falls
                    // back to the image's tilesize or 512.
                    for (Element raw : levels) {
                        Element item = raw.select("cube").first();
                        if (item == null) continue;
                        LinkResolver.CubeLevel cubeLevel = new LinkResolver.CubeLevel();
                        cubeLevel.level = level++;
                        cubeLevel.size = number(raw.attr("tiledimagewidth"), 0);
                        cubeLevel.tileSize = number(raw.attr("tilesize"), defaultTile);
                        cubeLevel.pattern = abs(xmlUrl, item.attr("url"));
                        scene.cubeLevels.add(cubeLevel);
                    }
                } else {
                    String multires = cube.attr("multires");
                    if (multires.isEmpty()) multires = image.attr("multires");
                    // For "512,1024,2048", tile is 512 and the levels have sizes 1024 and 2048. A
                    // single value such as "2048" keeps the default tile size and makes one level.
                    // An empty multires splits to [""], so the size falls back to tiledimagewidth
                    // or 0.
                    String[] sizes = multires.split(",");
                    int tile = defaultTile, offset = 0;
                    if (sizes.length > 1) {
                        tile = number(sizes[0], defaultTile);
                        offset = 1;
                    }
                    for (int i = offset; i < sizes.length; i++) {
                        LinkResolver.CubeLevel cubeLevel = new LinkResolver.CubeLevel();
                        cubeLevel.level = i - offset + 1;
                        cubeLevel.size = number(sizes[i], number(image.attr("tiledimagewidth"), 0));
                        cubeLevel.tileSize = tile;
                        cubeLevel.pattern = pattern;
                        scene.cubeLevels.add(cubeLevel);
                    }
                }
                if (!scene.cubeLevels.isEmpty()) add(scene);
            } else {
                // A cube URL without tile placeholders goes through cube, which rejects it unless
                // it contains %s.
                cube(name, pattern);
            }
        }
        // This second pass matches scenes by name against every scene in the plan, including
        // scenes from earlier bodies with the same name, and sets their id, thumbnail, view and
        // hotspots. Hotspots are appended on every match.
        for (Element info : infoNodes) {
            String name = info.hasAttr("title") ? info.attr("title") : info.attr("name");
            for (LinkResolver.Scene scene : plan.scenes) {
                if (!scene.name.equals(name)) continue;
                scene.originalId = info.attr("name");
                String thumb = info.attr("thumburl");
                if (!thumb.isEmpty()) scene.thumbnail = abs(xmlUrl, thumb);
                Element view = info.select("view").first();
                if (view != null) {
                    scene.yaw = decimal(view.attr("hlookat"));
                    scene.pitch = -decimal(view.attr("vlookat"));
                }
                for (Element spotNode : info.select("hotspot")) {
                    String target = spotNode.attr("linkedscene");
                    if (target.isEmpty()) target = spotNode.attr("scene");
                    if (target.isEmpty()) {
                        // When neither linkedscene nor scene is set, the target is taken from a
                        // loadscene(...) call in onclick, e.g. "loadscene('s2',...)" gives "s2".
                        Matcher match = Pattern.compile("loadscene\\(\\s*['\"]?([a-zA-Z0-9_-]+)").matcher(spotNode.attr("onclick"));
                        if (match.find()) target = match.group(1);
                    }
                    if (!target.isEmpty()) {
                        LinkResolver.Hotspot spot = new LinkResolver.Hotspot();
                        spot.target = target;
                        spot.title = spotNode.attr("title");
                        spot.yaw = decimal(spotNode.attr("ath"));
                        spot.pitch = -decimal(spotNode.attr("atv"));
                        scene.hotspots.add(spot);
                    }
                }
            }
        }
        // Included XML files are queued for fetching unless their URL contains skin or plugin.
        for (Element include : doc.select("include[url]")) {
            String url = include.attr("url");
            if (!url.contains("skin") && !url.contains("plugin") && resources.size() < 20) {
                resources.add(abs(xmlUrl, url));
            }
        }
    }

    /**
     * Builds a six-face scene from a %s pattern. Patterns that lack %s, or that hold a tile
     * placeholder such as %h, %v, %l or %0v, are ignored, so "pano_%s.jpg" is accepted while
     * "l1_%s_%v_%h.jpg" is not.
     */
    void cube(String name, String pattern) {
        if (!pattern.contains("%s") || pattern.matches(".*%(?:0?\\d*)?[hvl].*")) return;
        LinkResolver.Scene scene = scene(name);
        for (String face : LinkResolver.FACES) {
            scene.faces.put(face, pattern.replace("%s", face));
        }
        add(scene);
    }

    /**
     * Wraps one tiled cube level in a new scene and passes it to add.
     */
    void tiled(String name, String pattern, int level, int size, int tile) {
        LinkResolver.Scene scene = scene(name);
        LinkResolver.CubeLevel cubeLevel = new LinkResolver.CubeLevel();
        cubeLevel.level = level;
        cubeLevel.size = size;
        cubeLevel.tileSize = tile;
        cubeLevel.pattern = pattern;
        scene.cubeLevels.add(cubeLevel);
        add(scene);
    }

    /**
     * Wraps one tiled equirectangular grid level in a new scene and passes it to add.
     */
    void grid(String name, String pattern, int level, int w, int h, int tile) {
        LinkResolver.Scene scene = scene(name);
        LinkResolver.Grid grid = new LinkResolver.Grid();
        grid.level = level;
        grid.width = w;
        grid.height = h;
        grid.tileSize = tile;
        grid.pattern = pattern;
        scene.levels.add(grid);
        add(scene);
    }

    LinkResolver.Scene scene(String name) {
        LinkResolver.Scene scene = new LinkResolver.Scene();
        // An empty or null name becomes a numbered default based on the current plan size plus
        // one, so with three scenes already in the plan the new one is numbered 4.
        scene.name = name == null || name.isEmpty() ? "场景" + (plan.scenes.size() + 1) : name;
        return scene;
    }

    void add(LinkResolver.Scene scene) {
        // The dedup key is the first of: the sphere URL, the face stored under "f", the first cube
        // level pattern, the first grid pattern.
        String key = scene.sphere != null ? scene.sphere : !scene.faces.isEmpty() ? scene.faces.get("f") : scene.cubeLevels.isEmpty() ? scene.levels.isEmpty() ? null : scene.levels.get(0).pattern : scene.cubeLevels.get(0).pattern;
        // Keys that are not http URLs are dropped, including the empty string that abs returns on
        // failure, and so are keys already in seen.
        if (key == null || !key.startsWith("http") || !seen.add(key)) {
            return;
        }
        // The id is a name-based UUID of the key bytes, so the same source URL always produces the
        // same id.
        scene.id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        plan.scenes.add(scene);
    }

    static String abs(String base, String value) {
        try {
            value = value.replace("%SWFPATH%", base.substring(0, base.lastIndexOf('/') + 1));
            return new URL(new URL(base), value).toString();
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Unparseable or missing attribute values count as 0 degrees.
     */
    static double decimal(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Returns fallback for anything Integer.parseInt rejects, including the empty string an absent
     * attribute yields.
     */
    static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Returns the first key whose value is a string or a number, as text; a numeric id of 12
     * becomes "12". Objects, arrays and booleans are skipped, and null is returned when no key
     * matches.
     */
    static String string(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = json.get(key);
            if (value instanceof String || value instanceof Number) {
                return String.valueOf(value);
            }
        }
        return null;
    }

}
