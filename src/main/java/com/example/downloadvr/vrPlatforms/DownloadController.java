/*
 * Spring REST endpoint that takes a panorama download request, picks one platform-specific service
 * for it and reports the outcome as a short status string. download rejects requests with a
 * missing project name, URL or view name. It then removes line breaks from the names and does the
 * rest on a background task. There it validates the URL, tests it against the keyword constants in
 * a fixed order and, if none match, against two URL-shape regexes. The first match calls that
 * service's downloadImage with the same request object. Injected services are shared singleton
 * fields, while the two fallback services are built anew on every call.
 */
package com.example.downloadvr.vrPlatforms;

import com.example.downloadvr.autoVr.ASkypixelService;
import com.example.downloadvr.vrPlatforms.JianE.JianEService;
import com.example.downloadvr.vrPlatforms.JianE.JusteasyService;
import com.example.downloadvr.vrPlatforms.baidujiejing.BaiduStreetService;
import com.example.downloadvr.vrPlatforms.baiduxirang.BaiduVrService;
import com.example.downloadvr.vrPlatforms.cuntuyun.CuntuyunService;
import com.example.downloadvr.vrPlatforms.dmw.DmwService;
import com.example.downloadvr.vrPlatforms.dmwsj.DmwsjService;
import com.example.downloadvr.vrPlatforms.hn360.Hunan360;
import com.example.downloadvr.vrPlatforms.hyxnkj.HyxnkjService;
import com.example.downloadvr.vrPlatforms.jwztzl.JwztzlService;
import com.example.downloadvr.vrPlatforms.kujiale.KujialeService;
import com.example.downloadvr.vrPlatforms.leju.LejuService;
import com.example.downloadvr.vrPlatforms.liuliuquanjing.D663Service;
import com.example.downloadvr.vrPlatforms.lyj.LyjService;
import com.example.downloadvr.vrPlatforms.mgk.MgkService;
import com.example.downloadvr.vrPlatforms.oumowang.OmService;
import com.example.downloadvr.vrPlatforms.qichezhijia.AutoimgService;
import com.example.downloadvr.vrPlatforms.qichezhijia.YicheService;
import com.example.downloadvr.vrPlatforms.qjcs.QjcsService;
import com.example.downloadvr.vrPlatforms.qjxc.QjxcService;
import com.example.downloadvr.vrPlatforms.qjy.QjyService;
import com.example.downloadvr.vrPlatforms.quanjingzaixian.QjzxService;
import com.example.downloadvr.vrPlatforms.quanwuji.QwhouseService;
import com.example.downloadvr.vrPlatforms.sanweijia.VJia3Service;
import com.example.downloadvr.vrPlatforms.xuanyun.XuanyunService;
import com.example.downloadvr.vrPlatforms.zdy.ZdyService;
import com.example.downloadvr.vrPlatforms.zhaofangshiyanshi.JinFuYunService;
import com.example.downloadvr.vrPlatforms.zhongzhijingtu.ZzjtService;
import com.example.downloadvr.vrPlatforms.zxt.ZxtService;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping()
public class DownloadController {
    public static final String REALSEE_KEYWORD = "cdn.cn";
    public static final String GLOBAL_REALSEE_KEYWORD = "realsee-cdn.com";
    public static final String VRLAB_KEYWORD = "vrlab";
    public static final String JUSTEASY_KEYWORD = ".justeasy.";
    public static final String STATIC720_KEYWORD = ".720static.";
    public static final String YUN720_KEYWORD = ".720yun.";
    public static final String ZGYVRQJ_KEYWORD = ".zgyvrqj.";
    public static final String HOTELGRAPHY_KEYWORD = ".hotelgraphy.";
    public static final String THINK720_KEYWORD = ".720think.";
    public static final String GYXGT_KEYWORD = ".gyxgt.";
    public static final String TL720_KEYWORD = ".720tl.";
    public static final String XR720_KEYWORD = ".720xr.";
    public static final String YJ720_KEYWORD = ".yj720.";
    public static final String FARSEE2_KEYWORD = ".farsee2.";
    public static final String CHANGZHENG_KEYWORD = ".changzheng.";
    public static final String KULEIMAN_KEYWORD = ".kuleiman.";
    public static final String IVRPANO_KEYWORD = ".ivrpano.";
    public static final String GOOD360VR_KEYWORD = ".good360vr.";
    public static final String AIRPANO_KEYWORD = "airpano.";
    public static final String AUTOIMG_KEYWORD = ".autoimg.";
    public static final String KUJIALE_KEYWORD = ".kujiale.";
    public static final String VJIA3_KEYWORD = ".3vjia.";
    public static final String OM_KEYWORD = ".om.";
    public static final String WDSVIP_KEYWORD = ".wdsvip.";
    public static final String D663_KEYWORD = ".3d66.";
    public static final String JINFUYUN_KEYWORD = ".jinfuyun.";
    public static final String BCEBOS_KEYWORD = ".bcebos.";
    public static final String SHINEWONDER_KEYWORD = ".shinewonder.";
    public static final String DNEST3_KEYWORD = ".3dnest.";
    public static final String AMAZONAWS_KEYWORD = ".amazonaws.";
    public static final String BDIMG_KEYWORD = ".bdimg.";
    public static final String JT720_KEYWORD = ".jt720.";
    public static final String CUNTUYUN_KEYWORD = ".cuntuyun.";
    public static final String LZMUSEUM_KEYWORD = ".lzmuseum.";
    public static final String REAL720_KEYWORD = ".720real.";
    public static final String WEIDIMING_KEYWORD = ".weidiming.";
    public static final String MAPYEAH001_KEYWORD = "mapyeah001";
    public static final String VR0123_KEYWORD = ".0123vr.";
    public static final String ZUODAOYUN_KEYWORD = ".zuodaoyun.";
    public static final String VRVR720_KEYWORD = ".720vrar.";
    public static final String VRA_KEYWORD = ".vra.";
    public static final String VRQJCS_KEYWORD = ".vrqjcs.";
    public static final String VRYUN360_KEYWORD = ".360vryun.";
    public static final String ZAN1000_KEYWORD = ".zan1000.";
    public static final String MIL_KEYWORD = ".mil.";
    public static final String DUNHUANG_KEYWORD = "dunhuang.";
    public static final String DUOMOWANG_KEYWORD = ".duomowang.";
    public static final String ZX123_KEYWORD = ".zx123.";
    public static final String IJOYER_KEYWORD = ".ijoyer.";
    public static final String WLWNO1_KEYWORD = ".wlwno1.";
    public static final String XIAOHONGWU_KEYWORD = ".xiaohongwu.";
    public static final String AKAN_KEYWORD = ".akan.";
    /**
     * The leading slash makes this match a host placed right after "//" or a path segment that
     * starts with "hkvrdata.".
     */
    public static final String HKVRDATA_KEYWORD = "/hkvrdata.";
    public static final String SEMMACHINERY_KEYWORD = ".semmachinery.";
    public static final String CSMJZS_KEYWORD = ".csmjzs.";
    public static final String YAOXINGJIA_KEYWORD = ".yaoxingjia.";
    public static final String A720_KEYWORD = ".720a.";
    public static final String RIFENG_KEYWORD = ".rifeng.";
    public static final String DOUHUIAI_KEYWORD = ".douhuiai.";
    /**
     * Matches a path segment ending in "lyj", such as "/files/lyj/pano.jpg", rather than a host
     * label.
     */
    public static final String LYJ_KEYWORD = "lyj/";
    public static final String ALI_KEYWORD = ".aliyuncdn.";
    public static final String CITIES360_KEYWORD = ".360gigapixels.";
    public static final String GIGA360_KEYWORD = "//360gigapixels.";
    public static final String HE29_KEYWORD = ".he29.";
    public static final String CDSTM_KEYWORD = ".cdstm.";
    public static final String UPVR_KEYWORD = ".upvr.";
    public static final String QUANJING_KEYWORD = ".quanjing.";
    public static final String GOOGLEAPIS_KEYWORD = ".googleapis.";
    public static final String GOOGLE_KEYWORD = ".google.";
    public static final String GOOGLEUSERCONTENT_KEYWORD = ".googleusercontent.";
    /**
     * A two-letter label tested early in the chain, so any URL containing ".mi." goes to
     * xiaoMiService even if it also holds a keyword tested further down.
     */
    public static final String MI_KEYWORD = ".mi.";
    public static final String SKYPIXEL_KEYWORD = ".skypixel.";
    public static final String SMARTMUSEUM_KEYWORD = ".smart-museum.";
    public static final String MDV_KEYWORD = ".meravigliedivenezia.";
    public static final String QNSHOW_KEYWORD = "qnshow";
    public static final String BITAUTOIMG_KEYWORD = "bitautoimg";
    public static final String HONGYAN_KEYWORD = "hongyanmuseum";
    public static final String KE_KEYWORD = "mr.ke";



