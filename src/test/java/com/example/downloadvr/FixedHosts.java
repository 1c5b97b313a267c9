package com.example.downloadvr;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Fixed platform hosts as this machine: a hosts file mapping them (and localhost) to 127.0.0.1, a certificate made now for
 * them in a PKCS12 store that is also the truststore, and the same answers over http on 127.0.0.1:80 and https on :443.
 * {@link #properties} are what a JVM needs to see them. Another test run on this machine may hold a port: it waits for it.
 */
public final class FixedHosts implements AutoCloseable {
    public static final String PASSWORD = "changeit";
    private static final long WAIT = 10 * 60 * 1000;
    public final TileServer http, https;
    public final Map<String, String> properties;

    /** Writes hosts and fixed-hosts.p12 into the folder. */
    public FixedHosts(Path dir, String... hosts) throws Exception {
        Files.createDirectories(dir);
        Path hostsFile = Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + String.join(" ", hosts) + "\n");
        Path store = dir.resolve("fixed-hosts.p12");
        Files.deleteIfExists(store);
        StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        for (String host : hosts) names.append(",dns:").append(host);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.toString(),
                "-storepass", PASSWORD, "-alias", "hosts", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-ext", names.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = new TileServer(bind(80, false));
        HttpsServer secure = (HttpsServer) bind(443, true);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        https = new TileServer(secure);
        properties = Map.of("jdk.net.hosts.file", hostsFile.toString(), "javax.net.ssl.trustStore", store.toString(), "javax.net.ssl.trustStorePassword", PASSWORD);
    }

    private static HttpServer bind(int port, boolean secure) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        for (long end = System.currentTimeMillis() + WAIT; ; Thread.sleep(1000)) {
            try {
                return secure ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** The same generator on both ports. */
    public void serve(Function<String, byte[]> generator) { http.generator = generator; https.generator = generator; }

    /** The same text at the path on both ports. */
    public void text(String path, String body) { http.text(path, body); https.text(path, body); }

    /** The requests of both ports. */
    public List<String> requests() {
        List<String> all = new ArrayList<>(http.requests);
        all.addAll(https.requests);
        return all;
    }

    /** A SOCKS proxy (Debian's microsocks) on 127.0.0.1:port, once it listens; destroy it afterwards. */
    public static Process socks(int port) throws Exception {
        for (long end = System.currentTimeMillis() + WAIT; ; Thread.sleep(1000)) {
            Process socks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", String.valueOf(port))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            for (int tries = 0; socks.isAlive() && tries < 50; tries++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    if (!socks.waitFor(300, TimeUnit.MILLISECONDS)) return socks; // else the port was another's
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            socks.destroy();
            if (System.currentTimeMillis() > end) throw new IOException("microsocks did not start on 127.0.0.1:" + port);
        }
    }

    @Override public void close() { http.close(); https.close(); }
}
