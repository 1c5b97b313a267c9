/*
 * Builds one read-only list of platforms and picks the platform for a work URL by its host. Fixed
 * built-in entries come first, and then rows from the classpath resource /platform-resources.json
 * are merged into them by host. A row that shares a host with an existing entry only fills in that
 * entry's resourceUrl and category. A row with no match is added as a new candidate platform. ALL
 * is computed once, when the class is initialised, and detect walks it in list order.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public final class PlatformCatalog {
    public static class Platform {
        public final String id, name, status;
        public final List<String> hosts;
        /**
         * These stay mutable so that build can attach resource data to the built-in objects after
         * they are created.
         */
        public String resourceUrl, category;
        public boolean candidate;
        Platform(String id, String name, String status, String... hosts) { this.id = id; this.name = name; this.status = status; this.hosts = Arrays.asList(hosts); }
    }
    private static Platform p(String id, String name, String... hosts) {
        // Five ids get the verified status text and every other id gets the pending text, before
        // the two overrides below.
        String status = Arrays.asList("akan","rifeng","justeasy","3d66","720yun").contains(id)
                ? "已验证解析与首张资源" : "待样例验证";
        // These checks run after the list check, so they replace the default status for these two
        // ids.
        if (id.equals("xgj")) status = "当前样例接口返回获取失败";
        if (id.equals("skypixel")) status = "旧样例接口404，待新样例";
        return new Platform(id, name, status, hosts);
    }
    private static final List<Platform> BUILTIN = Arrays.asList(
            new Platform("ziroom", "自如", "已验证解析与面图", "metaverse.ziroom.com"),
            new Platform("fang", "房天下", "已验证下载合成", "vr.fang.com"),
            new Platform("dmw", "多模网", "已验证解析与面图", "duomowang.com"),
            new Platform("baidu", "百度街景", "已验证下载合成", "ditu.baidu.com", "map.baidu.com"),
            p("akan","Akan","pressure.akan.com.cn","vr.akan.com.cn"), p("xgj","XGJ 伟星","vr.xgj.vasen.com"),
            p("rifeng","日丰","vr-3d.rifeng.com.cn"), p("anjuke","安居客","anjuke.com","anjukestatic.com"),
            p("58","58 同城","58.com"), p("justeasy","建E","justeasy.cn"), p("3d66","3D溜溜","3d66.com"),
            p("720yun","720云","720yun.com"), p("realsee","如视 / 贝壳户型","realsee.cn","realsee.com"),
            p("beike-aerial","贝壳鸟瞰","mr.ke.com"), p("skypixel","天空之城","skypixel.com"),
            p("xiaohongwu","小红屋","xiaohongwu.com"), p("wuhankb","武汉科贝","vr.wuhankb.com"),
            p("4dkankan","4D看看","4dkankan.com","4dage.com"), p("airpano","AirPano","airpano.org.cn","airpano.ru","airpano.com"),
            p("ikongjian","爱空间","realsee.ikongjian.com"), p("leyoujia","乐有家","beyond.3dnest.cn","leyoujia.com"),
            p("mjjz","名匠家装","zfb.csmjzs.com"), p("qn","全能展示","qnshow.com"), p("quanjing","全景网","vr.quanjing.com"),
            p("upvr","UPVR","upvr.net"), p("9kvr","千云 / 9KVR","9kvr.cn","he29.com"),
            p("whhhsy","武汉禾湖实业","render.whhhsy.net")
    );
    /**
     * Returns built-ins plus appended candidates. Any read or parse failure here surfaces as an
     * error while the class is being initialised.
     */
    private static List<Platform> build() {
        List<Platform> all = new ArrayList<>(BUILTIN);
        try (InputStream in = PlatformCatalog.class.getResourceAsStream("/platform-resources.json")) {
            if (in != null) {
                // The "\\A" delimiter makes the whole stream one token. An empty resource makes
                // next() throw, and the catch below wraps that.
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                for (Object obj : JSON.parseArray(text)) {
                    JSONObject row = (JSONObject) obj;
                    // Each row needs a hosts array. A row without one fails the whole load.
                    List<String> hosts = row.getJSONArray("hosts").toJavaList(String.class, new JSONReader.Feature[0]);
                    Platform match = null;
                    // The loop does not stop at the first hit, so the last matching platform in
                    // list order wins.
                    for (Platform pl : all) for (String h : pl.hosts) for (String rh : hosts) {
                        // Suffix matching works both ways. For example, a resource host
                        // "vr.realsee.cn" matches the built-in "realsee.cn" because it ends with
                        // ".realsee.cn".
                        if (h.equals(rh) || h.endsWith("." + rh) || rh.endsWith("." + h)) match = pl;
                    }
                    if (match == null) {
                        // The id comes from the first host with dots turned into dashes, so
                        // "vr.example.com" becomes "resource-vr-example-com". An empty hosts list
                        // throws here.
                        match = new Platform("resource-" + hosts.get(0).replace('.', '-'), row.getString("name"), "通用解析待验证", hosts.toArray(new String[0]));
                        match.candidate = true; all.add(match);
                    }
                    match.resourceUrl = row.getString("resourceUrl"); match.category = row.getString("category");
                }
            }
        } catch (Exception ex) { throw new IllegalStateException("平台资源目录读取失败", ex); }
        return Collections.unmodifiableList(all);
    }
    /**
     * BUILTIN is declared above this field, so it is already filled when build runs during static
     * initialisation.
     */
    public static final List<Platform> ALL = build();
    public static Platform detect(String input) {
        // URI.create throws IllegalArgumentException on malformed input. A string without a
        // scheme, such as "example.com/x", parses but has a null host.
        String host = URI.create(input).getHost();
        if (host == null) throw new IllegalArgumentException("请输入完整的作品网址");
        host = host.toLowerCase(Locale.ROOT);
        for (Platform p : ALL) for (String h : p.hosts) if (host.equals(h) || host.endsWith("." + h)) return p;
        // This fallback is a fresh object and is never added to ALL.
        return new Platform("generic", "通用全景解析", "待样例验证", host);
    }
}
