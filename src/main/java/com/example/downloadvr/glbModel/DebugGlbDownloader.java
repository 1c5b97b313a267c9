package com.example.downloadvr.glbModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DebugGlbDownloader {
    // 目标资源URL
    private static final String TARGET_URL = "https://media-t.720static.com/3dmodel/cc4jkztuuu0/6/2e91cebf46a8d0d8af135f4c5989e02c.png";
    // 本地保存路径
    private static final String SAVE_PATH = "D:\\glb_download\\texture.jpg";
    // 超时配置（毫秒）
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public static void main(String[] args) {
        log.info("===== 开始执行GLB资源下载 =====");
        log.info("目标URL：" + TARGET_URL);
        log.info("保存路径：" + SAVE_PATH);

        try {
            downloadWithDebug(TARGET_URL, SAVE_PATH);
            log.info("===== 下载完成！文件路径：" + new File(SAVE_PATH).getAbsolutePath() + " =====");
        } catch (Exception e) {
            System.err.println("===== 下载失败！错误原因如下 =====");
            System.err.println("1. 异常类型：" + e.getClass().getSimpleName());
            System.err.println("2. 异常信息：" + e.getMessage());
            System.err.println("3. 排查建议：");
            // 针对性给出排查建议
            String msg = String.valueOf(e.getMessage());
            if (msg.contains("403")) {
                System.err.println("   - 403拦截：请求头不匹配/IP被风控/Cookie缺失");
                System.err.println("   - 解决：检查Referer/Origin是否正确，或添加浏览器Cookie");
            } else if (e instanceof SocketTimeoutException && msg.toLowerCase().contains("connect timed out")) {
                System.err.println("   - 连接超时：网络不通/目标服务器不可达");
                System.err.println("   - 解决：检查网络，或增大CONNECT_TIMEOUT值");
            } else if (e instanceof FileNotFoundException) {
                System.err.println("   - 文件路径错误：保存路径无写入权限/路径不存在");
                System.err.println("   - 解决：更换保存路径（如D盘根目录），确保有写入权限");
            }
            e.printStackTrace();
        }
    }

    /**
     * 带详细调试日志的下载方法
     */
    private static void downloadWithDebug(String urlStr, String savePath) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // ========== 步骤1：参数校验 ==========
            log.info("\n【步骤1：参数校验】");
            if (urlStr == null || urlStr.trim().isEmpty()) {
                throw new IllegalArgumentException("目标URL不能为空！");
            }
            if (savePath == null || savePath.trim().isEmpty()) {
                throw new IllegalArgumentException("保存路径不能为空！");
            }
            log.info("参数校验通过");

            // ========== 步骤2：创建网络连接 ==========
            log.info("\n【步骤2：创建网络连接】");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            log.info("连接对象创建成功：" + url.getHost());

            // ========== 步骤3：设置模拟浏览器的请求头 ==========
            log.info("\n【步骤3：设置请求头（模拟浏览器）】");
            setExactBrowserHeaders(conn);
            log.info("请求头设置完成（共" + conn.getRequestProperties().size() + "个请求头）");

            // ========== 配置连接参数 ==========
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);

            // ========== 步骤4：发送请求并获取响应 ==========
            log.info("\n【步骤4：发送请求并检查响应】");
            int responseCode = conn.getResponseCode();
            log.info("服务器响应状态码：" + responseCode);

            // 不同状态码的处理
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 打印响应头（帮助定位403原因）
                log.info("【关键调试】服务器返回的响应头：");
                conn.getHeaderFields().forEach((key, value) -> {
                    if (key != null) {
                        log.info("  " + key + ": " + value);
                    }
                });
                throw new Exception("服务器返回非200状态码：" + responseCode);
            }

            // ========== 步骤5：检查保存路径并创建目录 ==========
            log.info("\n【步骤5：校验保存路径】");
            File saveFile = new File(savePath);
            File parentDir = saveFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                boolean mkdirSuccess = parentDir.mkdirs();
                log.info("创建父目录：" + parentDir.getAbsolutePath() + " → " + (mkdirSuccess ? "成功" : "失败"));
                if (!mkdirSuccess) {
                    throw new Exception("创建保存目录失败！请检查路径权限");
                }
            }
            log.info("保存路径校验通过");

            // ========== 步骤6：读取数据并写入文件 ==========
            log.info("\n【步骤6：下载并保存文件】");
            in = new BufferedInputStream(conn.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(saveFile));

            byte[] buffer = new byte[8192];
            long totalBytes = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                totalBytes += len;
                // 每下载1MB打印一次进度
                if (totalBytes / (1024 * 1024) != (totalBytes - len) / (1024 * 1024)) {
                    log.info("已下载：" + (totalBytes / 1024) + " KB");
                }
            }
            out.flush();
            log.info("文件写入完成，总大小：" + totalBytes + " 字节");

        } finally {
            // ========== 步骤7：关闭资源 ==========
            log.info("\n【步骤7：关闭资源】");
            if (out != null) {
                try { out.close(); } catch (Exception e) { System.err.println("关闭输出流失败：" + e.getMessage()); }
            }
            if (in != null) {
                try { in.close(); } catch (Exception e) { System.err.println("关闭输入流失败：" + e.getMessage()); }
            }
            if (conn != null) {
                conn.disconnect();
                log.info("网络连接已断开");
            }
        }
    }

    /**
     * 设置匹配浏览器的请求头
     */
    private static void setExactBrowserHeaders(HttpURLConnection conn) {
        Map<String, String> headers = new HashMap<>();
        headers.put("authority", "media-t.720static.com");
        headers.put("method", "GET");
        headers.put("scheme", "https");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36");
        headers.put("Sec-Ch-Ua", "\"Google Chrome\";v=\"143\", \"Chromium\";v=\"143\", \"Not A;Brand\";v=\"24\"");
        headers.put("Sec-Ch-Ua-Mobile", "?0");
        headers.put("Sec-Ch-Ua-Platform", "\"Windows\"");
        // Referer/Origin 使用720yun的页面地址
        headers.put("Referer", "https://www.720yun.com/vr/de9j5gwtwa5");
        headers.put("Origin", "https://www.720yun.com");
        headers.put("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8");
        headers.put("Accept-Encoding", "gzip, deflate, br, zstd");
        headers.put("Accept-Language", "zh-CN,zh;q=0.9");
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        headers.put("Priority", "i");
        headers.put("Sec-Fetch-Dest", "image");
        headers.put("Sec-Fetch-Mode", "cors");
        headers.put("Sec-Fetch-Site", "cross-site");

        // 逐个设置并打印
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
            log.info("  设置请求头：" + entry.getKey() + " = " + entry.getValue());
        }
    }
}