    /**
     * Each injected service is reached only through downloadImage(DownloadRequest), and the chain
     * in download calls exactly one of them per request.
     */
    @Autowired
    private BeikeNKService beikeNKService;

    @Autowired
    private HongYanService hongYanService;

    @Autowired
    private YicheService yicheService;

    @Autowired
    private QnService qnService;

    @Autowired
    private MeraviglieDiVeneziaService meraviglieDiVeneziaService;

    @Autowired
    private WbsxService wbsxService;

    @Autowired
    private ASkypixelService skypixel;

    @Autowired
    private CDSTMService cdstmService;

    @Autowired
    private XiaoMiService xiaoMiService;

    @Autowired
    private GoogleMapService googleMapService;

    @Autowired
    private QuanjingService quanjingService;
    @Autowired
    private UPVRService upvrService;
    @Autowired
    private He29Service he29Service;
    @Autowired
    private Cities360Service cities360;
    @Autowired
    private LyjService lyjService;
    @Autowired
    private DouhuiService douhuiService;
    @Autowired
    private AkanService akanService;
    @Autowired
    private Wlwno1Service wlwno1Service;
    @Autowired
    private DmwService dmwService;
    @Autowired
    private ZxtService zxtService;
    @Autowired
    private MgkService mgkService;
    @Autowired
    private JwztzlService jwztzlService;
    @Autowired
    private HyxnkjService hyxnkjService;
    @Autowired
    private QjyService qjyService;
    @Autowired
    private QjcsService qjcsService;
    @Autowired
    private QjxcService qjxcService;
    @Autowired
    private ZdyService zdyService;
    @Autowired
    private Hunan360 hunan360;
    @Autowired
    private DmwsjService dmwsjService;
    @Autowired
    private QjzxService qjzxService;
    @Autowired
    private CuntuyunService cuntuyunService;
    @Autowired
    private ZzjtService zzjtService;
    @Autowired
    private BaiduStreetService baiduStreetService;
    @Autowired
    private QwhouseService qwhouseService;
    @Autowired
    private LejuService lejuService;
    @Autowired
    private BaiduVrService baiduVrService;
    @Autowired
    private XuanyunService xuanyunService;
    @Autowired
    private JinFuYunService jinfuyun;
    @Autowired
    private OmService omService;
    @Autowired
    private D663Service d663Service;
    @Autowired
    private VJia3Service vJia3;
    @Autowired
    private KujialeService kujialeService;
    @Autowired
    private AutoimgService autoimgService;
    @Autowired
    private RealseeService realseeService;
    @Autowired
    private JusteasyService justeasyService;
    @Autowired
    private Yun720Service yun720Service;
    @Autowired
    private Think720Service think720Service;
    @Autowired
    private KuleimanService kuleimanService;
    @Autowired
    private IvrpanoService ivrpanoService;
    @Autowired
    private AirpanoService airpanoService;
    @Autowired
    private JianEService jianEService;
    @Autowired
    private XHWService xhwService;

