/*
 * Turns a panorama share link into a LinkResolver.Plan whose scenes carry cube faces, cube levels
 * or grids of tile URL patterns. resolve detects the platform, then direct either builds scenes
 * itself through a platform helper or hands fetched page and API text to a MetadataScenes
 * collector, and follow fetches the extra resources that collector lists. When that yields no
 * scene, resolve retries with documents from a BrowserCapture, then with the collector's entry
 * links, and only on success rewrites host placeholders in every pattern. Every request goes
 * through the one BoundedHttp, and most helpers report success by whether plan.scenes became
 * non-empty.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.example.downloadvr.autoVr.AJianEService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Endpoint adapter for 3vj, Rifeng, single tiled panoramas and KRPano tours.
 */
final class ExtendedResolver {
    /**
     * Client used for every text fetch and form or JSON post in this class; each call also passes
     * the link currently being resolved.
     */
    private final BoundedHttp http;

    ExtendedResolver(BoundedHttp http) { this.http = http; }

    /**
     * Runs up to three passes that share one collector, so scenes and resources from an earlier
     * pass stay in the plan: the direct pass, a browser pass when the plan is still empty, then
     * one browser pass per entry link. An exception from the direct pass is not thrown but kept as
     * text for the final error messages; failures in the later passes propagate, the first browser
     * pass wrapped in an IOException that names the platform and the exception's class.
     */
    LinkResolver.Plan resolve(String source) throws Exception {
        PlatformCatalog.Platform platform = PlatformCatalog.detect(source);
        LinkResolver.Plan plan = new LinkResolver.Plan();
        plan.platform = platform.name;
        plan.source = source;
        // The later steps read plan.scenes and the collector's entryLinks, resources and
        // sourceErrors, so this one collector must span all passes.
        MetadataScenes scenes = new MetadataScenes(plan, platform.id);
        String directError = "";
        try {
            direct(source, platform.id, scenes);
            // Load the resources discovered while reading the page.
            follow(scenes, source);
        } catch (Exception error) {
            // getMessage may be null; it is normalised to an empty string so the messages below
            // only need an isEmpty test.
            directError = error.getMessage() == null ? "" : error.getMessage();
        }
        if (plan.scenes.isEmpty()) {
            List<BrowserCapture.Document> documents;
            try {
                // Reached only when the direct pass added no scene, including when direct or
                // follow threw partway.
                documents = new BrowserCapture().capture(source);
            } catch (Exception error) {
                throw new IOException(platform.name + "：后台浏览器解析失败（" +
                        error.getClass().getSimpleName() + "）。" +
                        (directError.isEmpty() ? "" : " 接口提示：" + directError), error);
            }
            // Each captured document goes to the collector under its own URL; follow then fetches
            // whatever resources are listed at that point, still passing the share link.
            for (BrowserCapture.Document document : documents)
                scenes.accept(document.url, document.body);
            follow(scenes, source);
        }
        // Try the entry links found while reading the page, stopping at the
        // first one that yields scenes.
        if (plan.scenes.isEmpty()) {
            // Iterates a copy, so the loop is unaffected by changes to entryLinks while captured
            // pages are accepted. The share link itself was already captured above and is skipped;
            // a capture failure here is not caught and ends resolve.
            for (String entry : new ArrayList<>(scenes.entryLinks)) {
                if (entry.equals(source)) continue;
                for (BrowserCapture.Document captured : new BrowserCapture().capture(entry))
                    scenes.accept(captured.url, captured.body);
                // follow gets the entry link here, so its fetches pass that link instead of the
                // share link.
                follow(scenes, entry);
                if (!plan.scenes.isEmpty()) break;
            }
        }
        // Errors recorded by helpers such as tourStyle take precedence over the generic message
        // and are joined with a full-width semicolon.
        if (plan.scenes.isEmpty() && !scenes.sourceErrors.isEmpty())
            throw new IOException(platform.name + "：" + String.join("；", scenes.sourceErrors));
        if (plan.scenes.isEmpty()) throw new IOException(platform.name +
                "：接口和后台浏览器均未找到完整全景数据。链接可能需要登录、已失效或使用尚未适配的格式。" +
                (directError.isEmpty() ? "" : " 接口提示：" + directError));
        // Runs only once at least one scene exists, so every pattern is rewritten after all passes
        // are done.
        repairPlaceholders(plan);
        return plan;
    }

    /**
     * Rewrites each face URL, cube-level pattern and grid pattern in place. A face URL containing
     * the CDN placeholder keeps only the text after it, minus leading slashes, behind a fixed
     * render host: for "x%$PANORAMACDNURL%//a/b.jpg" the kept path is "a/b.jpg". Every other value
     * goes through normalizeThink720. setValue on a map entry does not change the key set, so
     * editing while iterating is allowed. Null face URLs and null grid patterns are skipped;
     * cube-level patterns are passed even when null, which normalizeThink720 returns unchanged.
     */
    private void repairPlaceholders(LinkResolver.Plan plan) {
        for (LinkResolver.Scene scene : plan.scenes) {
            for (Map.Entry<String, String> face : scene.faces.entrySet()) {
                String url = face.getValue();
                if (url == null) continue;
                int index = url.indexOf("%$PANORAMACDNURL%");
                if (index >= 0) {
                    String path = url.substring(index + "%$PANORAMACDNURL%".length())
                            .replaceAll("^/+", "");
                    face.setValue("https://3vj-render.3vjia.com/" + path);
                } else face.setValue(normalizeThink720(url));
            }
            for (LinkResolver.CubeLevel level : scene.cubeLevels)
                level.pattern = normalizeThink720(level.pattern);
            for (LinkResolver.Grid grid : scene.levels)
                if (grid.pattern != null)
                    grid.pattern = normalizeThink720(grid.pattern);
        }
    }

    /**
     * Leaves null and URLs with neither marker untouched. With "%BASEDIR%/" the value is unescaped
     * (\/ to /, \" to ") and the text after the marker is put behind a fixed image host; %BASEDIR%
     * without a following slash falls through to the checks below. Values with the upload path or
     * %$myserver% are unescaped, the placeholder removed, and everything from /Data/upload/ on is
     * put behind a fixed host plus "/v": "%$myserver%/Data/upload/think720/a.jpg" becomes host +
     * "/v/Data/upload/think720/a.jpg". Without /Data/upload/ the unescaped text is returned.
     */
    private String normalizeThink720(String url) {
        if (url == null) return null;
        if (url.contains("%BASEDIR%")) {
            String cleaned = url.replace("\\/", "/").replace("\\\"", "\"");
            int index = cleaned.indexOf("%BASEDIR%/");
            if (index >= 0) return "https://vr-img-cdn.shinewonder.com/" +
                    cleaned.substring(index + "%BASEDIR%/".length());
        }
        if (!url.contains("/Data/upload/think720/") && !url.contains("%$myserver%"))
            return url;
        String cleaned = url.replace("\\/", "/").replace("\\\"", "\"")
                .replace("%$myserver%", "");
        int index = cleaned.indexOf("/Data/upload/");
        return index >= 0 ? "https://resource.720think.com/v" +
                cleaned.substring(index) : cleaned;
    }

