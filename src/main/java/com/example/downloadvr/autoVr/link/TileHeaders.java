/*
 * Builds the header sets used to fetch panorama tile images and fixes the order they are tried in.
 * profiles starts with a set using the work page as Referer. It then adds a set using the platform
 * home page from siteReferer, if there is one, and ends with a set that has no Referer. Each set
 * comes from headers, which removes URL fragments through stripFragment and chooses Sec-Fetch-Site
 * by comparing hosts with sameHost. Nothing is stored between calls, so the methods can be called
 * in any order.
 */
package com.example.downloadvr.autoVr.link;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TileHeaders {
    static final String ACCEPT = "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8";
    static final String LANGUAGE = "zh-CN,zh;q=0.9,en;q=0.8";

    /**
     * Keeps the caller's header map reference together with a display label. Callers tell which
     * set they are using by the label.
     */
    static final class Profile {
        final String name;
        final Map<String, String> headers;

        Profile(String name, Map<String, String> headers) {
            this.name = name;
            this.headers = headers;
        }
    }

    /**
     * The lookup is case-insensitive under the ROOT locale, so "UPVR" matches like "upvr". A null
     * or unlisted platform returns null, which makes profiles leave out the home-page set.
     */
    static String siteReferer(String platform) {
        if (platform == null) {
            return null;
        }
        switch (platform.toLowerCase(Locale.ROOT)) {
            case "justeasy":
                return "https://vr.justeasy.cn/";
            case "3d66":
                return "https://vr.3d66.com/";
            case "720yun":
                return "https://www.720yun.com/vr/";
            case "resource-jt720-cn":
                return "https://www.jt720.cn/";
            case "resource-kuleiman-com":
                return "https://www.kuleiman.com/";
            case "upvr":
                return "https://www.upvr.net/";
            case "wuhankb":
                return "https://vr.wuhankb.com/h5/app/jnvr/preview";
            default:
                return null;
        }
    }

    // Header sets to try in order: work page referer, platform home referer, then none.
    static List<Profile> profiles(String platform, String workUrl, String tileUrl) {
        List<Profile> out = new ArrayList<>();
        out.add(new Profile("作品页 Referer", headers(platform, workUrl, tileUrl)));
        String site = siteReferer(platform);
        // Skips the home-page set when it would repeat the first set. The comparison uses the work
        // URL without its fragment, so a work URL equal to the site URL plus "#x" still counts as
        // a duplicate.
        if (site != null && !site.equals(stripFragment(workUrl))) {
            out.add(new Profile("平台首页 Referer", headers(platform, site, tileUrl)));
        }
        out.add(new Profile("无 Referer", headers(platform, null, tileUrl)));
        return out;
    }

    static Map<String, String> headers(String platform, String referer, String tileUrl) {
        Map<String, String> headers = new LinkedHashMap<>();
        // Browsers never send the fragment in a Referer, so it is removed. A null or blank result
        // leaves the Referer header out, which is what the no-Referer profile relies on.
        String normalized = stripFragment(referer);
        if (normalized != null && !normalized.isEmpty()) {
            headers.put("Referer", normalized);
        }
        headers.put("Accept", ACCEPT);
        headers.put("Accept-Language", LANGUAGE);
        headers.put("Cache-Control", "no-cache");
        headers.put("Sec-Fetch-Dest", "image");
        headers.put("Sec-Fetch-Mode", "no-cors");
        // Example: Referer host "a.com" and tile host "A.com" give same-origin. A missing Referer
        // makes sameHost false, which gives cross-site.
        headers.put("Sec-Fetch-Site", sameHost(normalized, tileUrl) ? "same-origin" : "cross-site");
        if ("wuhankb".equalsIgnoreCase(platform)) {
            headers.put("Origin", "https://vr.wuhankb.com");
        }
        return headers;
    }

    static String stripFragment(String url) {
        if (url == null) {
            return null;
        }
        // The value is trimmed before searching, so " u#x " becomes "u".
        String value = url.trim();
        int fragment = value.indexOf('#');
        return fragment >= 0 ? value.substring(0, fragment) : value;
    }

    /**
     * Any exception from parsing either URL, such as for a relative or malformed string, is
     * treated as different hosts.
     */
    static boolean sameHost(String referer, String tileUrl) {
        try {
            return referer != null
                    && new URL(referer).getHost().equalsIgnoreCase(new URL(tileUrl).getHost());
        } catch (Exception ignored) {
            return false;
        }
    }
}
