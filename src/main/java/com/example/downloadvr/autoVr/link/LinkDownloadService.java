/*
 * Resolves a pasted tour link into a plan of scenes, probes single tiles and quality levels, and
 * runs at most one download job at a time that fetches every selected scene, builds cube faces or
 * a panorama, optionally composes it, and saves it. Preview plans are cached per trimmed URL for
 * five minutes. The busy flag is shared by start, discover and imageTool, so these exclude each
 * other. A started job runs on a single-thread executor and fans scenes out to a four-thread pool,
 * tiles to a sixteen-thread pool and composition to a four-thread pool; the first scene failure
 * stops the rest. Callers poll progress through the Job returned by current.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.example.downloadvr.autoVr.link.LinkResolver.CubeLevel;
import com.example.downloadvr.autoVr.link.LinkResolver.Plan;
import com.example.downloadvr.autoVr.link.LinkResolver.Scene;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

@Service
public class LinkDownloadService implements AutoCloseable {
    /**
     * One client serves the resolver and every download, so cancelRequests on it aborts in-flight
     * requests for all of them at once.
     */
    private final BoundedHttp http = new BoundedHttp();
    private final LinkResolver resolver = new LinkResolver(http);
    /**
     * Used by preview level discovery and by measuring the selected level's tile size during a
     * job.
     */
    private final ExecutorService probes = Executors.newFixedThreadPool(4);
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final ExecutorService scenes = Executors.newFixedThreadPool(4);
    /**
     * Shared by all scene threads for tile and face downloads, so sixteen bounds the job's total
     * download concurrency, not each scene's.
     */
    private final ExecutorService downloads = Executors.newFixedThreadPool(16);
    private final ExecutorService faceAssemblers = Executors.newFixedThreadPool(2);
    /**
     * Runs both per-scene composition and imageTool work.
     */
    private final ExecutorService composers = Executors.newFixedThreadPool(4);
    /**
     * Set by start until the job's finally block ends, and by discover and imageTool while they
     * run; compareAndSet makes a second caller fail rather than wait.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Only the latest job is reachable; current(id) rejects any other id.
     */
    private volatile Job current;
    /**
     * The timestamp is taken at construction; preview treats entries older than 300000 ms (five
     * minutes) as stale.
     */
    private static class CachedPlan { final long at=System.currentTimeMillis(); final Plan plan; CachedPlan(Plan p){plan=p;} }
    /**
     * Keyed by the trimmed URL and emptied entirely once it holds 16 entries.
     */
    private final Map<String,CachedPlan> plans = new ConcurrentHashMap<String,CachedPlan>();
    /**
     * A null quality means compatibility mode: width caps the output and qualityIds picks each
     * scene's level. A null sceneIds selects every scene. resumeTaskId must be a canonical UUID
     * string.
     */
    public static class Options { public String url; public String outputDirectory="全景六面图下载"; public int maxScenes=500; public Map<String,String> qualityIds=new HashMap<String,String>(); public boolean offlineTour=false; public boolean resources=false; public int width=2048; public String quality=null; public boolean compose=true; public List<String> sceneIds; public String resumeTaskId; public String trialTaskId; public String feature; }
    /**
     * log keeps the newest 500 lines and persists through TaskStore when more than 1200 ms have
     * passed or the line count is a multiple of 20. Once capped, the size is 500 after each add,
     * so every call persists. failure holds the first scene error; cancelled is set by cancel and
     * close.
     */
    public static class Job { public String id; public String outputDirectory; public String sourceUrl; public long createdAt=System.currentTimeMillis(); public JSONObject requestSnapshot; private transient long lastPersist; public volatile String status="QUEUED", error; public volatile int total, completed; public final AtomicInteger tiles=new AtomicInteger(); public final List<String> logs=new CopyOnWriteArrayList<String>(); public final Map<String,SceneProgress> scenes=new ConcurrentHashMap<String,SceneProgress>(); public void log(String m){String line=LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))+"  "+m;logs.add(line);System.out.println("[全景任务 "+id+"] "+line);if(logs.size()>500)logs.remove(0);long now=System.currentTimeMillis();if(now-lastPersist>1200||logs.size()%20==0){lastPersist=now;TaskStore.save(this);}} public final AtomicBoolean cancelled=new AtomicBoolean(); private final AtomicReference<Throwable> failure=new AtomicReference<Throwable>(); }
    /**
     * download and compose are percentages from 0 to 100, written only through sceneState.
     */
    public static class SceneProgress { public String id,name; public volatile String status="等待", error; public volatile int download, compose; public SceneProgress(String id,String name){this.id=id;this.name=name;} }
    /**
     * Written by preview so a caller can poll analysis progress from another thread.
     */
    public volatile String analysisStatus="等待解析"; public volatile int analyzedScenes,analysisTotal;
    /**
     * Marks the running job cancelled before shutting the pools down, so scene threads stop at
     * their next check as well as through interruption.
     */
    @Override @PreDestroy public void close(){if(current!=null)current.cancelled.set(true);probes.shutdownNow();jobs.shutdownNow();scenes.shutdownNow();downloads.shutdownNow();faceAssemblers.shutdownNow();composers.shutdownNow();http.close();}

    /**
     * Resolves without the preview cache. A generic title is replaced by the browserless title
     * lookup, and if that fails the generic title is kept.
     */
    public Plan metadata(String url)throws Exception{if(url==null||url.trim().isEmpty())throw new IllegalArgumentException("请输入作品链接");String link=url.trim();Plan p=resolver.resolve(link);if(genericTitle(p.title,p.platform))try{p.title=pageTitleFast(link);}catch(Exception ignore){}SceneProducts.describe(p);return p;}
    public String pageTitle(String url)throws Exception{return pageTitle(url,true);}public String pageTitleFast(String url)throws Exception{return pageTitle(url,false);}
    /**
     * Tries the fetched HTML, then the platform API, then PageTitle.parse, then, if browser is
     * true, each captured document in turn. A network failure is rethrown only when no step
     * produced a title.
     */
    private String pageTitle(String url,boolean browser)throws Exception{if(url==null||url.trim().isEmpty())throw new IllegalArgumentException("请输入作品链接");String link=url.trim();String id=PlatformCatalog.detect(link).id;String html=null;IOException fail=null;try{html=http.text(link,link);}catch(IOException e){fail=e;}
        String title=WorkName.fromHtml(html);if(title==null)title=WorkName.fromApi(http,id,link);if(title==null&&html!=null)try{title=PageTitle.parse(html,link);}catch(IOException ignore){}
        if(title==null&&browser)try{for(BrowserCapture.Document d:new BrowserCapture().capture(link)){if(d.body==null)continue;try{title=PageTitle.parse(d.body,link);}catch(IOException ignore){}if(title!=null)break;}}catch(Exception ignore){}if(title==null){if(fail!=null)throw fail;throw new IOException("页面中没有找到作品名称");}return title;}
    /**
     * Also true for the default title that preview and quickTest assign; for platform X that
     * default is "X作品".
     */
    static boolean genericTitle(String title,String platform){if(title==null||title.trim().isEmpty())return true;String t=title.trim();return t.startsWith("{")||t.equals("Project Title")||t.equals("默认分组")||t.equals("默认组")||t.equals(platform+"作品")||PageTitle.placeholder(t);}
    /**
     * Bypasses the cache. A connectivity failure is added to the plan's warnings instead of being
     * thrown.
     */
    public Plan quickTest(String url)throws Exception{Plan p=resolver.resolve(url.trim());if(p.title==null||p.title.trim().isEmpty())p.title=p.platform+"作品";try{QuickConnectivity.check(p,http);}catch(IOException e){p.warnings.add(e.getMessage());}return p;}
    /** 按平台的请求头配置逐个探测单个瓦片，401/403 时换下一个配置。 */
    public JSONObject probeTile(String url,String referer,String platform){JSONObject o=new JSONObject();long start=System.currentTimeMillis();o.put("url",url);
        // Case-insensitive check of the first five characters.
        if(url!=null&&url.regionMatches(true,0,"blob:",0,5)){o.put("ok",false);o.put("browserOnly",true);o.put("error","浏览器内地址（blob:），后台无法访问，需在浏览器中验证");o.put("durationMs",System.currentTimeMillis()-start);return o;}
        String last=null,profile=null;int code=0;String contentType="";
        // Returns on the first success. Only 401 and 403 move on to the next header profile; any
        // other status or an exception ends the loop, keeping the last profile tried.
        for(TileHeaders.Profile p:TileHeaders.profiles(platform,referer,url)){try{BoundedHttp.Tile t=http.tile(url,p.headers);profile=p.name;code=t.code;contentType=t.contentType;if(t.ok()){o.put("ok",true);o.put("profile",p.name);o.put("httpStatus",t.code);if(!t.contentType.isEmpty())o.put("contentType",t.contentType);if(t.length>0)o.put("bytes",t.length);o.put("durationMs",System.currentTimeMillis()-start);return o;}last=t.error();if(t.code!=401&&t.code!=403)break;}catch(Exception e){last=e.getMessage()==null?e.getClass().getSimpleName():e.getMessage();profile=p.name;break;}}
        o.put("ok",false);if(profile!=null)o.put("profile",profile);if(code>0)o.put("httpStatus",code);if(contentType!=null&&!contentType.isEmpty())o.put("contentType",contentType);o.put("error",last==null?"瓦片无法访问":last);o.put("durationMs",System.currentTimeMillis()-start);return o;}

    /**
     * Both methods synchronize on this, so no other preview can refill the entry between the
     * remove and the reload.
     */
    public synchronized Plan freshPreview(String url) throws Exception { if(url!=null)plans.remove(url.trim()); return preview(url); }
    /**
     * Synchronized, so resolutions run one at a time and the analysis fields describe a single
     * URL. A cache hit returns the same Plan object, so scene changes made by discover remain
     * visible to a later start for five minutes.
     */
    public synchronized Plan preview(String url)throws Exception{if(url==null||url.trim().isEmpty())throw new IllegalArgumentException("请粘贴作品链接");url=url.trim();CachedPlan cached=plans.get(url);if(cached!=null&&System.currentTimeMillis()-cached.at<300000L)return cached.plan;analysisStatus="正在读取作品和场景列表";analyzedScenes=0;analysisTotal=0;Plan p=resolver.resolve(url);if(p.title==null||p.title.trim().isEmpty())p.title=p.platform+"作品";analysisTotal=p.scenes.size();analysisStatus="正在并发检查首场景前方向的级别访问状态";
            // A level-check failure becomes a warning and does not fail the preview.
            try{PreviewLevels.discover(p,http,probes);}catch(Exception e){p.warnings.add("级别访问检查："+e.getMessage());}        analyzedScenes=analysisTotal;SceneProducts.describe(p);analysisStatus="解析完成，共 "+analysisTotal+" 个场景";
        if(plans.size()>=16)plans.clear();plans.put(url,new CachedPlan(p));return p;}
    /**
     * Refused while a job holds busy. QualityProbe mutates the cached scene in place, and that
     * choice is what start later downloads.
     */
    public synchronized Scene discover(String url,String id)throws Exception{if(!busy.compareAndSet(false,true))throw new IllegalStateException("请在下载开始前探测清晰度");try{Plan p=preview(url);Scene s=p.scenes.stream().filter(x->x.id.equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("场景不存在"));QualityProbe.discover(s,p.source,http);SceneProducts.describe(p);return s;}finally{busy.set(false);}}
    /**
     * Preview source order: thumbnail, then front face, then the front tile at (1,1) of the
     * smallest cube level, then the sphere. The download is capped at 8 MiB (8<<20) and scaled to
     * 320 through readFace. The temp file is deleted even on failure.
     */
    public byte[] thumbnail(String url,String id)throws Exception{Plan p=preview(url);Scene s=p.scenes.stream().filter(x->x.id.equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("场景不存在"));String u=s.thumbnail;if(u==null)u=s.faces.get("f");if(u==null&&!s.cubeLevels.isEmpty()){CubeLevel low=s.cubeLevels.stream().min(Comparator.comparingInt(x->x.size)).get();u=CubeTileDownloader.url(low,"f",1,1);}if(u==null)u=s.sphere;if(u==null)throw new IOException("原站未提供预览图");Path tmp=Files.createTempFile("vr-preview-",".img");try{Files.write(tmp,http.bytes(u,p.source,8<<20));BufferedImage img=CubeComposer.readFace(tmp,320);ByteArrayOutputStream out=new ByteArrayOutputStream();ImageIO.write(img,"jpg",out);img.flush();return out.toByteArray();}finally{Files.deleteIfExists(tmp);}}
    public Job current(String id){Job j=current;if(j!=null&&j.id.equals(id))return j;throw new IllegalArgumentException("任务不存在");}
    /**
     * Width must be even and within 64–8192, and maxScenes within 1–1000. The resume id is
     * validated before busy is taken, so a bad id never leaves busy set. The JSON round trip
     * stores a detached copy of the options. start returns at once; busy is released only in the
     * job's finally block.
     */
    public Job start(Options o)throws IOException{if(o.url==null||o.outputDirectory==null||o.outputDirectory.trim().isEmpty()||o.maxScenes<1||o.maxScenes>1000||o.width<64||o.width>8192||o.width%2!=0)throw new IllegalArgumentException("请检查链接、目录、场景上限（1～500）和输出宽度（64～8192，偶数）");String jobId=taskId(o.resumeTaskId);if(!busy.compareAndSet(false,true))throw new IllegalStateException("已有任务运行，请等待完成或取消");Job j=new Job();j.id=jobId;j.sourceUrl=o.url;j.requestSnapshot=JSON.parseObject(JSON.toJSONString(o));current=j;j.log("任务创建，清晰度："+(o.quality==null?"兼容模式":o.quality));jobs.submit(()->{Path taskRoot=null;String term="FAILED";ResumeJournal journal=null;Plan p=null;try{
        // Checked before any network or file work, so a missing codec leaves no output folder.
        if(!ImageIO.getImageWritersByFormatName("TIFF").hasNext()||!ImageIO.getImageReadersByFormatName("TIFF").hasNext())throw new IOException("缺少 TIFF 编解码器。请在 IDEA 重新加载 Maven 依赖并重启服务，尚未开始下载。");
        // Selection keeps plan order. total is min(maxScenes, selected), so scenes past the cap
        // get no progress entry and never run. The folder name ends with the first 8 characters of
        // the job id, so resuming with the same id and plan finds the journal. finishedName uses
        // the 1-based index in the full plan, so the third scene becomes "003-name". With compose
        // on, journaled scenes are skipped. A sphere must be exactly 2:1, at most 32768 wide and
        // decodable before it is moved.
        j.log("运行环境：Java "+System.getProperty("java.version")+"；TIFF 编解码器就绪；4路合成");j.status="RESOLVING";j.log("读取作品与场景方案");p=preview(o.url);List<Scene> selected=new ArrayList<Scene>();for(Scene s:p.scenes)if(o.sceneIds==null||o.sceneIds.contains(s.id))selected.add(s);if(selected.isEmpty())throw new IOException("没有选择可下载的场景");check(j);ResumeJournal.key(o.url+"|"+o.quality+"|"+o.width+"|"+o.compose+"|"+new TreeMap<String,String>(o.qualityIds));Path base=Paths.get(o.outputDirectory).toAbsolutePath().normalize();Path root=base.resolve(safe(p.title)+"（"+safe(p.platform)+"）-"+j.id.substring(0,8));Files.createDirectories(root);taskRoot=root;ResumeJournal resume=new ResumeJournal(root);journal=resume;j.outputDirectory=root.toString();Files.write(root.resolve("manifest.json"),JSON.toJSONString(p).getBytes(StandardCharsets.UTF_8));j.total=Math.min(o.maxScenes,selected.size());j.status="DOWNLOADING";j.log("作品："+p.title+"；平台："+p.platform+"；选中 "+j.total+" 个场景");for(int i=0;i<j.total;i++){Scene s=selected.get(i);j.scenes.put(s.id,new SceneProgress(s.id,s.name));}final Plan plan=p;List<CompletableFuture<Void>> futures=new ArrayList<CompletableFuture<Void>>();for(int i=0;i<j.total;i++){final int index=i;futures.add(CompletableFuture.runAsync(()->{try{check(j);long sceneStarted=System.nanoTime();Scene cachedScene=SceneProducts.choose(selected.get(index),o.quality==null?o.qualityIds.get(selected.get(index).id):o.quality);if(cachedScene.qualityNotice!=null)j.log(cachedScene.name+"："+cachedScene.qualityNotice);if(!cachedScene.cubeLevels.isEmpty()&&cachedScene.cubeLevels.get(0).size==0){j.log(cachedScene.name+"：确认所选级别的实际瓦片尺寸");QualityProbe.measureSelected(cachedScene,plan.source,http,probes);}j.log(cachedScene.name+"：级别尺寸确认耗时 "+(System.nanoTime()-sceneStarted)/1_000_000L+" ms");long netStarted=System.nanoTime();String finishedName=String.format("%03d-",plan.scenes.indexOf(selected.get(index))+1)+safe(cachedScene.name);if(o.compose&&resume.complete(cachedScene.id,finishedName)){j.log(cachedScene.name+"：校验已完成文件，跳过下载合成");sceneState(j,cachedScene.id,"完成",100,100,null);synchronized(j){j.completed++;}return;}check(j);Path folder=root.resolve(".work").resolve(finishedName);Files.createDirectories(folder);j.log("开始场景 "+(index+1)+"："+cachedScene.name);sceneState(j,cachedScene.id,"下载中",8,0,null);if(cachedScene.sphere!=null){Path source=folder.resolve("source.part");try{Files.write(source,http.bytes(cachedScene.sphere,plan.source,32<<20));int[] size=CubeComposer.dimensions(source);if(size[0]!=size[1]*2||size[0]>32768)throw new IOException("原图不是有效 2:1 全景");CubeComposer.readFace(source,128).flush();check(j);Files.move(source,folder.resolve("panorama.jpg"),StandardCopyOption.REPLACE_EXISTING);}finally{Files.deleteIfExists(source);}check(j);SceneProducts.finish(root,folder,finishedName);if(o.compose)resume.mark(cachedScene.id,finishedName);SceneProducts.clean(root,folder);j.log(cachedScene.name+"：已保存，临时瓦片已清理");sceneState(j,cachedScene.id,"完成",100,100,null);synchronized(j){j.completed++;}return;}
                    // 级别带 URL 模板时按球面瓦片下载，否则按街景瓦片下载
                    if(!cachedScene.levels.isEmpty()){if(cachedScene.levels.get(0).pattern!=null)SphereDownloader.download(cachedScene,plan.source,folder,o.quality==null?o.width:cachedScene.levels.get(0).width,o.compose,http,downloads,composers,()->j.cancelled.get()||j.failure.get()!=null);else StreetDownloader.download(cachedScene,plan.source,folder,o.quality==null?o.width:cachedScene.levels.get(0).width,o.compose,http,downloads,composers,()->j.cancelled.get()||j.failure.get()!=null);check(j);SceneProducts.finish(root,folder,finishedName);if(o.compose)resume.mark(cachedScene.id,finishedName);SceneProducts.clean(root,folder);j.log(cachedScene.name+"：已保存，临时瓦片已清理");sceneState(j,cachedScene.id,"完成",100,100,null);synchronized(j){j.completed++;}return;}
            // The "tile" message counts tiles across the whole job and is logged every 16th. The
            // cancel supplier also stops when any other scene has failed.
            if(!cachedScene.cubeLevels.isEmpty())CubeTileDownloader.download(cachedScene,plan.source,folder,o.width,http,downloads,faceAssemblers,()->j.cancelled.get()||j.failure.get()!=null,message->{if(message.equals("tile")){int done=j.tiles.incrementAndGet();if(done%16==0)j.log("已完成 "+done+" 张瓦片");}else j.log(cachedScene.name+"："+message);});else downloadFaces(cachedScene,plan.source,folder,j);check(j);j.log(cachedScene.name+"：下载与六面拼接耗时 "+(System.nanoTime()-netStarted)/1_000_000L+" ms");j.log(cachedScene.name+"：探测及六面准备耗时 "+(System.nanoTime()-sceneStarted)/1_000_000L+" ms");
            // With compose on, download shows 100 and compose 5 while the scene waits for a
            // composer.
            sceneState(j,cachedScene.id,o.compose?"合成中":"完成",100,o.compose?5:100,null);
            // The scene thread blocks on get, so a composing scene keeps its scene-pool thread
            // busy until composition ends.
            long queuedAt=System.nanoTime();if(o.compose)composers.submit(()->{
                    j.log(cachedScene.name+"：合成排队 "+(System.nanoTime()-queuedAt)/1_000_000L+" ms");
                    // Native width is four times the front face width: a 1500 px face gives
                    // 6000×3000. Compatibility mode takes min(width, native), e.g. 2048×1024. The
                    // wrapped IOException comes back from get as an ExecutionException and reaches
                    // the scene's catch.
                    try{int sourceFaceWidth=CubeComposer.dimensions(folder.resolve("f.jpg"))[0];int nativeWidth=sourceFaceWidth*4;int output=o.quality==null?Math.min(o.width,nativeWidth):nativeWidth;j.log(cachedScene.name+"：六面就绪，合成 "+output+"×"+(output/2));long composeStarted=System.nanoTime();j.log("合成引擎："+(NativeComposer.executable()==null?"Java":NativeComposer.executable())+"；JPEG 100 / 4:4:4");CubeComposer.compose(folder,folder.resolve("panorama.jpg"),output,()->j.cancelled.get()||j.failure.get()!=null);j.log(cachedScene.name+"：合成耗时 "+(System.nanoTime()-composeStarted)/1_000_000L+" ms");}catch(IOException e){throw new CompletionException(e);}
                }).get();
            // The scene is marked in the journal only after finish returns. The catch below
            // records only the first failure and cancels HTTP requests so the other scenes stop
            // quickly; a failure during cancellation is not recorded.
            check(j);SceneProducts.finish(root,folder,finishedName);if(o.compose)resume.mark(cachedScene.id,finishedName);SceneProducts.clean(root,folder);j.log(cachedScene.name+"：已保存，临时瓦片已清理");sceneState(j,cachedScene.id,"完成",100,100,null);synchronized(j){j.completed++;}
            }catch(Exception e){if(!j.cancelled.get()&&j.failure.compareAndSet(null,e)){j.log("场景失败，停止后续场景："+e.getMessage());http.cancelRequests();}sceneState(j,selected.get(index).id,"失败",0,0,e.getMessage());throw new CompletionException(e);}},scenes));}
        // join throws if any scene failed, which sends control to the job's catch. The offline
        // tour needs composed panoramas; a resource failure is only logged.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();check(j);if(o.offlineTour&&o.compose)OfflineTour.write(root,p.scenes);if(o.resources||o.offlineTour)try{ResourceDownloader.download(root,p,http,j);}catch(Exception e){j.log("热点资源保存失败："+e.getMessage());}
            // The cover comes from the first selected scene's thumbnail, capped at 4 MiB; a
            // failure is only logged.
            if(!selected.isEmpty()&&selected.get(0).thumbnail!=null)try{LocalLibrary.coverBytes(root,http.bytes(selected.get(0).thumbnail,p.source,4<<20));}catch(Exception e){j.log("场景缩略图不可用，使用首张全景图作为封面");}
            // With compose on, the recorded count comes from the journal, which also includes
            // scenes finished in earlier runs.
            LocalLibrary.record(root.getFileName().toString(),p.platform,root,o.compose?resume.count():j.total,o.offlineTour&&o.compose);j.log("资料库已更新："+root);check(j);term="COMPLETED";
        }catch(Exception e){Throwable cause=j.failure.get()==null?e:j.failure.get();while(cause.getCause()!=null&&!(cause instanceof IOException))cause=cause.getCause();j.error=cause.getMessage();j.log("失败/取消："+j.error);term=j.cancelled.get()?"CANCELLED":"FAILED";}finally{
            // Runs on failure and cancel too: incomplete journal entries are dropped, and a
            // partial result is still recorded in the library if any scene finished.
            if(o.compose&&taskRoot!=null&&journal!=null&&p!=null)try{journal.removeIncomplete(p.scenes);if(journal.count()>0)LocalLibrary.record(taskRoot.getFileName().toString(),p.platform,taskRoot,journal.count(),Files.exists(taskRoot.resolve("离线漫游/index.html")));}catch(IOException e){j.log("续传记录整理失败："+e.getMessage());}
            // A cleanup failure turns even a completed job into FAILED and appends to its error.
            if(taskRoot!=null)try{SceneProducts.clean(taskRoot,taskRoot.resolve(".work"));}catch(IOException e){j.error=(j.error==null?"":j.error+"; ")+"临时文件清理失败: "+e.getMessage();term="FAILED";}
            // busy is released last, so a new job cannot start before this job's final status is
            // saved.
            if(taskRoot!=null)try{Files.write(taskRoot.resolve("download.log"),new ArrayList<String>(j.logs),StandardCharsets.UTF_8);}catch(IOException e){j.log("日志文件写入失败："+e.getMessage());}j.status=term;TaskStore.save(j);busy.set(false);}});return j;}
    /**
     * Scene threads notice the flag at their next check or through the downloaders' cancel
     * supplier.
     */
    public Job cancel(String id){Job j=current(id);j.cancelled.set(true);http.cancelRequests();j.log("停止请求已接收，正在终止合成并清理未完成场景");return j;}
    /**
     * Blocks the caller until the work finishes on the composer pool, holding busy so no job can
     * start meanwhile.
     */
    public <T> T imageTool(Callable<T> work)throws Exception{if(!busy.compareAndSet(false,true))throw new IllegalStateException("请等待当前下载或图像处理完成");try{return composers.submit(work).get();}finally{busy.set(false);}}

    /**
     * Each face is capped at 32 MiB. AVIF data is converted to JPEG first. A face must be square,
     * at most 16384 px and decodable before it is moved to name.jpg. The .part file is removed in
     * every case, and join rethrows the first failure.
     */
    void downloadFaces(Scene scene,String referer,Path folder,Job job){List<CompletableFuture<Void>> work=new ArrayList<>();for(String name:LinkResolver.FACES)work.add(CompletableFuture.runAsync(()->{Path part=folder.resolve(name+".part");try{check(job);byte[] raw=http.bytes(scene.faces.get(name),referer,32<<20);Path source=part;if(isAvif(scene.faces.get(name),raw)){Path avif=folder.resolve(name+".avif");Files.write(avif,raw);source=folder.resolve(name+".part.jpg");convertAvif(avif,source);Files.deleteIfExists(avif);}else Files.write(part,raw);int[] z=CubeComposer.dimensions(source);if(z[0]!=z[1]||z[0]>16384)throw new IOException("无效六面图片尺寸");CubeComposer.readFace(source,128).flush();check(job);Files.move(source,folder.resolve(name+".jpg"),StandardCopyOption.REPLACE_EXISTING);}catch(IOException e){throw new CompletionException(e);}finally{try{Files.deleteIfExists(part);}catch(IOException ignore){}}},downloads));CompletableFuture.allOf(work.toArray(new CompletableFuture[0])).join();}
    /**
     * Replaces control characters and <>:"/\|?* with underscores, strips trailing spaces and dots,
     * falls back to "scene" and keeps 60 characters; "a/b. " becomes "a_b".
     */
    static String safe(String s){String r=s==null?"scene":s.replaceAll("[\\x00-\\x1f<>:\"/\\\\|?*]","_").replaceAll("[ .]+$","");if(r.isEmpty())r="scene";return r.substring(0,Math.min(60,r.length()));}
    /**
     * Accepts only the canonical lowercase form: an uppercase UUID parses, but its toString
     * differs, so it is rejected.
     */
    private static String taskId(String resume){if(resume==null||resume.isEmpty())return UUID.randomUUID().toString();try{if(UUID.fromString(resume).toString().equals(resume))return resume;}catch(IllegalArgumentException ignore){}throw new IllegalArgumentException("续传任务编号无效");}
    /**
     * Detected by the .avif extension or by the ISO media brand at bytes 8–11 being "avif" or
     * "avis".
     */
    private static boolean isAvif(String url,byte[] raw){if(url!=null&&url.toLowerCase().endsWith(".avif"))return true;if(raw==null||raw.length<12)return false;String brand=new String(raw,8,4,StandardCharsets.US_ASCII);return brand.equals("avif")||brand.equals("avis");}
    /**
     * Uses a fixed local ffmpeg if present, otherwise ffmpeg from PATH. Merged output is drained
     * so the process cannot block on a full pipe. A nonzero exit or an empty output file fails; an
     * interrupt restores the thread's flag.
     */
    private static void convertAvif(Path in,Path out)throws IOException{String local="C:\\ZTPath\\ffmpeg-7.0.2-full_build\\bin\\ffmpeg.exe";String ffmpeg=Files.exists(Paths.get(local))?local:"ffmpeg";try{Process p=new ProcessBuilder(ffmpeg,"-y","-i",in.toString(),"-q:v","2",out.toString()).redirectErrorStream(true).start();try(InputStream log=p.getInputStream()){byte[] buf=new byte[4096];while(log.read(buf)!=-1){}}int code=p.waitFor();if(code!=0||!Files.exists(out)||Files.size(out)==0)throw new IOException("AVIF 转 JPEG 失败，ffmpeg exit="+code);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("AVIF 转换被中断",e);}}
    /**
     * Ignores ids without a progress entry.
     */
    private static void sceneState(Job j,String id,String status,int download,int compose,String error){SceneProgress s=j.scenes.get(id);if(s==null)return;s.status=status;s.download=download;s.compose=compose;s.error=error;}
    /**
     * Thread interruption also counts as cancellation, which covers pools stopped by close.
     */
    private static void check(Job j)throws InterruptedIOException{if(j.cancelled.get()||j.failure.get()!=null||Thread.currentThread().isInterrupted())throw new InterruptedIOException("任务已取消");}
}