    /**
     * Fetches the collector's listed resources one at a time, at most 20 per call, and passes each
     * body to accept under its own URL. Each round rescans the set from its start for the first
     * URL not yet tried, so URLs present at the start of a later round are picked up too, and the
     * loop breaks out of the scan before accept runs. A failed fetch or accept is ignored, but its
     * URL stays in done and is not retried; done is local, so a later follow call tries every URL
     * again.
     */
    private void follow(MetadataScenes scenes, String source) {
        Set<String> done = new HashSet<>();
        for (int round = 0; round < 20; round++) {
            String next = null;
            for (String resource : scenes.resources)
                if (!done.contains(resource)) { next = resource; break; }
            if (next == null) return;
            done.add(next);
            try { scenes.accept(next, http.text(next, source)); }
            catch (Exception ignored) { }
        }
    }

    /**
     * Dispatches on platform id and URL path. The helpers in the first conditions return whether
     * they produced scenes; true ends direct, false falls through to the later branches, so for
     * example a mjjz page whose helper fails still reaches the generic page fetch and its
     * scene.xml lookup. The 4dkankan, skypixel, 3d66 and ikongjian branches return once their
     * endpoint has been fed to the collector, whatever it yielded. Exceptions from any branch
     * propagate to resolve, which keeps only the message.
     */
    private void direct(String source, String platform, MetadataScenes scenes)
            throws Exception {
        URI uri = URI.create(source);
        String path = uri.getPath();
        // On false the xiaohongwu link is not dropped: it skips the generic branch and reaches the
        // album API request at the end of this method.
        if (platform.equals("xiaohongwu") && (path.contains("/preview") || path.contains("/viewWorks")) &&
                xiaohongwuDom(source, scenes)) return;
        if (platform.equals("58") && path.contains("/panorama") &&
                fiftyEight(source, scenes)) return;
        if (platform.equals("resource-kuleiman-com") &&
                kuleiman(source, scenes)) return;
        if (platform.equals("mjjz") && mjjz(source, scenes)) return;
        if (platform.equals("resource-lzmuseum-cn") &&
                lzMuseum(source, scenes)) return;
        if (platform.equals("resource-kujiale-com") &&
                kujiale(source, scenes)) return;
        if (platform.equals("resource-autohome-com-cn") &&
                autoHome(source, scenes)) return;
        if (platform.equals("resource-jt720-cn") && jt720(source, scenes)) return;
        if (platform.equals("resource-ijoyer-com") && ijoyer(source, scenes)) return;
        if (platform.equals("resource-wasee-com") && wasee(source, scenes)) return;
        if (platform.equals("4dkankan") &&
                "zfb.4dkankan.com".equalsIgnoreCase(uri.getHost())) {
            // m must be non-empty and made only of letters, digits, underscore and hyphen; a
            // missing or other value throws, and resolve keeps that message for its error text.
            String number = query(source, "m");
            if (number == null || !number.matches("[A-Za-z0-9_-]+"))
                throw new IOException("4D看看链接缺少有效 m 参数");
            String endpoint = "https://zfb.4dkankan.com/api/scene/getInfo?num=" +
                    encode(number);
            PlatformSpecifics.fourD(scenes, number, http.text(endpoint, source));
            return;
        }
        if (Arrays.asList("resource-vr-jinfuyun-cn", "resource-720zf-com",
                "resource-720yuntu-com", "resource-zhiouwang-com",
                "resource-cs-zuodaoyun-com", "resource-yaoxingjia-com")
                .contains(platform) && tourStyle(source, scenes)) return;
        if (platform.equals("resource-tgpmuseum-cn") &&
                tgpMuseum(source, scenes)) return;
        if (platform.equals("whhhsy")) {
            // data.js is resolved against the share link; if it yields no scene, the code
            // continues into the generic branch below, which fetches the page and data.js again.
            String endpoint = MetadataScenes.abs(source, "data.js");
            scenes.accept(endpoint, http.text(endpoint, source));
            if (!scenes.plan.scenes.isEmpty()) return;
        }
        if (platform.equals("skypixel")) {
            // The last path segment is used as is, unencoded: "/p/abc" gives "abc", and a path
            // ending in a slash gives an empty name.
            String name = path.substring(path.lastIndexOf('/') + 1);
            String endpoint = "https://www.skypixel.com/api/v2/photo-360s/" +
                    name + ".xml";
            scenes.accept(endpoint, http.text(endpoint, source));
            return;
        }
        if (platform.equals("3d66") && path.contains("/next/vr/view/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            String endpoint = "https://vr.3d66.com/v2/vr/web_vr_preview/indexPage";
            // Form-encoded POST with version=json and the encoded last path segment as vr_id.
            scenes.accept(endpoint, http.post(endpoint, source,
                    "version=json&vr_id=" + encode(id),
                    "application/x-www-form-urlencoded"));
            return;
        }
        if (platform.equals("ikongjian")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            String endpoint = "https://gateway.ikongjian.com/rsvr-api/api/v1/rs_vr/work_json" +
                    "?pkgNo=" + encode(id) + "&type=1";
            // The data field is itself a JSON string, so it is parsed a second time. When it lacks
            // base_url, one is built from the path id and vr_code, and the modified object is
            // re-serialised so the collector receives the added base_url.
            JSONObject response = JSON.parseObject(http.text(endpoint, source));
            JSONObject data = JSON.parseObject(response.getString("data"));
            if (!data.containsKey("base_url"))
                data.put("base_url",
                        "https://ikj-rsvr-prod.oss-cn-beijing.aliyuncs.com/rsVr/" +
                                id + "/base/" + data.getString("vr_code") + "/");
            scenes.accept(endpoint, JSON.toJSONString(data));
            return;
        }
        // Generic branch for every platform except the three album platforms handled after it.
        // Sub-branches may return early; otherwise it ends by fetching the page itself and handing
        // it to the collector.
        if (!platform.equals("rifeng") && !platform.equals("xiaohongwu") &&
                !platform.equals("wuhankb")) {
            if (platform.equals("58")) {
                // p is optional here; without it the branch goes straight to the page fetch. type
                // defaults to 102 and entry_source to a fixed tag, and params carries the
                // URL-encoded JSON object built from entry_source. The branch returns only when
                // this call produced scenes.
                String p = query(source, "p");
                if (p != null) {
                    String type = query(source, "type");
                    String entry = query(source, "entry_source");
                    String endpoint = "https://msale.58.com/esf-ajax/pano/v/pano_info?p=" +
                            encode(p) + "&type=" + encode(type == null ? "102" : type) +
                            "&resolution=0&params=" + encode(JSON.toJSONString(
                            BrowserCapture.object("entry_source", entry == null ?
                                    "esf_fangyuan_tw" : entry)));
                    scenes.accept(endpoint, http.text(endpoint, source));
                    if (!scenes.plan.scenes.isEmpty()) return;
                }
            }
            if (platform.equals("leyoujia")) {
                // m is required; version.txt holds JSON whose version tag forms part of both the
                // settings path and every image URL.
                String id = query(source, "m");
                if (id == null) throw new IOException("乐有家链接缺少 m 参数");
                String base = "https://modelcdn2.3dnest.cn/" + encode(id) +
                        "/version.txt";
                JSONObject version = JSON.parseObject(http.text(base, source));
                String tag = version.getString("version");
                String infoUrl = "https://infocdn2.3dnest.cn/" + encode(id) + "/" +
                        encode(tag) + "/settings.txt";
                JSONObject info = JSON.parseObject(http.text(infoUrl, source));
                // face[i] is the file number for LinkResolver.FACES[i]: the first face loads
                // "_2.jpg", the second "_4.jpg", the third "_0.jpg", and so on.
                int[] face = new int[]{2, 4, 0, 5, 1, 3};
                // Each point's locationid is both the scene title and the file prefix; a response
                // without locations.points throws here, and resolve keeps the message.
                for (Object value : info.getJSONObject("locations").getJSONArray("points")) {
                    JSONObject point = (JSONObject) value;
                    String location = point.getString("locationid");
                    LinkResolver.Scene scene = scenes.scene(location);
                    for (int index = 0; index < 6; index++) {
                        scene.faces.put(LinkResolver.FACES[index],
                                "https://modelcdn2.3dnest.cn/" + id + "/" + tag +
                                        "/locations/pc/2048/" + location + "_" + face[index] + ".jpg");
                    }
                    scenes.add(scene);
                }
                return;
            }
            if (platform.equals("airpano")) {
                // Trailing slashes are stripped so the last segment is the tour id: "/a/b/" gives
                // "b".
                String[] parts = path.replaceAll("/+$", "").split("/");
                String id = parts[parts.length - 1];
                String endpoint = "https://airpano.org.cn/files/" + id + "/tour_hi.xml";
                String xml = http.text(endpoint, source);
                // Each scene element with a folder attribute becomes one cube whose pattern keeps
                // %s in place of the face part; titleeng supplies the scene name.
                for (Element item : Jsoup.parse(xml).select("scene[folder]")) {
                    String urlPattern = "https://www.airpano.ru/files/" + id +
                            "/panos/hi/" + item.attr("folder") + "/_%s.jpg";
                    scenes.cube(item.attr("titleeng"), urlPattern);
                }
                return;
            }
            if (platform.equals("realsee") && path.contains("/space-list/")) {
                // The code is the segment right after /space-list/: "/x/space-list/ab12/y" gives
                // "ab12". The page that MetadataScenes.string picks from preview_url or vr_url is
                // fetched and accepted, and the branch then continues to the generic page fetch.
                String code = path.split("/space-list/")[1].split("/")[0];
                String endpoint = "https://my.realsee.cn/api/gateway?lang=&pathname=getSpaceDetail&resource_code=" +
                        encode(code);
                JSONObject response = JSON.parseObject(http.text(endpoint, source));
                JSONObject data = response.getJSONObject("data");
                if (data != null) {
                    String nextUrl = MetadataScenes.string(data, "preview_url", "vr_url");
                    if (nextUrl != null) scenes.accept(nextUrl, http.text(nextUrl, source));
                }
            }
            // Read the node_data.js scripts referenced by the page.
            if (platform.equals("qn")) {
                String html = http.text(source, source);
                // Parsing with the share link as base lets absUrl resolve relative src values.
                // Only scripts whose src ends in /node_data.js are fetched, each body passed to
                // PlatformSpecifics.qn, stopping at the first that leaves scenes; otherwise the
                // page is fetched again below.
                for (Element script : Jsoup.parse(html, source).select("script[src]")) {
                    if (!script.attr("src").endsWith("/node_data.js")) continue;
                    PlatformSpecifics.qn(scenes, http.text(script.absUrl("src"), source));
                    if (!scenes.plan.scenes.isEmpty()) return;
                }
            }
            // A non-empty page title replaces plan.title, including any title a helper set before
            // returning false.
            String html = http.text(source, source);
            String title = Jsoup.parse(html).title();
            if (!title.isEmpty()) scenes.plan.title = title;
            scenes.accept(source, html);
            if (platform.equals("quanjing")) {
                for (Element image : Jsoup.parse(html, source).select("#_ResultTable img[src]")) {
                    // Each result thumbnail becomes a tile template: the query is cut, the
                    // extension dropped and the thumbnail host name replaced by the tile host
                    // name, so "a/abc.jpg?w=1" becomes "a/abc/%s/l1/%v/l1_%s_%v_%h.jpg". The alt
                    // text is the scene name.
                    String thumb = image.absUrl("src").split("\\?")[0];
                    int dot = thumb.lastIndexOf('.');
                    if (dot > 0) {
                        String template = thumb.substring(0, dot).replace(
                                "360pic.quanjing.com", "360.quanjing.com") +
                                "/%s/l1/%v/l1_%s_%v_%h.jpg";
                        scenes.tiled(image.attr("alt"), template, 1, 0, 512);
                    }
                }
            }
            if (platform.equals("mjjz")) {
                // Finds a quoted xml: value ending in scene.xml, resolves it against the page, and
                // adds one cube per scenes element with a name, its faces under name/name.tiles/
                // relative to the XML and its title from scene_name.
                Matcher matcher = Pattern.compile(
                        "xml\\s*:\\s*['\"]([^'\"]+scene\\.xml)['\"]").matcher(html);
                if (matcher.find()) {
                    String xmlUrl = MetadataScenes.abs(source, matcher.group(1));
                    String xml = http.text(xmlUrl, source);
                    for (Element tour : Jsoup.parse(xml).select("scenes[name]")) {
                        String name = tour.attr("name");
                        String pattern = MetadataScenes.abs(xmlUrl,
                                name + "/" + name + ".tiles/pano_%s.jpg");
                        scenes.cube(tour.attr("scene_name"), pattern);
                    }
                }
            }
            if (platform.equals("justeasy")) {
                // The extractor is looked up reflectively and made accessible so it can be called
                // even when not public; invoking it with a null target works only for a static
                // method. A non-null result is accepted under the share link, and a missing method
                // or a failure inside it throws out of direct.
                Method extractor = AJianEService.class.getDeclaredMethod(
                        "extractResponseJson", String.class);
                extractor.setAccessible(true);
                String json = (String) extractor.invoke(null, html);
                if (json != null) scenes.accept(source, json);
            }
            if (platform.equals("whhhsy")) {
                String dataUrl = MetadataScenes.abs(source, "data.js");
                scenes.accept(dataUrl, http.text(dataUrl, source));
            }
            return;
        }
        // Album platforms: p is required and posted as {"parameter": p, "origin": 1}. wuhankb uses
        // its own fixed API host; the other two call the album API on the share link's own scheme
        // and authority.
        String p = query(source, "p");
        if (p == null) throw new IOException("分享链接缺少 p 参数");
        String endpoint = platform.equals("wuhankb") ?
                "https://vr-api.wuhankb.com/api/main/album/info" :
                uri.getScheme() + "://" + uri.getAuthority() +
                        "/BASEURL/hozo-album/api/album/info";
        JSONObject body = BrowserCapture.object("parameter", p, "origin", 1);
        String json = http.post(endpoint, source, JSON.toJSONString(body),
                "application/json");
        scenes.accept(endpoint, json);
        // Xiaohongwu: also load the picture category info of the album.
        if (platform.equals("xiaohongwu")) {
            JSONObject response = JSON.parseObject(json);
            JSONObject parameters = response.getJSONObject("params");
            if (parameters != null) {
                JSONObject albumInfo = parameters.getJSONObject("albumInfo");
                if (albumInfo != null) {
                    // Category ids are gathered in list order; the second request is sent only
                    // when there is at least one id and collectionSettings exists, and its colId
                    // travels with the ids. A missing params or albumInfo skips it without error.
                    JSONArray categories = albumInfo.getJSONArray("categoryList");
                    JSONArray ids = new JSONArray();
                    if (categories != null)
                        for (Object value : categories)
                            ids.add(((JSONObject) value).get("id"));
                    JSONObject collection = albumInfo.getJSONObject("collectionSettings");
                    if (collection != null && !ids.isEmpty()) {
                        String secondUrl = uri.getScheme() + "://" + uri.getAuthority() +
                                "/BASEURL/hozo-album/api/album/pic/category/info";
                        JSONObject secondBody = BrowserCapture.object("ids", ids,
                                "colId", collection.get("colId"));
                        scenes.accept(secondUrl, http.post(secondUrl, source,
                                JSON.toJSONString(secondBody), "application/json"));
                    }
                }
            }
        }
    }

    /**
     * Reads the scene image IDs from the pano descriptor and their names from
     * the thumbnail list, keeping the descriptor's order.
     */
    private boolean tgpMuseum(String source, MetadataScenes scenes) throws Exception {
        String base = "https://www.tgpmuseum.cn/sxbbg/pano/";
        JSONObject config = JSON.parseObject(http.text(base + "config.json", source));
        // projectName, when present, becomes the plan title; the later thumbnail and descriptor
        // fetches do not depend on it.
        if (config != null && config.getString("projectName") != null)
            scenes.plan.title = config.getString("projectName");
        Map<String, String> names = new LinkedHashMap<>();
        JSONArray thumbnails = JSON.parseArray(http.text(
                base + "json/GetAllThumbnailsForBuilding.json", source));
        // Builds a PanoID to Name lookup; a repeated PanoID keeps its first position but takes the
        // later name.
        if (thumbnails != null) for (Object value : thumbnails) {
            JSONObject item = (JSONObject) value;
            names.put(item.getString("PanoID"), item.getString("Name"));
        }
        JSONObject descriptors = JSON.parseObject(http.text(
                base + "json/GetPanoByID.json", source));
        if (descriptors == null) return false;
        LinkedHashSet<String> imageIds = new LinkedHashSet<>();
        // The descriptor file is an object of floors, each an object of descriptors; non-object
        // values at either depth are skipped, and the set keeps each ImageID once, in first-seen
        // order.
        for (Object floor : descriptors.values()) {
            if (!(floor instanceof JSONObject)) continue;
            for (Object descriptor : ((JSONObject) floor).values()) {
                if (!(descriptor instanceof JSONObject)) continue;
                String imageId = ((JSONObject) descriptor).getString("ImageID");
                if (imageId != null) imageIds.add(imageId);
            }
        }
        for (String imageId : imageIds) {
            String title = names.get(imageId);
            // A missing or blank name falls back to the image id, so every descriptor image still
            // yields a titled grid.
            if (title == null || title.trim().isEmpty()) title = imageId;
            String pattern = "https://www.tgpmuseum.cn/sxbbg/panoImages/" +
                    imageId + "/3/sw_%v_%02h.jpg";
            scenes.grid(title, pattern, 3, 4096, 2048, 512);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Reads the params query value; query matches "params=" exactly, so it is never confused with
     * a p parameter. Any missing step of result, vrdata, HouseData or ShootSpots returns false,
     * letting direct try the p-based request later.
     */
    private boolean fiftyEight(String source, MetadataScenes scenes) throws Exception {
        String p = query(source, "params");
        if (p == null) return false;
        String endpoint = "https://apphouse.58.com/api/detail/vrpano?params=" +
                encode(p) + "&type=3";
        JSONObject response = JSON.parseObject(http.text(endpoint, source));
        JSONObject result = response == null ? null : response.getJSONObject("result");
        JSONObject vrData = result == null ? null : result.getJSONObject("vrdata");
        JSONObject houseData = vrData == null ? null : vrData.getJSONObject("HouseData");
        JSONArray spots = houseData == null ? null : houseData.getJSONArray("ShootSpots");
        if (spots == null) return false;
        String[] faces = new String[]{"r", "l", "u", "d", "f", "b"};
        for (Object value : spots) {
            JSONObject spot = (JSONObject) value;
            JSONArray images = spot.getJSONArray("PanoImagesUrl");
            // The first six PanoImagesUrl entries map in order to r, l, u, d, f, b; spots with
            // fewer than six are skipped and extra entries ignored.
            if (images == null || images.size() < 6) continue;
            LinkResolver.Scene scene = scenes.scene(spot.getString("Name"));
            for (int index = 0; index < 6; index++)
                scene.faces.put(faces[index], images.getString(index));
            scenes.add(scene);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Builds one tiled cube level per {@code img.sj_img} preview, taken from
     * the static page or, if it has none, from the browser-rendered DOM.
     */
    private boolean kuleiman(String source, MetadataScenes scenes) throws Exception {
        List<Element> images = new ArrayList<>();
        Document page = Jsoup.parse(http.text(source, source), source);
        images.addAll(page.select("img.sj_img"));
        // Fall back to the rendered DOM when the static page has no previews.
        if (images.isEmpty()) {
            for (BrowserCapture.Document document : new BrowserCapture().capture(source))
                if (document.body != null)
                    images.addAll(Jsoup.parse(document.body, source).select("img.sj_img"));
        }
        for (Element image : images) {
            String loader = image.attr("src");
            // Protocol-relative src values get https so the derived pattern is absolute.
            if (loader.startsWith("//")) loader = "https:" + loader;
            Matcher scene = Pattern.compile("/scene/([^/?#]+)/").matcher(loader);
            if (!scene.find()) continue;
            String loaderId = scene.group(1);
            String signature = loader.contains("?") ? loader.substring(loader.indexOf('?')) : "";
            String prefix = loader.substring(0, loader.indexOf("/scene/"));
            // The alt text names the scene; an empty alt falls back to the scene id from the URL.
            LinkResolver.Scene record = scenes.scene(image.attr("alt").isEmpty() ? loaderId : image.attr("alt"));
            LinkResolver.CubeLevel cube = new LinkResolver.CubeLevel();
            cube.level = 1;
            cube.startIndex = 1;
            cube.tileSize = 512;
            cube.size = 0;
            cube.pattern = prefix + "/scene/" + loaderId +
                    "/view/pano_%s/klm_%vklm%h.jpg" + signature;
            record.cubeLevels.add(cube);
            scenes.add(record);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Locates the xml: setting by plain text search: the substring starts after the four
     * characters of "xml:" and ends after the nine of "scene.xml", then the opening quote is
     * stripped. For "xml: '/a/scene.xml'" this yields "/a/scene.xml", which, not starting with
     * http, is put behind a fixed host. Scene folders sit under "scene/" next to that XML. Each
     * scenes element with a non-empty name (leading slashes removed) gets six face URLs at
     * name/name.tiles/pano_<face>.jpg, titled by scene_name or else the name.
     */
    private boolean mjjz(String source, MetadataScenes scenes) throws Exception {
        String html = http.text(source, source);
        int configIndex = html.indexOf("xml:");
        if (configIndex < 0) return false;
        int xmlIndex = html.indexOf("scene.xml", configIndex);
        if (xmlIndex < 0) return false;
        String xmlPath = html.substring(configIndex + 4, xmlIndex + 9).trim()
                .replaceAll("^['\"]\\s*", "");
        String xmlUrl = xmlPath.startsWith("http") ? xmlPath
                : "https://zfb.csmjzs.com" + xmlPath;
        String sceneRoot = xmlUrl.substring(0, xmlUrl.lastIndexOf("scene.xml")) + "scene/";
        String xml = http.text(xmlUrl, source);
        // The scene configuration is XML, so it is read with the XML parser.
        org.jsoup.nodes.Document document = Jsoup.parse(xml, "", org.jsoup.parser.Parser.xmlParser());
        for (Element scene : document.select("scenes")) {
            String name = scene.attr("name").replaceAll("^/+", "");
            if (name.isEmpty()) continue;
            String title = scene.attr("scene_name");
            LinkResolver.Scene record = scenes.scene(title.isEmpty() ? name : title);
            for (String face : LinkResolver.FACES)
                record.faces.put(face, sceneRoot + name + "/" + name + ".tiles/pano_" + face + ".jpg");
            scenes.add(record);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    private boolean lzMuseum(String source, MetadataScenes scenes) throws Exception {
        // Undo escaped quotes and slashes so the embedded XML can be matched.
        String html = http.text(source, source).replace("\\\"", "\"")
                .replace("\\/", "/");
        // Matches scene tags whose name, pano_id and scene_id attributes appear in exactly that
        // order; DOTALL with a lazy body lets one match span lines but stop at its own closing
        // tag.
        Matcher sceneMatcher = Pattern.compile(
                "<scene\\s+name=\"([^\"]*)\"\\s+pano_id=\"(\\d+)\"\\s+scene_id=\"(\\d+)\">(.*?)</scene>",
                Pattern.DOTALL).matcher(html);
        Map<String, String> names = new LinkedHashMap<>();
        // The name must follow panoId within 400 characters that contain no brace, which keeps the
        // pair inside one JSON object.
        Matcher nameMatcher = Pattern.compile("\"panoId\":(\\d+)[^{}]{0,400}?\"name\":\"([^\"]*)\"")
                .matcher(html);
        while (nameMatcher.find()) names.put(nameMatcher.group(1), nameMatcher.group(2));
        boolean found = false;
        while (sceneMatcher.find()) {
            String panoId = sceneMatcher.group(2);
            String body = sceneMatcher.group(4);
            String forced = names.get(panoId);
            // Names are keyed by pano_id; without a match the pano id itself is the title.
            LinkResolver.Scene record = scenes.scene(forced == null ? panoId : forced);
            // Each level with a tiledimagewidth attribute must be followed, after whitespace,
            // directly by its cube url.
            Matcher level = Pattern.compile("<level[^>]*tiledimagewidth=\"(\\d+)\"[^>]*>\\s*" +
                    "<cube\\s+url=\"([^\"]+)\"", Pattern.DOTALL).matcher(body);
            while (level.find()) {
                String pattern = level.group(2).replace("%$cdnDomain91%",
                        "https://www.lzmuseum.cn/vr/assets");
                Matcher levelNumber = Pattern.compile("/l(\\d+)/").matcher(pattern);
                LinkResolver.CubeLevel cube = new LinkResolver.CubeLevel();
                // The level number comes from the first /lN/ in the pattern, so ".../l2/..." gives
                // 2; without one it is 1.
                cube.level = levelNumber.find() ? MetadataScenes.number(levelNumber.group(1), 1) : 1;
                cube.size = MetadataScenes.number(level.group(1), 0);
                cube.tileSize = 512;
                cube.startIndex = 1;
                cube.pattern = pattern;
                record.cubeLevels.add(cube);
            }
            // Only scenes with at least one level are added, and the result is whether this method
            // added any, not whether the plan is non-empty.
            if (!record.cubeLevels.isEmpty()) {
                scenes.add(record);
                found = true;
            }
        }
        return found;
    }

    private boolean kujiale(String source, MetadataScenes scenes) throws Exception {
        // The design id is the path segment between /design/ and /show; other link shapes return
        // false at once.
        Matcher design = Pattern.compile("/design/([^/?#]+)/show").matcher(source);
        if (!design.find()) return false;
        String endpoint = "https://www.kujiale.cn/api/page/cloud/design/" +
                encode(design.group(1)) + "/show/v2?with_config=true";
        JSONObject root = JSON.parseObject(http.text(endpoint, source));
        if (root == null) return false;
        JSONObject panoJson = root.getJSONObject("panoJson");
        // Missing panoJson or its scene array returns false; the key is read as spelled in the
        // response.
        JSONArray sceneArray = panoJson == null ? null : panoJson.getJSONArray("panoSnenes");
        if (sceneArray == null) return false;
        String title = root.getString("designName");
        if (title != null && !title.trim().isEmpty()) scenes.plan.title = title.trim();
        for (int index = 0; index < sceneArray.size(); index++) {
            JSONObject item = sceneArray.getJSONObject(index);
            JSONObject image = item.getJSONObject("image");
            JSONObject cube = image == null ? null : image.getJSONObject("cube");
            String pattern = cube == null ? null : cube.getString("url");
            if (pattern == null) continue;
            // Names follow array position, so skipped items leave gaps: if only items 1 and 3 have
            // a cube url, the scenes are "场景1" and "场景3".
            LinkResolver.Scene scene = scenes.scene("场景" + (index + 1));
            for (String face : LinkResolver.FACES)
                scene.faces.put(face, pattern.replace("%s", face));
            scenes.add(scene);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    private boolean autoHome(String source, MetadataScenes scenes) throws Exception {
        // The numeric id after /car/pano/ names the XML to fetch.
        Matcher id = Pattern.compile("/car/pano/(\\d+)").matcher(source);
        if (!id.find()) return false;
        String xmlUrl = "https://pano.autohome.com.cn/car/pano/" + id.group(1) + ".xml";
        Document document = Jsoup.parse(http.text(xmlUrl, source), "",
                org.jsoup.parser.Parser.xmlParser());
        // The krpano element's tileserver replaces %$tileserver% in every cube url; without that
        // element first() returns null, the call throws and resolve keeps the message.
        String tileServer = document.select("krpano").first().attr("tileserver");
        if (tileServer.startsWith("//")) tileServer = "https:" + tileServer;
        for (Element sceneElement : document.select("scene")) {
            String sceneTitle = sceneElement.attr("title");
            if (sceneTitle.isEmpty()) sceneTitle = sceneElement.attr("name");
            LinkResolver.Scene scene = scenes.scene(sceneTitle);
            for (Element levelElement : sceneElement.select("level")) {
                Element cube = levelElement.select("cube").first();
                if (cube == null) continue;
                String pattern = cube.attr("url").replace("%$tileserver%", tileServer);
                Matcher levelNumber = Pattern.compile("/l(\\d+)/").matcher(pattern);
                LinkResolver.CubeLevel level = new LinkResolver.CubeLevel();
                // Level number from the first /lN/ in the pattern, else 1; size from
                // tiledimagewidth through MetadataScenes.number with 0 as fallback; tiles start at
                // index 1.
                level.level = levelNumber.find() ? MetadataScenes.number(levelNumber.group(1), 1) : 1;
                level.size = MetadataScenes.number(levelElement.attr("tiledimagewidth"), 0);
                level.tileSize = 512;
                level.startIndex = 1;
                level.pattern = pattern;
                scene.cubeLevels.add(level);
            }
            if (!scene.cubeLevels.isEmpty()) scenes.add(scene);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * The page embeds its KRPano XML as an escaped JavaScript string under
     * {@code "xml":}; scene names come from the script's id/name entries.
     */
    private boolean wasee(String source, MetadataScenes scenes) throws Exception {
        String html = http.text(source, source);
        String xml = jsonString(html, "\"xml\":");
        if (xml == null || !xml.contains("<scene")) return false;
        Map<String, String> names = new LinkedHashMap<>();
        // Requires id, gid and name adjacent and in that order; the name group accepts backslash
        // escapes, which unescapeJs then resolves.
        Matcher scriptScene = Pattern.compile(
                "\"id\":(\\d+),\"gid\":\\d+,\"name\":\"((?:\\\\.|[^\"\\\\])*)\"").matcher(html);
        while (scriptScene.find())
            names.put(scriptScene.group(1), unescapeJs(scriptScene.group(2)));
        org.jsoup.nodes.Document document = Jsoup.parse(xml, "",
                org.jsoup.parser.Parser.xmlParser());
        for (Element sceneElement : document.select("scene")) {
            String id = sceneElement.attr("scene_id");
            // A scene without scene_id is looked up by media_id instead.
            if (id.isEmpty()) id = sceneElement.attr("media_id");
            String title = names.get(id);
            // jsoup's attr returns an empty string for a missing attribute, so only the map lookup
            // can give null; the chain ends at "scene" plus the id.
            if (title == null || title.trim().isEmpty()) title = sceneElement.attr("title");
            if (title == null || title.trim().isEmpty()) title = "scene" + id;
            LinkResolver.Scene scene = scenes.scene(title);
            for (Element levelElement : sceneElement.select("level")) {
                Element cube = levelElement.select("cube").first();
                if (cube == null) continue;
                // Resolve think720 placeholders to absolute URLs.
                String pattern = normalizeThink720(cube.attr("url"));
                Matcher levelNumber = Pattern.compile("/l(\\d+)/").matcher(pattern);
                LinkResolver.CubeLevel level = new LinkResolver.CubeLevel();
                level.level = levelNumber.find() ? MetadataScenes.number(levelNumber.group(1), 1) : 1;
                level.size = MetadataScenes.number(levelElement.attr("tiledimagewidth"), 0);
                level.tileSize = 512;
                level.startIndex = 1;
                level.pattern = pattern;
                scene.cubeLevels.add(level);
            }
            if (!scene.cubeLevels.isEmpty()) scenes.add(scene);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Returns the first string literal after key, unescaped: it skips to the next quote, copies
     * characters until an unescaped quote, keeps each escape as backslash plus character, and
     * passes the result to unescapeJs. For "xml":"<scene a=\"1\">" the raw text is <scene a=\"1\">
     * and the result <scene a="1">. A missing key, missing opening quote or unterminated literal
     * returns null.
     */
    private String jsonString(String text, String key) {
        int key_index = text.indexOf(key);
        if (key_index < 0) return null;
        int start = text.indexOf('"', key_index + key.length());
        if (start < 0) return null;
        StringBuilder value = new StringBuilder();
        boolean escaped = false;
        for (int index = start + 1; index < text.length(); index++) {
            char character = text.charAt(index);
            if (escaped) { value.append('\\').append(character); escaped = false; }
            else if (character == '\\') escaped = true;
            else if (character == '"') return unescapeJs(value.toString());
            else value.append(character);
        }
        return null;
    }

    /**
     * Collects the work tiles referenced by the page; without any, falls back
     * to the {@code scene_xml} strings embedded in the rendered DOM.
     */
    private boolean jt720(String source, MetadataScenes scenes) throws Exception {
        String html = http.text(source, source);
        // Group 1 is the numeric folder, group 2 the lowercase work id; the linked map keeps
        // first-seen order, and a repeated work keeps its position but takes the last folder seen.
        Matcher assets = Pattern.compile("https://ivr02\\.jt720\\.cn/(\\d+)/works/([a-z0-9]+)\\.tiles/")
                .matcher(html);
        LinkedHashMap<String, String> works = new LinkedHashMap<>();
        while (assets.find()) works.put(assets.group(2), assets.group(1));
        if (works.isEmpty()) {
            // Parse the scene_xml strings found in the rendered DOM.
            for (BrowserCapture.Document document : new BrowserCapture().capture(source)) {
                if (document.body == null) continue;
                int index = 0;
                // Each match starts a scan just after scene_xml:" and reads to the next unescaped
                // quote.
                while ((index = document.body.indexOf("scene_xml:\"", index)) >= 0) {
                    int start = index + "scene_xml:\"".length();
                    int end = start;
                    StringBuilder scenePayload = new StringBuilder();
                    while (end < document.body.length()) {
                        char character = document.body.charAt(end++);
                        // Escaped pairs are copied whole so an escaped quote does not end the
                        // payload; an unterminated literal runs to the end, and setting index to
                        // end then stops the outer search.
                        if (character == '\\' && end < document.body.length()) {
                            scenePayload.append(character).append(document.body.charAt(end++));
                        } else if (character == '"') break;
                        else scenePayload.append(character);
                    }
                    if (parseSceneXml(unescapeJs(scenePayload.toString()), scenes))
                        works.put("embedded", "");
                    index = end;
                }
            }
        }
        if (works.isEmpty()) return false;
        String selected = query(source, "s");
        // An s value such as "scene_abc" becomes "abc"; a matching work is moved to the front so
        // its scene is added first.
        if (selected != null && selected.startsWith("scene_")) selected = selected.substring(6);
        if (selected != null && works.containsKey(selected)) {
            LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
            ordered.put(selected, works.remove(selected));
            ordered.putAll(works);
            works = ordered;
        }
        for (Map.Entry<String, String> entry : works.entrySet()) {
            // The embedded path has already parsed concrete remote levels above.
            if (entry.getKey().equals("embedded")) continue;
            LinkResolver.Scene scene = scenes.scene(entry.getKey());
            // Register cube levels 1 to 3 for each work.
            for (int level = 1; level <= 3; level++) {
                LinkResolver.CubeLevel record = new LinkResolver.CubeLevel();
                record.level = level;
                record.size = 0;
                record.tileSize = 512;
                record.startIndex = 1;
                // Size 0 and levels 1 to 3 are fixed; the pattern carries %l for the level
                // alongside the %s, %v and %h tokens.
                record.pattern = "https://ivr02.jt720.cn/" + entry.getValue() +
                        "/works/" + entry.getKey() + ".tiles/%s/l%l/%v/l%l_%s_%v_%h.jpg";
                scene.cubeLevels.add(record);
            }
            scenes.add(scene);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Converts each scene element of a krpano XML into cube levels the same way as autoHome, but
     * with no tileserver substitution. Title falls back from title to name and may be empty.
     * Returns true when at least one scene got a level and was added.
     */
    private boolean parseSceneXml(String xml, MetadataScenes scenes) {
        org.jsoup.nodes.Document document = Jsoup.parse(xml, "",
                org.jsoup.parser.Parser.xmlParser());
        boolean found = false;
        for (Element sceneElement : document.select("scene")) {
            String title = sceneElement.attr("title");
            if (title.isEmpty()) title = sceneElement.attr("name");
            LinkResolver.Scene scene = scenes.scene(title);
            for (Element levelElement : sceneElement.select("level")) {
                Element cube = levelElement.select("cube").first();
                if (cube == null) continue;
                String pattern = cube.attr("url");
                Matcher levelNumber = Pattern.compile("/l(\\d+)/").matcher(pattern);
                LinkResolver.CubeLevel level = new LinkResolver.CubeLevel();
                level.level = levelNumber.find() ? MetadataScenes.number(levelNumber.group(1), 1) : 1;
                level.size = MetadataScenes.number(levelElement.attr("tiledimagewidth"), 0);
                level.tileSize = 512;
                level.startIndex = 1;
                level.pattern = pattern;
                scene.cubeLevels.add(level);
            }
            if (!scene.cubeLevels.isEmpty()) { scenes.add(scene); found = true; }
        }
        return found;
    }

    private String unescapeJs(String value) {
        Matcher unicode = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(value);
        StringBuffer result = new StringBuffer();
        while (unicode.find())
            unicode.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(
                    (char) Integer.parseInt(unicode.group(1), 16))));
        unicode.appendTail(result);
        return result.toString().replace("\\\"", "\"").replace("\\/", "/")
                .replace("\\n", "\n");
    }

    /**
     * Fetches /api/Tour/newinfo, whose `User.pk_user_main` selects
     * {@code data.ijoyer.com/{user}/doc/{tour}.json}. That JSON enumerates the
     * KRPano views under {@code works/{asset}/%s/l%l/...}.
     */
    private boolean ijoyer(String source, MetadataScenes scenes) throws Exception {
        Matcher tour = Pattern.compile("/tour/([^/?#]+)").matcher(source);
        if (!tour.find()) return false;
        String tourId = tour.group(1);
        String infoUrl = "https://www.ijoyer.com/api/Tour/newinfo?uuid=" + tourId;
        JSONObject info = JSON.parseObject(http.text(infoUrl, source));
        JSONObject result = info == null ? null : info.getJSONObject("result");
        JSONObject user = result == null ? null : result.getJSONObject("User");
        // Without the owner's user id no data URL can be built, so the method returns false.
        String user_id = user == null ? null : user.getString("pk_user_main");
        if (user_id == null) return false;
        String docUrl = "https://data.ijoyer.com/" + user_id + "/doc/" +
                tourId + ".json";
        JSONObject document = JSON.parseObject(http.text(docUrl, source));
        if (document == null) return false;
        // The document's title, when present, becomes the plan title even if no scene follows.
        if (document.getString("title") != null) scenes.plan.title = document.getString("title");
        JSONArray groups = document.getJSONArray("groups");
        if (groups == null) return false;
        for (Object value : groups) {
            JSONArray sceneArray = ((JSONObject) value).getJSONArray("scenes");
            if (sceneArray == null) continue;
            for (Object sceneValue : sceneArray) {
                JSONObject item = (JSONObject) sceneValue;
                String assetId = item.getString("view_uuid");
                JSONArray levels = item.getJSONArray("levels");
                if (assetId == null || levels == null) continue;
                LinkResolver.Scene scene = scenes.scene(item.getString("title"));
                // The levels array lists the highest level first.
                for (int index = 0; index < levels.size(); index++) {
                    // Entries that parse to a non-positive size are skipped, but level numbers
                    // still count every entry.
                    int size = MetadataScenes.number(levels.getString(index), 0);
                    if (size <= 0) continue;
                    LinkResolver.CubeLevel level = new LinkResolver.CubeLevel();
                    // Levels are numbered from the end: for ["2048","1024","512"] the sizes map to
                    // levels 3, 2 and 1.
                    level.level = levels.size() - index;
                    level.size = size;
                    level.tileSize = 512;
                    level.startIndex = 1;
                    level.pattern = "https://data.ijoyer.com/" + user_id + "/works/" +
                            assetId + "/%s/l%l/%v/l%l_%s_%v_%h.jpg";
                    scene.cubeLevels.add(level);
                }
                if (!scene.cubeLevels.isEmpty()) scenes.add(scene);
            }
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Reads each captured document's elements with a params1 attribute; each holds JSON whose
     * tilePath, forced to end in a slash and resolved against the share link, plus "pano_%s.jpg"
     * gives a cube titled by picTitle. A slot with bad JSON or other runtime failure is skipped
     * alone. Each document's non-blank title overwrites plan.title, and the loop stops at the
     * first document after which scenes exist.
     */
    private boolean xiaohongwuDom(String source, MetadataScenes scenes) throws Exception {
        for (BrowserCapture.Document document : new BrowserCapture().capture(source)) {
            if (document.body == null) continue;
            Document page = Jsoup.parse(document.body, source);
            String title = page.title();
            if (title != null && !title.trim().isEmpty())
                scenes.plan.title = title.trim();
            for (Element slot : page.select("[params1]")) {
                try {
                    JSONObject payload = JSON.parseObject(slot.attr("params1"));
                    String tilePath = payload.getString("tilePath");
                    if (tilePath == null || tilePath.isEmpty()) continue;
                    if (!tilePath.endsWith("/")) tilePath += '/';
                    scenes.cube(payload.getString("picTitle"),
                            MetadataScenes.abs(source, tilePath) + "pano_%s.jpg");
                } catch (RuntimeException ignored) {
                }
            }
            if (!scenes.plan.scenes.isEmpty()) break;
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Derives the tour uuid from the path, asks tour.php for initPano, collects scene ids from
     * every scene group and from the view settings, then fetches one krpano XML per scene from a
     * list of candidate URLs. A scene with no usable XML is recorded in sourceErrors instead of
     * failing the tour.
     */
    private boolean tourStyle(String source, MetadataScenes scenes) throws Exception {
        URI uri = URI.create(source);
        String path = uri.getPath();
        String uuid = null;
        // The uuid is everything after the last /t/, else /tour/, else /pano/: "/tour/abc" gives
        // "abc", while "/tour/abc/x" contains a slash and is rejected.
        if (path.contains("/t/")) uuid = path.substring(path.lastIndexOf("/t/") + 3);
        else if (path.contains("/tour/")) uuid = path.substring(path.lastIndexOf("/tour/") + 6);
        else if (path.contains("/pano/")) uuid = path.substring(path.lastIndexOf("/pano/") + 6);
        if (uuid == null || uuid.isEmpty() || uuid.contains("/")) return false;
        String host = uri.getScheme() + "://" + uri.getAuthority();
        JSONObject initPano = null;
        // Try a form-encoded initPano request first, then retry it as JSON.
        try {
            String response = http.post(host + "/tour.php", source,
                    "view_uuid=" + encode(uuid) + "&act=initPano",
                    "application/x-www-form-urlencoded");
            initPano = JSON.parseObject(response.trim());
        } catch (Exception ignored) {
        }
        // The JSON retry runs when the form reply did not parse or lacks pro; its body is built by
        // concatenation around the raw uuid.
        if (initPano == null || initPano.getJSONObject("pro") == null) {
            try {
                String json = "{\"view_uuid\":\"" + uuid + "\",\"act\":\"initPano\"}";
                String response = http.post(host + "/tour.php", source, json, "application/json");
                initPano = JSON.parseObject(response.trim());
            } catch (Exception ignored) {
            }
        }
        if (initPano == null) return false;
        JSONObject pro = initPano.getJSONObject("pro");
        if (pro == null) return false;
        String title = pro.getString("name");
        if (title != null && !title.trim().isEmpty()) scenes.plan.title = title.trim();

        // sceneHosts keeps the image host per scene for the first candidate URL; sceneIds keeps
        // each id once in first-seen order across groups and view settings.
        Map<String, String> sceneHosts = new LinkedHashMap<>();
        LinkedHashSet<String> sceneIds = new LinkedHashSet<>();
        JSONObject sceneGroups = pro.getJSONObject("scene_group");
        JSONArray groups = sceneGroups == null ? null : sceneGroups.getJSONArray("sceneGroups");
        if (groups != null) {
            for (Object value : groups) {
                JSONObject group = (JSONObject) value;
                String groupId = group.getString("id");
                if (groupId == null) continue;
                String groupUrl = host + "/tour.php?act=getGroupScene&view_uuid=" +
                        encode(uuid) + "&scene_group_id=" + encode(groupId);
                // One failing group request or malformed reply skips only that group.
                try {
                    JSONObject result = JSON.parseObject(http.text(groupUrl, source));
                    JSONArray scenes_list = result.getJSONArray("scene_list");
                    if (scenes_list == null) continue;
                    for (Object sceneValue : scenes_list) {
                        JSONObject scene = (JSONObject) sceneValue;
                        String sceneId = scene.getString("id");
                        if (sceneId == null) continue;
                        sceneIds.add(sceneId);
                        JSONObject images = scene.getJSONObject("imgsmain");
                        String location = images == null ? null : images.getString("location");
                        if (location != null) {
                            // A malformed location leaves the scene without a host entry, so its
                            // candidate list starts at the tour host.
                            try { sceneHosts.put(sceneId, new URL(location).getHost()); }
                            catch (Exception ignored) { }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        JSONObject angleOfView = pro.getJSONObject("angle_of_view");
        JSONArray viewSettings = angleOfView == null ? null :
                angleOfView.getJSONArray("viewSettings");
        // View settings can name scenes absent from the groups; the set drops repeats.
        if (viewSettings != null) for (Object value : viewSettings) {
            String sceneId = ((JSONObject) value).getString("scene_id");
            if (sceneId != null) sceneIds.add(sceneId);
        }
        if (sceneIds.isEmpty()) return false;

        for (String sceneId : sceneIds) {
            String found = null, source_url = null;
            List<String> candidates = new ArrayList<>();
            String cdn = sceneHosts.get(sceneId);
            // Candidates are tried in order: image-host cache, per-scene XML, scene_ XML,
            // tour.xml.php and tour.xml; the first reply containing a krpano or scene tag wins and
            // is accepted under its own URL.
            if (cdn != null) candidates.add("https://" + cdn + "/temp/cache/krpano/" +
                    uuid + "/" + sceneId + ".xml");
            candidates.add(host + "/tour/" + uuid + "/" + sceneId + ".xml");
            candidates.add(host + "/tour/" + uuid + "/scene_" + sceneId + ".xml");
            candidates.add(host + "/tour.xml.php?view=" + encode(uuid));
            candidates.add(host + "/tour/" + uuid + "/tour.xml");
            for (String candidate : candidates) {
                try {
                    String xml = http.text(candidate, source);
                    if (xml.contains("<krpano") || xml.contains("<scene")) {
                        found = xml;
                        source_url = candidate;
                        break;
                    }
                } catch (Exception ignored) {
                    // Try the next candidate.
                }
            }
            if (found == null) scenes.sourceErrors.add("场景 " + sceneId + " 未找到可解析的 XML");
            else scenes.accept(source_url, found);
        }
        return !scenes.plan.scenes.isEmpty();
    }

    /**
     * Finds the first name=value preceded by ?, & or #, takes the value up to the next & or #, and
     * URL-decodes it as UTF-8. For "...?params=x&p=a%20b" with name "p" it returns "a b", since
     * "params=" does not match. Returns null when absent and an empty string for "p=".
     */
    static String query(String source, String name) throws Exception {
        Matcher matcher = Pattern.compile("(?:[?&#])" + Pattern.quote(name) + "=([^&#]*)")
                .matcher(source);
        return matcher.find() ? java.net.URLDecoder.decode(matcher.group(1), "UTF-8") : null;
    }

    /**
     * Form encoding as UTF-8, so a space becomes "+".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
