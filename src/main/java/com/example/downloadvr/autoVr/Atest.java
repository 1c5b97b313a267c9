/*
 * Downloads one image tile over HTTPS into a local file, and converts a PNG into a maximum-quality
 * JPG. main first calls useDefaultTrust, which installs a JVM-wide default socket factory whose
 * trust manager hands every check to the platform's default one, so it must run before the
 * connection is opened. The download streams the response body into the working directory in 8 KB
 * chunks. png2jpg redraws the decoded image into an RGB buffer and writes it through an explicit
 * JPEG writer, and convertSamplePng only feeds it a fixed pair of paths.
 */
package com.example.downloadvr.autoVr;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Atest {

    public static void useDefaultTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory load the platform's default trust store.
        tmf.init((KeyStore) null);
        // The first manager is cast to X509TrustManager, and the anonymous wrapper below forwards
        // each call to it unchanged.
        final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager[] defaultTrust = new TrustManager[] {new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTm.getAcceptedIssuers();
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                defaultTm.checkClientTrusted(certs, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                defaultTm.checkServerTrusted(certs, authType);
            }
        }};

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, defaultTrust, new SecureRandom());
        // This affects every HttpsURLConnection created afterwards in this JVM, but not
        // connections that are already open.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        // Reading the current default verifier and setting it back leaves hostname checking as it
        // was.
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
    }

    /**
     * The finally block disconnects on every path, including the early returns.
     */
    public static void main(String[] args) throws Exception {
        useDefaultTrust(); // 配置证书校验
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://cloudflare1.360gigapixels.com/pano/sampleuser/01603645_PICC-jpg/cube/right/tile/512/2/2/1.jpg?orig=");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // getResponseCode sends the request, and any status other than 200 returns before the
            // output file is created.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                System.err.println("访问无效，响应码：" + responseCode + " for URL: " + url);
                return;
            }

            Path minFilePath = Paths.get("AAA.jpeg");
            // Both streams close when the block ends, and an existing AAA.jpeg is truncated and
            // overwritten.
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 8192); FileOutputStream fileOutputStream = new FileOutputStream(minFilePath.toFile())) {
                byte[] dataBuffer = new byte[8192];
                int bytesRead;
                // read returns -1 at end of stream, and only bytesRead bytes are written because
                // the last chunk is usually only partly filled.
                while ((bytesRead = in.read(dataBuffer, 0, 8192)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
                log.info("图片下载完成，保存路径：AAA.jpeg");
            } catch (IOException e) {
                // A failure mid-copy is only printed, so a partly written file can stay on disk.
                System.err.println("A: " + e.getMessage());
            }
        } catch (Exception e) {
            System.err.println("B: " + e.getMessage());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Ignores args and converts one fixed PNG into a JPG with the same base name in the same
     * folder.
     */
    public static void convertSamplePng(String[] args) throws IOException {
        final String inputImagePath = "E:\\bak\\WeChat Files\\wxid_sampleuser\\FileStorage\\File\\2024-10\\全景六面图下载\\20250101A（谷歌街景）\\20250101A（谷歌街景）_DDD.png";
        final String outputImagePath = "E:\\bak\\WeChat Files\\wxid_sampleuser\\FileStorage\\File\\2024-10\\全景六面图下载\\20250101A（谷歌街景）\\20250101A（谷歌街景）_DDD.jpg";

        png2jpg(inputImagePath, outputImagePath);
    }

    /**
     * Prints the stack trace of any IOException, then rethrows it so callers still see the
     * failure.
     */
    public static void png2jpg(String inputImagePath, String outputImagePath) throws IOException {
        // A fresh TYPE_INT_RGB buffer has no alpha channel and starts with all pixels zero, so
        // transparent PNG areas come out black in the JPG.
        try {
            // 读取PNG图像文件
            BufferedImage pngImage = ImageIO.read(new File(inputImagePath));

            // 创建一个新的BufferedImage对象，类型为TYPE_INT_RGB
            BufferedImage jpgImage = new BufferedImage(pngImage.getWidth(), pngImage.getHeight(), BufferedImage.TYPE_INT_RGB);

            // 将PNG图像转换为JPG格式
            jpgImage.createGraphics().drawImage(pngImage, 0, 0, null);

            // 保存为JPG文件
            File outputFile = new File(outputImagePath);

            // 使用ImageWriter写入图像
            ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            // The finally block closes this stream and disposes the writer even if write throws.
            ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile);
            try {
                jpgWriter.setOutput(ios);

                // 设置JPG编码参数（例如质量）
                ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
                // ImageWriteParam accepts setCompressionQuality only after the mode is set to
                // MODE_EXPLICIT.
                jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                jpgWriteParam.setCompressionQuality(1.0f); // 设置JPG质量为最高

                // 写出图像
                jpgWriter.write(null, new IIOImage(jpgImage, null, null), jpgWriteParam);
            } finally {
                // 清理资源
                ios.close();
                jpgWriter.dispose();
            }

            log.info("PNG image has been converted to JPG successfully.");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
