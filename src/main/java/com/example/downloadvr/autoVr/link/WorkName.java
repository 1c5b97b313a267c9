/*
 * Finds a readable title for a VR work in one of two ways. fromHtml scans page HTML for title
 * assignments. fromApi calls a platform-specific JSON endpoint chosen by the platform key. Each
 * API helper takes an ID from the work URL using pathId, query or an inline regex, and sends one
 * or two requests through BoundedHttp with the work URL as the second argument. It parses the body
 * with fastjson2 and reads a name field either directly or through the depth-limited find. Every
 * candidate title passes through PageTitle.clean and placeholder, which decide what is rejected.
 * fromApi turns any exception into null so callers can fall back to another source.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.parser.Parser;

final class WorkName {
    /**
     * Each title pattern captures 2 to 100 characters containing no quotes. A shorter or longer
     * value does not match at all.
     */
    private static final Pattern UNDERSCORE_TITLE = Pattern.compile("_title\\s*=\\s*['\"]([^'\"]{2,100})['\"]");
    /**
     * Also matches the chained form where "Z3D.app_title =" sits between the name and the quoted
     * value.
     */
    private static final Pattern APP_TITLE = Pattern.compile("app_title\\s*=\\s*(?:Z3D\\.app_title\\s*=\\s*)?['\"]([^'\"]{2,100})['\"]");
    private static final Pattern NP_TITLE = Pattern.compile("np_title\\s*=\\s*['\"]([^'\"]{2,100})['\"]");
    private static final Pattern PROJECT_NAME = Pattern.compile("\"projectName\"\\s*:\\s*\"([^\"]{2,100})\"");
    private static final Pattern KRPANO_TITLE = Pattern.compile("<krpano[^>]*\\stitle=\"([^\"]{2,100})\"");

    private WorkName() {
    }

    static String fromHtml(String html) {
        if (html == null) {
            return null;
        }
        // Patterns are tried in this fixed order, and only the first match of each one is checked.
        // If that match is a placeholder, the next pattern is tried, not a later match of the same
        // pattern.
        for (Pattern pattern : new Pattern[]{UNDERSCORE_TITLE, APP_TITLE, NP_TITLE, PROJECT_NAME, KRPANO_TITLE}) {
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                // Entities such as "&amp;" are decoded before cleaning. The false argument decodes
                // them as text, not as an attribute value.
                String title = PageTitle.clean(Parser.unescapeEntities(matcher.group(1), false));
                if (title != null && !PageTitle.placeholder(title)) {
                    return title;
                }
            }
        }
        return null;
    }

    /**
     * A null platform makes the switch throw NullPointerException, which the catch turns into
     * null, the same as network or JSON errors. An unknown key returns null without sending any
     * request.
     */
    static String fromApi(BoundedHttp http, String platform, String url) {
        try {
            switch (platform) {
                case "resource-panorama-m2m88-com":
                case "resource-panorama-wlwno1-com":
                    return workDetail(http, url);
                case "xgj":
                    return xgj(http, url);
                case "rifeng":
                    return rifeng(http, url);
                case "4dkankan":
                    return fourD(http, url);
                case "wuhankb":
                    // Both platforms use the same request shape and differ only in the endpoint.
                    return albumInfo(http, url, "https://vr-api.wuhankb.com/api/main/album/info");
                case "akan":
                    return albumInfo(http, url, "https://vrapi.akan.com.cn/api/main/album/info");
                case "resource-kujiale-com":
                    return kujiale(http, url);
                case "resource-ajxqj-com":
                    return ajxqj(http, url);
                case "leyoujia":
                    return leyoujia(http, url);
                case "58":
                    return fiftyEight(http, url);
                case "xiaohongwu":
                    return xiaohongwu(http, url);
                case "resource-tgpmuseum-cn":
                    return tgpMuseum(http, url);
                case "resource-vr-jinfuyun-cn":
                case "resource-720zf-com":
                case "resource-720yuntu-com":
                case "resource-zhiouwang-com":
                case "resource-cs-zuodaoyun-com":
                case "resource-yaoxingjia-com":
                    return tourPhp(http, url);
                case "skypixel":
                    return skyPixel(http, url);
                case "ikongjian":
                    return ikongjian(http, url);
                default:
                    return null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String workDetail(BoundedHttp http, String url) throws IOException {
        // Example: ".../tour/abc123?x=1" gives the id "abc123". The request goes to the work's own
        // host, and the name is read only at data.base.name, with no searching.
        String id = pathId(url, "/tour/");
        if (id == null) {
            return null;
        }
        JSONObject json = parse(http.post("https://" + host(url) + "/api/work/workDetail", url,
                "{\"id\":\"" + escape(id) + "\"}", "application/json; charset=UTF-8"));
        JSONObject base = json == null ? null : child(json, "data", "base");
        return base == null ? null : clean(base.getString("name"));
    }

    private static String xgj(BoundedHttp http, String url) throws IOException {
        // Captures the text after "#/preview?" up to the first '&'. For example,
        // "#/preview?p=xyz&a=1" gives "p=xyz".
        Matcher matcher = Pattern.compile("#/preview\\?([^&]+)").matcher(url);
        if (!matcher.find()) {
            return null;
        }
        JSONObject json = parse(http.post("https://vr.xgj.vasen.com/BASEURL/hozo/sysu/getOneAlbumInfo", url,
                "{\"parameter\":\"" + escape(matcher.group(1)) + "\"}", "application/json; charset=UTF-8"));
        return find(json, "colTitle");
    }

    private static String rifeng(BoundedHttp http, String url) throws IOException {
        String parameter = query(url, "p");
        if (parameter == null) {
            return null;
        }
        JSONObject json = parse(http.post("https://vr-3d.rifeng.com.cn/BASEURL/hozo-album/api/album/info", url,
                "{\"parameter\":\"" + escape(parameter) + "\",\"origin\":1}", "application/json; charset=UTF-8"));
        return find(json, "colTitle");
    }

    private static String fourD(BoundedHttp http, String url) throws IOException {
        String number = query(url, "m");
        if (number == null) {
            return null;
        }
        // The scene number is URL-encoded into the query string and fetched with http.text instead
        // of a post.
        return find(parse(http.text("https://zfb.4dkankan.com/api/scene/getInfo?num=" + encode(number), url)), "sceneName");
    }

    private static String albumInfo(BoundedHttp http, String url, String endpoint) throws IOException {
        String parameter = query(url, "p");
        if (parameter == null) {
            return null;
        }
        JSONObject json = parse(http.post(endpoint, url,
                "{\"parameter\":\"" + escape(parameter) + "\"}", "application/json; charset=UTF-8"));
        return find(json, "albumTitle");
    }

    private static String leyoujia(BoundedHttp http, String url) throws IOException {
        String vrId = query(url, "m");
        if (vrId == null) {
            return null;
        }
        String houseType = query(url, "housetype");
        // A missing housetype is sent as an empty value. The callback parameter produces a JSONP
        // wrapper, which jsonp removes.
        String body = http.text("https://collect.leyoujia.com/vr/vr-house-info?vrId=" + encode(vrId)
                + "&housetype=" + encode(houseType == null ? "" : houseType) + "&callback=__jp0", url);
        JSONObject json = jsonp(body);
        JSONObject data = json == null ? null : json.getJSONObject("data");
        if (data == null) {
            return null;
        }
        String title = clean(data.getString("title"));
        // title is preferred, and xqName is used only when title is missing or rejected by clean.
        return title == null ? clean(data.getString("xqName")) : title;
    }

    private static String fiftyEight(BoundedHttp http, String url) throws IOException {
        String params = query(url, "params");
        if (params == null) {
            return null;
        }
        // params is inserted exactly as it appears in the URL, without encode, unlike the other
        // helpers.
        JSONObject root = parse(http.text("https://apphouse.58.com/api/detail/vrinfo?params="
                + params + "&type=3", url));
        JSONObject data = root == null ? null : root.getJSONObject("data");
        JSONObject info = data == null ? null : data.getJSONObject("titlebar");
        if (info == null) {
            return null;
        }
        String community = clean(info.getString("community_name"));
        String alias = clean(info.getString("alias"));
        if (community == null) {
            return alias;
        }
        // Both parts present are joined with no separator, so "Garden" and "A3" give "GardenA3".
        // When only one is present, that one is returned.
        return alias == null ? community : clean(community + alias);
    }

    private static String kujiale(BoundedHttp http, String url) throws IOException {
        Matcher matcher = Pattern.compile("/design/([^/?#]+)/show").matcher(url);
        if (!matcher.find()) {
            return null;
        }
        String id = matcher.group(1);
        JSONObject json = parse(http.text("https://www.kujiale.cn/api/page/cloud/design/"
                + encode(id) + "/show/v2?with_config=true", url));
        String owner = find(json, "ownerName");
        // The owner name wins over the design name whenever both are found.
        return owner == null ? find(json, "designName") : owner;
    }

    private static String ajxqj(BoundedHttp http, String url) throws IOException {
        Matcher matcher = Pattern.compile("panoview/(\\d+)").matcher(url);
        if (!matcher.find()) {
            return null;
        }
        JSONObject json = parse(http.post("https://editor.ajxqj.com/api/view/get_panoinfo", url,
                "pano_id=" + encode(matcher.group(1)), "application/x-www-form-urlencoded"));
        return find(json, "pano_name");
    }

    private static String tgpMuseum(BoundedHttp http, String url) throws IOException {
        // Replaces a trailing index.html, together with any query or fragment after it, with
        // config.json. For example, ".../p/index.html?x=1" becomes ".../p/config.json". If nothing
        // was replaced, no request is made.
        String configUrl = url.replaceAll("index\\.html(?:[?#].*)?$", "config.json");
        if (configUrl.equals(url)) {
            return null;
        }
        JSONObject json = parse(http.text(configUrl, url));
        return find(json, "projectName");
    }

    private static String tourPhp(BoundedHttp http, String url) throws IOException {
        // The /tour/ segment is tried first and /t/ second. The first occurrence of each marker is
        // used.
        String uuid = pathId(url, "/tour/");
        if (uuid == null) {
            uuid = pathId(url, "/t/");
        }
        if (uuid == null) {
            return null;
        }
        String endpoint = "https://" + host(url) + "/tour.php";
        JSONObject json = parse(http.post(endpoint, url,
                "{\"view_uuid\":\"" + escape(uuid) + "\",\"act\":\"initPano\"}", "application/json; charset=UTF-8"));
        // If the JSON post gives no usable pro.name, the same fields are sent again form-encoded,
        // so one lookup makes at most two requests.
        String name = proName(json);
        if (name != null) {
            return name;
        }
        // Retry the same request as a form post.
        json = parse(http.post(endpoint, url, "view_uuid=" + encode(uuid) + "&act=initPano",
                "application/x-www-form-urlencoded"));
        return proName(json);
    }

    private static String skyPixel(BoundedHttp http, String url) throws IOException {
        Matcher matcher = Pattern.compile("/photo360s/([^/?#]+)").matcher(url);
        if (!matcher.find()) {
            return null;
        }
        JSONObject json = parse(http.text("https://www.skypixel.com/api/v2/photo-360s/"
                + encode(matcher.group(1)) + "?lang=zh-Hans&platform=web&device=desktop", url));
        JSONObject data = json == null ? null : json.getJSONObject("data");
        JSONObject item = data == null ? null : data.getJSONObject("item");
        // Only data.item.title is read; other fields with a title key are ignored.
        return item == null ? null : clean(item.getString("title"));
    }

    private static String ikongjian(BoundedHttp http, String url) throws IOException {
        Matcher matcher = Pattern.compile("/vr/([^/?#]+)").matcher(url);
        if (!matcher.find()) {
            return null;
        }
        JSONObject json = parse(http.text("https://gateway.ikongjian.com/rsvr-api/api/v1/rs_vr/user?pkgNo="
                + encode(matcher.group(1)), url));
        JSONObject data = json == null ? null : json.getJSONObject("data");
        // The name comes from data.addr.
        return data == null ? null : clean(data.getString("addr"));
    }

    private static String xiaohongwu(BoundedHttp http, String url) throws IOException {
        String code = query(url, "code");
        if (code == null) {
            return null;
        }
        String endpoint = "https://web.xiaohongwu.com/BASEURL/hozo-market/api/fission/share/";
        // Posts an empty body to the brief endpoint first. The full info endpoint, read for
        // colTitle, is called only when fissionTitle is missing.
        JSONObject brief = parse(http.post(endpoint + "brief/info/" + encode(code), url,
                "", "application/json; charset=UTF-8"));
        String name = find(brief, "fissionTitle");
        if (name != null) {
            return name;
        }
        JSONObject info = parse(http.post(endpoint + "info/" + encode(code), url,
                "", "application/json; charset=UTF-8"));
        return find(info, "colTitle");
    }

    private static String proName(JSONObject json) {
        JSONObject pro = json == null ? null : json.getJSONObject("pro");
        return pro == null ? null : clean(pro.getString("name"));
    }

    /**
     * A missing, empty or unparseable body gives null instead of throwing, so helpers can chain
     * null checks.
     */
    private static JSONObject parse(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(body);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the text between the first '(' and the last ')'. For example, "__jp0({\"data\":{}})"
     * gives "{\"data\":{}}". A body without parentheses is parsed as it is.
     */
    private static JSONObject jsonp(String body) {
        if (body == null) {
            return null;
        }
        int begin = body.indexOf('(');
        int end = body.lastIndexOf(')');
        if (begin >= 0 && end > begin) {
            body = body.substring(begin + 1, end);
        }
        return parse(body);
    }

    /**
     * Walks the named keys in order and returns null at the first missing level. An empty path
     * returns root itself.
     */
    private static JSONObject child(JSONObject root, String... path) {
        JSONObject current = root;
        for (String name : path) {
            if (current == null) {
                return null;
            }
            current = current.getJSONObject(name);
        }
        return current;
    }

    private static String find(Object node, String key) {
        return find(node, key, 0);
    }

    // Depth-first search for the first usable string under key, at most six levels deep.
    private static String find(Object node, String key, int depth) {
        // The starting node is depth 0, so nodes at depths 0 to 6 are checked and anything deeper
        // is ignored.
        if (node == null || depth > 6) {
            return null;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // The key on the current object is checked before any child, so a shallow match beats
            // a deeper one. A blank or non-string value is skipped, and the search goes on into
            // the children.
            Object value = object.get(key);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                // If clean rejects the value, this subtree returns null. The caller's loop then
                // moves on to sibling values.
                return clean((String) value);
            }
            for (Object child : object.values()) {
                String found = find(child, key, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object child : (JSONArray) node) {
                String found = find(child, key, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String pathId(String url, String marker) {
        // The marker is quoted so it matches literally. The ID runs up to the next '/', '?' or
        // '#', and only the first occurrence counts.
        Matcher matcher = Pattern.compile(Pattern.quote(marker) + "([^/?#]+)").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String query(String url, String key) {
        // The value is raw and not decoded, and it ends at '&' or '#'. "?p=&x" gives an empty
        // string, which callers treat as present, not as null.
        Matcher matcher = Pattern.compile("[?&]" + Pattern.quote(key) + "=([^&#]*)").matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String host(String url) throws IOException {
        return new URL(url).getHost();
    }

    /**
     * Missing and placeholder titles both become null, so a single null check in callers covers
     * both.
     */
    private static String clean(String value) {
        String title = PageTitle.clean(value);
        return title == null || PageTitle.placeholder(title) ? null : title;
    }

    /**
     * UTF-8 is a standard charset on every Java platform, so the checked exception is only
     * rethrown unchecked. Spaces are encoded as '+'.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled. For example, a"b
     * becomes a\"b.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