    /**
     * Matches a URL whose file name ends in an underscore, one of the six letters f u l b r d and
     * a single extension with no dot in it. "pano_f.jpg" matches with group 1 "f", and so does
     * "PANO_B.PNG" because the pattern is compiled case-insensitive. "pano_f.tiles.jpg" fails,
     * since the part after "_f." contains another dot.
     */
    private static final String FACE_LETTER_REGEX = ".*?_([fulbrd])\\.[^.]+$";

    @PostMapping("/download")
    public CompletableFuture<String> download(@RequestBody DownloadRequest downloadRequest) {
        // Both objects are created with new on every request and used only by the last two
        // fallback branches. They are separate from the injected akanService and think720Service
        // fields, and Spring performs no injection into them.
        AkanService faceLetterService = new AkanService();
        Think720Service krpanoTileService = new Think720Service();
        // This check runs on the request thread, so a null field returns an already completed
        // future and no background task starts. An empty but non-null URL passes here and is
        // rejected later by validateDownloadRequest.
        if (null == downloadRequest.getProjectName() || null == downloadRequest.getUrl() || null == downloadRequest.getViewName()){
            log.info("有参数值为空");
            return CompletableFuture.completedFuture("Download failed: 无效的下载请求");
        }
        // The request is changed in place, so the log and whichever service runs all see the
        // cleaned names. The regex removes CRLF pairs and lone LFs, turning "a\r\nb" into "ab",
        // but a lone CR is kept.
        downloadRequest.setProjectName(downloadRequest.getProjectName().replaceAll("\r\n|\n",""));
        downloadRequest.setViewName(downloadRequest.getViewName().replaceAll("\r\n|\n",""));
        // supplyAsync with no executor runs on ForkJoinPool.commonPool, and Spring MVC writes the
        // HTTP response when this future completes. Every path inside returns a string rather than
        // completing the future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            // The outer try catches what escapes the inner one, chiefly the
            // IllegalArgumentException from validateDownloadRequest, which yields "Download
            // failed: 无效的下载请求".
            try {
                // 验证请求参数
                validateDownloadRequest(downloadRequest);

                String url = downloadRequest.getUrl();
                // Timing starts after validation, so the logged duration covers only the chosen
                // service's work.
                Instant start = Instant.now();
                // Any exception thrown by a service is logged with its stack trace and turned into
                // "<viewName>_下载失败". Such failures therefore never reach the outer "Download
                // failed" text.
                try {
                        // The first branch whose test passes wins and later tests are skipped, so
                        // branch order decides URLs that carry several keywords. A URL containing
                        // both ".mi." and ".akan." goes to xiaoMiService, because that branch
                        // comes first. Moving a branch can reroute URLs that match it and any
                        // branch after it.
                        if (url.contains(REALSEE_KEYWORD)||
                                url.contains(VRLAB_KEYWORD)||
                                url.contains(GLOBAL_REALSEE_KEYWORD)) {
                            realseeService.downloadImage(downloadRequest);
                        }
                      else if (url.contains(BITAUTOIMG_KEYWORD)){
                            yicheService.downloadImage(downloadRequest);
                        }else if (url.contains(KE_KEYWORD)){
                            beikeNKService.downloadImage(downloadRequest);
                        }else if (url.contains(HONGYAN_KEYWORD)){
                            hongYanService.downloadImage(downloadRequest);
                        }else if (url.contains(MDV_KEYWORD)){
                            meraviglieDiVeneziaService.downloadImage(downloadRequest);
                        }else if (url.contains(QNSHOW_KEYWORD)){
                            qnService.downloadImage(downloadRequest);
                        }else if(url.contains(JUSTEASY_KEYWORD)){
                            jianEService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(MI_KEYWORD)){
                            xiaoMiService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(STATIC720_KEYWORD) || url.contains(YUN720_KEYWORD)){
                            yun720Service.downloadImage(downloadRequest);
                        }else if(url.contains(CHANGZHENG_KEYWORD) ||
                                 url.contains(GYXGT_KEYWORD)      ||
                                 url.contains(THINK720_KEYWORD)   ||
                                 url.contains(XR720_KEYWORD)      ||
                                 url.contains(TL720_KEYWORD)      ||
                                 url.contains(FARSEE2_KEYWORD)    ||
                                 url.contains(YJ720_KEYWORD)      ||
                                 url.contains(ZGYVRQJ_KEYWORD)    ||
                                 url.contains(HOTELGRAPHY_KEYWORD)){
                            think720Service.downloadImage(downloadRequest);
                        }
                        else if(url.contains(KULEIMAN_KEYWORD)){
                            kuleimanService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(IVRPANO_KEYWORD)||url.contains(GOOD360VR_KEYWORD)){
                            ivrpanoService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(AIRPANO_KEYWORD)){
                            airpanoService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(AUTOIMG_KEYWORD)){
                            autoimgService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(KUJIALE_KEYWORD)){
                            kujialeService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(VJIA3_KEYWORD)){
                            vJia3.downloadImage(downloadRequest);
                        }
                        else if(url.contains(OM_KEYWORD) || url.contains(WDSVIP_KEYWORD)){
                            omService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(D663_KEYWORD)){
                            d663Service.downloadImage(downloadRequest);
                        }
                        else if(url.contains(JINFUYUN_KEYWORD)){
                            jinfuyun.downloadImage(downloadRequest);
                        }
                        else if(url.contains(BCEBOS_KEYWORD)){
                            baiduVrService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(SHINEWONDER_KEYWORD)){
                            xuanyunService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(DNEST3_KEYWORD)){
                            lejuService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(AMAZONAWS_KEYWORD)){
                            qwhouseService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(BDIMG_KEYWORD)){
                            baiduStreetService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(JT720_KEYWORD)){
                            zzjtService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(CUNTUYUN_KEYWORD) || url.contains(LZMUSEUM_KEYWORD)){
                            cuntuyunService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(REAL720_KEYWORD)){
                            qjzxService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(WEIDIMING_KEYWORD) || url.contains(MAPYEAH001_KEYWORD)){
                            dmwsjService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(VR0123_KEYWORD)){
                            hunan360.downloadImage(downloadRequest);
                        }
                        else if(url.contains(ZUODAOYUN_KEYWORD)){
                            zdyService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(VRVR720_KEYWORD) || url.contains(VRA_KEYWORD)){
                            qjxcService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(UPVR_KEYWORD)){
                            upvrService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(VRQJCS_KEYWORD)){
                            qjcsService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(VRYUN360_KEYWORD)){
                            qjyService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(ZAN1000_KEYWORD)){
                            hyxnkjService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(MIL_KEYWORD)){
                            jwztzlService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(SMARTMUSEUM_KEYWORD)){
                            wbsxService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(DUNHUANG_KEYWORD)){
                            mgkService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(DUOMOWANG_KEYWORD)){
                            dmwService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(ZX123_KEYWORD) || url.contains(IJOYER_KEYWORD)){
                            zxtService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(WLWNO1_KEYWORD)){
                            wlwno1Service.downloadImage(downloadRequest);
                        }
                         else if(url.contains(XIAOHONGWU_KEYWORD)){
                            xhwService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(SEMMACHINERY_KEYWORD) ||
                                url.contains(QNSHOW_KEYWORD) ||
                                url.contains(HKVRDATA_KEYWORD)||
                                url.contains(AKAN_KEYWORD) ||
                                url.contains(CSMJZS_KEYWORD) ||
                                url.contains(RIFENG_KEYWORD) ||
                                url.contains(YAOXINGJIA_KEYWORD)||
                                url.contains(A720_KEYWORD)){
                            akanService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(DOUHUIAI_KEYWORD)){
                            douhuiService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(LYJ_KEYWORD) || url.contains(ALI_KEYWORD)){
                            lyjService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(CITIES360_KEYWORD)|| url.contains(GIGA360_KEYWORD)){
                            cities360.downloadImage(downloadRequest);
                        }
                        else if(url.contains(HE29_KEYWORD)){
                            he29Service.downloadImage(downloadRequest);
                        }
                        else if(url.contains(QUANJING_KEYWORD)){
                            quanjingService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(GOOGLEAPIS_KEYWORD) || url.contains(GOOGLE_KEYWORD) || url.contains(GOOGLEUSERCONTENT_KEYWORD)){
                            googleMapService.downloadImage(downloadRequest);
                        }
                        else if(url.contains(CDSTM_KEYWORD)){
                            cdstmService.downloadImage(downloadRequest);
                        }else if(isKrpanoTileUrl(url)||url.contains("linked-reality")){
                            krpanoTileService.downloadImage(downloadRequest);
                        }else if(isFaceLetterUrl(url)||url.contains(".aliyuncs.")){
                            faceLetterService.downloadImage(downloadRequest);
                        }
                        else {
                            // Returns "<viewName>_未知平台" without the timing log; the outer try sees
                            // no exception from this path.
                            log.warn("未知平台");
                            return downloadRequest.getViewName()+"_未知平台";
                          }
                      } catch (Exception e){
                          // Logs the full exception and keeps the view name in the result, so a
                          // caller sending several views can tell which one failed.
                          log.error("下载过程中发生错误", e);
                        return downloadRequest.getViewName()+"_下载失败";
                    }

                    Instant end = Instant.now();
                    Duration timeElapsed = Duration.between(start, end);
                    // Milliseconds are divided by 1000 in long arithmetic and truncated, so 1999
                    // ms logs as 1 second and 999 ms as 0.
                    log.info(downloadRequest.getProjectName() + "/" + downloadRequest.getViewName() + " 下载完成，耗时: " + timeElapsed.toMillis()/1000 + " 秒钟");
                    // Reached only when the chosen service returned without throwing.
                    return downloadRequest.getViewName()+"_下载成功";
                } catch (Exception e){
                // String concatenation prints a null exception message as "null", giving "Download
                // failed: null".
                return "Download failed: " + e.getMessage();
            }

        });
    }
    /**
     * Compiled once per class load. Pattern is immutable and may be shared across the async
     * threads, while each call below builds its own Matcher because a Matcher holds per-match
     * state.
     */
    private static final Pattern FACE_LETTER_PATTERN = Pattern.compile(FACE_LETTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Guards null and "" first, then uses find, which can match anywhere. Because the regex itself
     * is anchored at the end with $, only the end of the URL decides: "…/img/pano_r.jpg" is true
     * and "…/pano_r.jpg?v=1" is false.
     */
    private boolean isFaceLetterUrl(String url) {
        if (url == null || "".equals(url)) {
            return false;
        }
        Matcher matcher = FACE_LETTER_PATTERN.matcher(url);
        return matcher.find();
    }
  

    /**
     * Expects a path of the form "/<segment ending in a face letter>/l<n>/<n>/l<n>_<same
     * letter>_<n>_<n>.<jpg|png|jpeg>" at the very end of the URL. "/pano_f/l2/3/l2_f_3_4.jpg"
     * matches. "/pano_f/l2/3/l2_b_3_4.jpg" fails, since the back-reference \1 demands the same
     * letter twice. A trailing query string also fails because of $.
     */
    private static final String KRPANO_TILE_REGEX = "/[^/]*?([fulbrd])/l\\d+/\\d+/l\\d+_(\\1)_\\d+_\\d+\\.(jpg|png|jpeg)$";
    private static final Pattern KRPANO_TILE_PATTERN = Pattern.compile(KRPANO_TILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Same empty and null guard as isFaceLetterUrl; find lets the pattern start at any slash in
     * the URL, not only the first path segment.
     */
    private boolean isKrpanoTileUrl(String url) {
        if (url == null || "".equals(url)) {
            return false;
        }
        Matcher matcher = KRPANO_TILE_PATTERN.matcher(url);
        return matcher.find();
    }
    /**
     * 验证下载请求参数是否有效
     * @param downloadRequest 下载请求对象
     */
    private void validateDownloadRequest(DownloadRequest downloadRequest) {
        // Returns quietly only for a non-null request with a non-empty URL. download has already
        // filtered out nulls, so in practice an empty URL is what reaches the throw below.
        if (downloadRequest != null
                && downloadRequest.getUrl()!=null
                && !downloadRequest.getUrl().isEmpty()) return;
        // The whole request is logged via its toString to help diagnose the rejected input, before
        // the exception is handed to the outer catch in download.
        log.error("无效的下载请求,{}", downloadRequest);
        throw new IllegalArgumentException("无效的下载请求");
    }
}
