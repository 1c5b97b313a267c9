/*
 * Keeps a JSON file of sample links per platform and runs reachability tests against them, storing
 * each outcome back on the matching entry. Reads, edits and result writes lock on the class,
 * reload the whole array from disk and rewrite it, so each change works on the latest file
 * contents. A test first claims the entry id in the shared running set. It then resolves the work
 * link or probes its hand-maintained tile links outside the lock, and passes the result to
 * saveResult, which writes it only if the entry still has the same revision and URL. Changing the
 * URL, platform or tile list creates a new revision, so a result from before such an edit is
 * dropped rather than written.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlatformCases {
  /**
   * Ids of cases under test right now; it is a concurrent set because tests run outside the class
   * lock. Its contents live only in memory, and read copies membership into each entry's running
   * flag.
   */
  static final Set<String> running = ConcurrentHashMap.newKeySet();
  static Path file() {
    // The path comes from the vr.cases system property, resolved against the working directory,
    // and is recomputed on every call, so changing the property redirects later reads and saves.
    return Paths.get(System.getProperty("vr.cases", "全景下载/.platform-cases.json")).toAbsolutePath();
  }

  static synchronized JSONArray read() throws IOException {
    // When no file exists yet, the starter list is built, written and returned. Seeded entries
    // carry no revision, which saveResult still matches because Objects.equals treats two nulls as
    // equal.
    if (!Files.exists(file())) {
      JSONArray all = new JSONArray();
      seed(all, "justeasy", "用户失败样例", "https://vr.justeasy.cn/view/1op7f9x18061y351-1791801783.html");
      seed(all, "justeasy", "原有样例", "https://vr.justeasy.cn/view/17891re81t16hro6-1789445236.html");
      seed(all, "justeasy", "KD截图作品", "https://vr.justeasy.cn/view/17h92j05cb173418-1793007143.html");
      seed(all, "3d66", "已测作品", "https://vr.3d66.com/next/vr/view/5964512");
      seed(all, "720yun", "混合全景与平面图", "https://www.720yun.com/vr/203j55ekua2");
      seed(all, "akan", "用户报告链接", "https://pressure.akan.com.cn/h5-poly-wechat.html#/cardPressureDetail?type=1&id=U1lCRDIwMjUxMDI5MDI4MTM=");
      seed(all, "xgj", "用户样例", "https://vr.xgj.vasen.com/webapp/hotspot/index.html#/preview?Y4HbQLTN9DdhqQRtGvOH6w9a1XGJ");
      seed(all, "ziroom", "用户样例", "https://metaverse.ziroom.com/pano-vr?zrVrId=179016448135720175486&inv_no=810311994");
      seed(all, "fang", "用户样例", "https://vr.fang.com/design/kf/show/bn04v726cl0nmszi4xlp/");
      seed(all, "dmw", "用户样例", "https://www.duomowang.com/works/d65e5bc4e9ae7353f8ddcc5b97d5abdd");
      seed(all, "baidu", "用户街景", "https://ditu.baidu.com/#panoid=09000200121905221100187619G&panotype=street&pid=09000200121905221100187619G");
      seed(all, "rifeng", "用户样例", "https://vr-3d.rifeng.com.cn/hotspot/preview?p=s-6eac3132ed794b4aa23c6fb90d9d259c");
      seed(all, "skypixel", "旧样例，可能失效", "https://www.skypixel.com/photo360s/25aa6dd7-6dea-4d23-be33-8ac5c73d4b98");
      seed(all, "58", "源码历史样例，待验证", "https://msale.58.com/panorama?p=qjip1bfekakgo55a&type=102&entry_source=esf_fangyuan_tw");
      seed(all, "4dkankan", "源码历史样例，待验证", "https://zfb.4dkankan.com/spc.html?m=zfb-3v638xg6i");
      seed(all, "airpano", "源码历史样例，待验证", "https://airpano.org.cn/360photo/maldives-07-2022/");
      seed(all, "realsee", "源码历史样例，待验证", "https://my.realsee.cn/capture-3d/space-list/D4MLdWZyKuQBAnEh3m/showcase");
      seed(all, "beike-aerial", "源码历史样例，待验证", "https://mr.ke.com/3dmvp/#/589447/497426?source=RESBLOCK");
      seed(all, "ikongjian", "源码历史样例，待验证", "https://realsee.ikongjian.com/vr/PK01424422?sourceNo=890001&platform=60");
      seed(all, "leyoujia", "源码历史样例，待验证", "https://beyond.3dnest.cn/leyoujia/?m=c14c08ac_0Vu4_b6f9&housetype=1");
      seed(all, "mjjz", "源码历史样例，待验证", "https://zfb.csmjzs.com/web/house_mobile.aspx?number=h32024102518404064327664");
      seed(all, "quanjing", "源码历史样例，待验证", "https://vr.quanjing.com/topic/118");
      seed(all, "upvr", "源码历史样例，待验证", "https://www.upvr.net/index.php/Product/Index/index/id/207271#");
      seed(all, "xiaohongwu", "源码历史样例，待验证", "https://web.xiaohongwu.com/hotspot/preview?p=s-f88bc61da6e94f739148163214263815");
      seed(all, "whhhsy", "源码历史样例，待验证", "https://render.whhhsy.net/index/%E9%93%81%E5%B2%AD/");
      seed(all, "qn", "源码历史样例，待验证", "https://www.qnshow.com/exhi/v1/index.php?r=3403");
      seed(all, "wuhankb", "源码历史样例，待验证", "https://vr.wuhankb.com/h5/app/jnvr/preview?p=A7ZDl8HPJ%2BjOdKurDE%2FA%2FAzGOHWOmcaaeOvhAmfL2jo8zmH80dkm34NqheQ%2BZRbD");
      seed(all, "resource-vr-douhuiai-com", "KD资源目录·公开作品", "https://vr.douhuiai.com/v/n4u7twfja3v2f6-1793029065.html");
      seed(all, "resource-hjdzjng-com", "KD资源目录·公开作品", "http://vr.hjdzjng.com/");
      seed(all, "resource-cctv-com", "KD资源目录·公开作品", "https://ggkf40.cctv.com/vtour/tour.shtml");
      save(all);
      return all;
    }
    // Otherwise the whole file is parsed on each call. running is refreshed from the in-memory
    // set, and because callers then save this same array, the flag is written to disk too.
    JSONArray all = JSON.parseArray(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8));
    for (Object o: all) ((JSONObject)o).put("running", running.contains(((JSONObject)o).getString("id")));
    return all;
  }

  /**
   * Builds an entry with a fresh random id and the untested status, but with no results, revision
   * or tile list.
   */
  static void seed(JSONArray all, String platform, String label, String url) {
    JSONObject o = new JSONObject();
    o.put("id", UUID.randomUUID().toString());
    o.put("platform", platform);
    o.put("label", label);
    o.put("url", url);
    o.put("status", "未测试");
    all.add(o);
  }

  static void save(JSONArray all) throws IOException {
    Files.createDirectories(file().getParent());
    // The array goes to a sibling temp file first and is then moved over the real file, so a
    // failed write never reaches the existing file.
    Path tmp = file().resolveSibling(".platform-cases.part");
    Files.write(tmp, all.toJSONString(new JSONWriter.Feature[0]).getBytes(StandardCharsets.UTF_8));
    Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
  }

  static synchronized Object upsert(JSONObject in) throws IOException {
    String platform = in.getString("platform");
    String url = in.getString("url");
    String id = in.getString("id");
    // platform must equal the id of an entry in PlatformCatalog.ALL; a null platform matches none
    // and is rejected.
    if (PlatformCatalog.ALL.stream().noneMatch(it -> it.id.equals(platform))) throw new IllegalArgumentException("请选择平台");
    URI u = URI.create(url);
    // Only absolute http or https links with a host pass; for example, a link typed without a
    // scheme has a null scheme and is rejected.
    if (u.getHost() == null || !("http".equals(u.getScheme()) || "https".equals(u.getScheme()))) throw new IllegalArgumentException("请输入HTTP/HTTPS作品链接");
    JSONArray all = read();
    JSONObject target = null;
    // A null id matches nothing, which is how a new case is requested; a non-null id that matches
    // nothing is rejected on the next line instead of creating an entry.
    for (Object o: all) if (((JSONObject)o).getString("id").equals(id)) target = (JSONObject)o;
    if (id != null && target == null) throw new IllegalArgumentException("测试链接不存在");
    // Only a new entry or a changed URL or platform counts as a change; editing the label alone
    // keeps the existing status and result.
    boolean changed = target == null || !url.equals(target.getString("url")) || !platform.equals(target.getString("platform"));
    if (target == null) {
      target = new JSONObject();
      target.put("id", UUID.randomUUID().toString());
      all.add(target);
    }
    target.put("platform", platform);
    target.put("url", url);
    target.put("label", in.getString("label"));
    if (changed) {
      target.put("revision", UUID.randomUUID().toString());
      target.put("status", "未测试");
      // Stored outcome fields are cleared so they can't describe the old link, while history and
      // tileUrls stay. The fresh revision makes any test still running on the old link fail its
      // saveResult check.
      for (String k: Arrays.asList("error", "scenes", "title", "testedAt", "durationMs", "result")) target.remove(k);
    }
    // A non-blank workTitle sets title even when the link is unchanged; a blank or null value
    // leaves the current title.
    if (in.containsKey("workTitle")) {
      String kdTitle = in.getString("workTitle");
      if (kdTitle != null && !kdTitle.trim().isEmpty()) target.put("title", kdTitle.trim());
    }
    save(all);
    return target;
  }

  static synchronized void remove(String id) throws IOException {
    // Removes every entry with this id; an unknown id just rewrites the unchanged array.
    JSONArray all = read(); all.removeIf(o -> id.equals(((JSONObject)o).getString("id"))); save(all);
  }

  static synchronized JSONObject get(String id) throws IOException {
    // Returns an entry from a freshly parsed array, so changes made to it are lost unless a caller
    // saves that array.
    for (Object o: read()) if (id.equals(((JSONObject)o).getString("id"))) return (JSONObject)o;
    throw new IllegalArgumentException("测试链接不存在");
  }

  /**
   * 瓦片模式平台：测试时只访问用例里手动维护的瓦片链接。目前只有自如。
   */
  static final Set<String> TILE_PLATFORMS = new LinkedHashSet<>(Arrays.asList("ziroom"));

  /**
   * Platforms in TILE_PLATFORMS are tested by tile probing even when their tile list is empty.
   */
  static boolean tileOnly(JSONObject c) {
    return TILE_PLATFORMS.contains(c.getString("platform"));
  }

  /** 取出用例里手动维护的瓦片链接列表。 */
  static List<String> tileUrls(JSONObject c) {
    // A missing array yields an empty list; null elements and blank strings are skipped, and other
    // values are trimmed with duplicates kept.
    JSONArray a = c.getJSONArray("tileUrls");
    if (a == null) return Collections.emptyList();
    List<String> list = new ArrayList<>();
    for (Object o : a) {
      if (o == null) continue;
      String s = o.toString().trim();
      if (!s.isEmpty()) list.add(s);
    }
    return list;
  }

  /** 保存手动维护的瓦片链接，http(s) 与 blob 链接均接受。 */
  static synchronized JSONObject saveTiles(String id, JSONArray urls) throws IOException {
    if (urls == null) throw new IllegalArgumentException("缺少瓦片链接");
    // The limit of 100 is checked on the raw input, before blanks are dropped and duplicates
    // merged.
    if (urls.size() > 100) throw new IllegalArgumentException("每个用例最多保存 100 条瓦片链接");
    LinkedHashSet<String> clean = new LinkedHashSet<>();
    for (Object o : urls) {
      String s = o == null ? "" : o.toString().trim();
      if (s.isEmpty()) continue;
      // The LinkedHashSet merges repeats while keeping first-seen order; any invalid link throws,
      // and nothing is saved.
      clean.add(normalizeTile(s));
    }
    JSONArray all = read();
    JSONObject target = null;
    for (Object o : all) if (id.equals(((JSONObject) o).getString("id"))) target = (JSONObject) o;
    if (target == null) throw new IllegalArgumentException("测试链接不存在");
    // Replacing tiles resets the entry to untested with a new revision even if the list is
    // identical, which also voids any test in progress.
    target.put("tileUrls", new JSONArray(clean));
    target.put("revision", UUID.randomUUID().toString());
    target.put("status", "未测试");
    target.put("running", false);
    for (String k : Arrays.asList("result", "error", "scenes", "testedAt", "durationMs")) target.remove(k);
    save(all);
    return target;
  }

  /** 瓦片链接只接受 http(s) 与 blob:，blob 仅在浏览器内有效，不再做网址校验。 */
  static String normalizeTile(String s) {
    String t = s.trim();
    // Prefix checks use a lowercase copy, but the trimmed text is returned with its case kept.
    String low = t.toLowerCase(java.util.Locale.ROOT);
    if (low.startsWith("blob:")) {
      // A blob link only needs something after the prefix, since the server cannot check it.
      if (t.length() <= "blob:".length()) throw new IllegalArgumentException("blob 瓦片链接不完整：" + t);
      return t;
    }
    if (!low.startsWith("http://") && !low.startsWith("https://")) {
      throw new IllegalArgumentException("瓦片链接需以 http://、https:// 或 blob: 开头：" + t);
    }
    try {
      java.net.URL parsed = new java.net.URL(t);
      if (parsed.getHost() == null || parsed.getHost().isEmpty()) {
        throw new IllegalArgumentException("瓦片链接缺少域名：" + t);
      }
    } catch (java.net.MalformedURLException e) {
      throw new IllegalArgumentException("瓦片链接格式不正确：" + t);
    }
    return t;
  }

  /** 测试入口：按用例类型分流。瓦片模式测的是手动维护的瓦片链接而非全景链接。 */
  static Object test(String id, LinkDownloadService service) throws Exception {
    JSONObject c = get(id);
    // Tile probing is chosen for tile-mode platforms or for any case with at least one tile link;
    // otherwise the work link goes through quickTest.
    if (tileOnly(c) || !tileUrls(c).isEmpty()) return testTiles(id, c, service);
    return test(id, service::quickTest);
  }

  static Object test(String id, Resolver resolver) throws Exception {
    // add returns false when the id is already claimed, so a second concurrent test of the same
    // case fails at once; the finally block releases the claim even on errors.
    if (!running.add(id)) throw new IllegalStateException("该用例正在测试，请等待结果");
    try {
      JSONObject current = get(id);
      String url = current.getString("url");
      // The revision and url are captured before the slow resolve so that saveResult can tell
      // whether the entry was edited meanwhile.
      Object revision = current.get("revision");
      long start = System.currentTimeMillis();
      JSONObject r = new JSONObject();
      r.put("url", url);
      r.put("platform", current.getString("platform"));
      r.put("scope", "场景统计＋首场景级别探测＋单块资源访问，不合成");
      r.put("sceneCount", 0);
      JSONArray errors = new JSONArray();
      try {
        LinkResolver.Plan plan = resolver.resolve(url);
        // Any warning downgrades the result to partial failure, and the warnings become the error
        // list. An exception marks failure with its message, or with the class's simple name when
        // the message is null.
        r.put("status", plan.warnings.isEmpty() ? "通过" : "部分失败");
        r.put("title", plan.title);
        r.put("sceneCount", plan.scenes.size());
        errors.addAll(plan.warnings);
        if (plan.sample != null) r.put("sample", plan.sample);
      } catch (Exception e) {
        r.put("status", "失败");
        errors.add(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
      }
      r.put("errors", errors);
      r.put("testedAt", System.currentTimeMillis());
      r.put("durationMs", System.currentTimeMillis() - start);
      return saveResult(id, url, revision, r);
    } finally { running.remove(id); }
  }

  /** 瓦片链接测试：逐条检查可访问性，不解析作品。 */
  static Object testTiles(String id, JSONObject current, LinkDownloadService service) throws Exception {
    if (!running.add(id)) throw new IllegalStateException("该用例正在测试，请等待结果");
    try {
      String url = current.getString("url");
      Object revision = current.get("revision");
      List<String> tiles = tileUrls(current);
      long start = System.currentTimeMillis();
      JSONObject r = new JSONObject();
      r.put("url", url);
      r.put("platform", current.getString("platform"));
      r.put("scope", tiles.isEmpty() ? "瓦片链接测试：尚未添加链接" : "仅访问手动维护的瓦片链接，不解析作品、不下载或合成");
      r.put("tileCount", tiles.size());
      JSONArray probed = new JSONArray();
      JSONArray errors = new JSONArray();
      int ok = 0, browserOnly = 0, failed = 0;
      for (String tile : tiles) {
        JSONObject item = service.probeTile(tile, url, current.getString("platform"));
        probed.add(item);
        // browserOnly is checked before ok, so each tile counts in exactly one of the three
        // tallies.
        if (item.getBooleanValue("browserOnly")) browserOnly++;
        else if (item.getBooleanValue("ok")) ok++;
        else failed++;
      }
      r.put("tiles", probed);
      r.put("accessibleCount", ok);
      r.put("browserOnlyCount", browserOnly);
      r.put("failedCount", failed);
      // Status examples: 2 accessible and 1 failed gives partial failure; 0 accessible, 2 blob and
      // 0 failed needs browser verification; 1 accessible plus 1 blob passes, with the blob count
      // noted.
      if (tiles.isEmpty()) {
        r.put("status", "待补瓦片");
        errors.add("请先添加瓦片测试链接");
      } else if (failed > 0) {
        r.put("status", ok > 0 ? "部分失败" : "失败");
        for (Object o : probed) {
          JSONObject item = (JSONObject) o;
          // Only tiles that are neither ok nor browser-only add their error text.
          if (!item.getBooleanValue("ok") && !item.getBooleanValue("browserOnly")) errors.add(item.getString("error"));
        }
      } else if (browserOnly > 0 && ok == 0) {
        r.put("status", "需浏览器验证");
      } else {
        r.put("status", "通过");
      }
      if (browserOnly > 0) r.put("note", browserOnly + " 条 blob: 链接仅在浏览器内有效，未做后台请求");
      r.put("errors", errors);
      r.put("testedAt", System.currentTimeMillis());
      r.put("durationMs", System.currentTimeMillis() - start);
      return saveResult(id, url, revision, r);
    } finally { running.remove(id); }
  }

  /** 把测试结果写回用例；若测试期间链接被改或删除，不覆盖新用例。 */
  private static JSONObject saveResult(String id, String url, Object revision, JSONObject r) throws IOException {
    // This is the same class monitor the synchronized methods use, so the reload and write cannot
    // interleave with edits.
    synchronized (PlatformCases.class) {
      JSONArray all = read();
      for (Object o : all) {
        JSONObject c = (JSONObject) o;
        // The result goes only to an entry whose id, revision and url still match the values
        // captured when the test started. If none matches, the loop ends and the exception below
        // is thrown.
        if (!id.equals(c.getString("id"))
            || !Objects.equals(revision, c.get("revision"))
            || !url.equals(c.getString("url"))) continue;
        c.put("result", r);
        c.put("status", r.get("status"));
        if (r.get("title") != null) c.put("title", r.get("title"));
        if (r.get("sceneCount") != null) c.put("scenes", r.get("sceneCount"));
        // Errors are joined into one string with a full-width semicolon; an empty list gives an
        // empty string.
        c.put("error", String.join("；", r.getJSONArray("errors").toJavaList(String.class)));
        c.put("testedAt", r.get("testedAt"));
        c.put("durationMs", r.get("durationMs"));
        c.put("running", false);
        JSONArray history = c.getJSONArray("history");
        if (history == null) history = new JSONArray();
        history.add(r);
        while (history.size() > 10) history.remove(0);
        c.put("history", history);
        save(all);
        return c;
      }
    }
    throw new IllegalStateException("测试期间用例已修改或删除，本次旧链接结果未覆盖新用例");
  }

  /**
   * Lets test run any resolver, such as service::quickTest, that returns a Plan or throws.
   */
  interface Resolver { LinkResolver.Plan resolve(String url) throws Exception; }
}
