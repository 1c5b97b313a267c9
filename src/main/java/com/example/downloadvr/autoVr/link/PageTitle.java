/*
 * Extracts a usable page title from HTML with jsoup. When the title element is empty or a known
 * placeholder, it falls back to the og:title meta tag. Titles are whitespace-collapsed and cut to
 * 120 characters, and failure to find a real title is reported as IOException.
 */
package com.example.downloadvr.autoVr.link;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class PageTitle {
    private PageTitle() {}
    private static final Set<String> PLACEHOLDERS = new HashSet<>(Arrays.asList(
            "loading", "百度地图", "全景页", "全景pc", "默认分组", "默认组", "测试用例"));

    static String fetch(BoundedHttp http, String url) throws IOException {
        return parse(http.text(url, url), url);
    }

    static String parse(String html, String url) throws IOException {
        Document document = Jsoup.parse(html, url);
        String title = clean(document.title());
        if (title == null || placeholder(title)) {
            Element og = document.select("meta[property=og:title]").first();
            // Both the property and name attribute forms are accepted, with property tried first.
            if (og == null) og = document.select("meta[name=og:title]").first();
            if (og != null) title = clean(og.attr("content"));
        }
        if (title == null) throw new IOException("页面 HTML 中没有可用的 title");
        if (placeholder(title)) throw new IOException("页面 title 只是占位名称：" + title);
        return title;
    }

    static boolean placeholder(String title) {
        // The comparison is trimmed and case-insensitive, so "Loading " matches the placeholder
        // list.
        return title != null && PLACEHOLDERS.contains(title.trim().toLowerCase(Locale.ROOT));
    }

    static String clean(String value) {
        if (value == null) return null;
        String result = value.replaceAll("\\s+", " ").trim();
        if (result.isEmpty()) return null;
        // For example, "  My\n  Tour " becomes "My Tour", and a value that is blank after
        // collapsing becomes null.
        return result.length() > 120 ? result.substring(0, 120) : result;
    }

}
