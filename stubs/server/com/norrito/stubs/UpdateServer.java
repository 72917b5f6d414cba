package com.norrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A replacement for the app's update server, for runs and tests. It offers one release: the
 * manifest describes the release file as it was at start, while the APK route serves the file as it
 * is at request time, so a changed file gives a body that no longer matches the manifest.
 */
public final class UpdateServer {
    private final HttpsServer server;
    private final File release;
    private final String apkPath;
    private final byte[] manifest;

    private UpdateServer(HttpsServer server, File release, int versionCode, byte[] manifest) {
        this.server = server;
        this.release = release;
        this.apkPath = "/app/releases/norrito-" + versionCode + ".apk";
        this.manifest = manifest;
    }

    public static UpdateServer start(InetSocketAddress address, File keystore, char[] password, File release,
            int versionCode, String versionName) throws IOException {
        byte[] bytes = Files.readAllBytes(release.toPath());
        String name = versionName.replace("\\", "\\\\").replace("\"", "\\\"");
        String manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + name + "\",\"size\":"
                + bytes.length + ",\"sha256\":\"" + sha256(bytes) + "\"}";
        UpdateServer update = new UpdateServer(SocialServer.https(address, keystore, password), release,
                versionCode, manifest.getBytes(StandardCharsets.UTF_8));
        update.server.createContext("/", update::handle);
        update.server.start();
        return update;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("updates.example"), 443);
        File keystore = new File(System.getProperty("stubs.keystore", "target/stubs/server.p12"));
        start(address, keystore, "changeit".toCharArray(), new File(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("update stub listening on https://updates.example (" + address + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = manifest;
        if (get && path.equals(apkPath) && release.isFile()) {
            type = "application/vnd.android.package-archive";
            body = Files.readAllBytes(release.toPath());
        } else if (!get || !path.equals("/api/app/latest")) {
            status = 404;
            type = "text/plain; charset=utf-8";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
