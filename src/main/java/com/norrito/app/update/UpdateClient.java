/*
 * Checks an HTTPS endpoint for a newer release and downloads its APK into a cache file, hashing it
 * on the fly and rejecting a wrong size or SHA-256. It then confirms that the archive has the same
 * package name and the same set of signing certificates as the installed app, with the advertised
 * version, and that it is newer. Only then does it copy the file into a PackageInstaller session.
 * Callers go latest(), then prepare(), which returns a session id, then commit() or abandon() with
 * that id. The temp file is deleted whether staging succeeds or fails, since the session keeps its
 * own copy.
 */
package com.norrito.app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateClient {
    /**
     * Every request goes to this origin, and apkUrl builds the download path from versionCode
     * alone.
     */
    private static final String ORIGIN = "https://updates.example";
    /**
     * The manifest body is capped at 16,384 bytes, and copy throws as soon as more arrive.
     */
    private static final int MANIFEST_LIMIT = 16 * 1024;
    /**
     * The upper bound for an advertised APK size is 536,870,912 bytes (512 MiB).
     */
    private static final long APK_LIMIT = 512L * 1024L * 1024L;
    /**
     * Lowercase digits make hex() output comparable with the lowercase-only sha256 pattern below.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Every Release that exists has passed the compact constructor's checks, and restore relies on
     * that to turn bad stored data into null.
     */
    record Release(int versionCode, String versionName, long size, String sha256) {
        Release {
            // A blank name or one over 32 chars is rejected, and sha256 must be exactly 64
            // lowercase hex characters, so an uppercase digest fails.
            if (versionCode < 1 || versionName.trim().isEmpty() || versionName.length() > 32
                    || size < 1 || size > APK_LIMIT || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid release info");
            }
        }

        String apkUrl() {
            return ORIGIN + "/app/releases/norrito-" + versionCode + ".apk";
        }

        /**
         * These keys must match the ones restore reads back.
         */
        Bundle snapshot() {
            Bundle bundle = new Bundle();
            bundle.putInt("code", versionCode);
            bundle.putString("name", versionName);
            bundle.putLong("size", size);
            bundle.putString("sha256", sha256);
            return bundle;
        }

        /**
         * A missing "code" key reads as 0, which fails versionCode < 1, so an incomplete bundle
         * yields null rather than an exception.
         */
        static Release restore(Bundle bundle) {
            if (bundle == null) return null;
            try {
                return new Release(bundle.getInt("code"), bundle.getString("name", ""),
                        bundle.getLong("size"), bundle.getString("sha256", ""));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
    }

    /**
     * Requires HTTP 200 and reads at most MANIFEST_LIMIT bytes. JSON errors and constructor
     * rejections are rethrown as IOException, so callers handle a single failure type.
     */
    static Release latest() throws IOException {
        HttpsURLConnection connection = connect(ORIGIN + "/api/app/latest");
        try (InputStream raw = response(connection); ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            copy(raw, body, MANIFEST_LIMIT, null);
            JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            return new Release(json.getInt("versionCode"), json.getString("versionName"),
                    json.getLong("size"), json.getString("sha256"));
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("Invalid update response", exception);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Requests signing data so verifyArchive can compare signers. The app's own package always
     * exists, so NameNotFoundException is treated as an impossible state.
     */
    static PackageInfo installed(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), signingFlags());
        } catch (PackageManager.NameNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * On API 28+ the long code includes the major bits, while older releases only have the int
     * field.
     */
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Order matters: the bytes are hashed first, then the archive metadata is checked, then it is
     * staged. Any throw skips the later steps and the finally deletes the temp file.
     */
    static int prepare(Context context, Release release) throws IOException {
        File apk = File.createTempFile("norrito-update-", ".apk", context.getCacheDir());
        try {
            download(release, apk);
            verifyArchive(context, release, apk);
            return stageSession(context, apk, release.size());
        } finally {
            apk.delete();
        }
    }

    /**
     * The request code is sessionId, so different sessions get distinct PendingIntents. The
     * installer adds status extras to the intent, which requires FLAG_MUTABLE on API 31+.
     */
    static void commit(Context context, int sessionId) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        Intent result = new Intent(context, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent callback = PendingIntent.getBroadcast(context, sessionId, result, flags);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            session.commit(callback.getIntentSender());
        }
    }

    /**
     * Exceptions for an unknown or already finished session are swallowed, so callers can abandon
     * without checking state.
     */
    static void abandon(Context context, int sessionId) {
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Creates a session for this package with the declared size and, on API 31+, always demands
     * user confirmation. Any failure while writing abandons the session before rethrowing, so no
     * half-written session is left behind.
     */
    private static int stageSession(Context context, File apk, long size) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName());
        parameters.setSize(size);
        if (Build.VERSION.SDK_INT >= 31) {
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(parameters);
        try (PackageInstaller.Session session = installer.openSession(sessionId);
             InputStream input = new FileInputStream(apk);
             OutputStream output = session.openWrite("base.apk", 0, size)) {
            // The limit equals size, so a longer file throws inside copy and a shorter one fails
            // this count check.
            if (copy(input, output, size, null) != size) throw new IOException("Incomplete staged APK");
            // Flushes the written bytes to the session before the streams close.
            session.fsync(output);
        } catch (IOException | RuntimeException exception) {
            abandon(context, sessionId);
            throw exception;
        }
        return sessionId;
    }

    /**
     * The digest is updated in the same pass as the file write, and both the exact byte count and
     * the hex digest must match the manifest.
     */
    private static void download(Release release, File output) throws IOException {
        MessageDigest digest = sha256();
        HttpsURLConnection connection = connect(release.apkUrl());
        try (InputStream input = response(connection); OutputStream stream = new FileOutputStream(output)) {
            long written = copy(input, stream, release.size(), digest);
            if (written != release.size() || !release.sha256().equals(hex(digest.digest()))) {
                throw new IOException("APK size or checksum mismatch");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The version code must equal the manifest's and be strictly greater than the installed one.
     * For example, installed 41 with release 42 passes, while release 41 is rejected even though
     * it matches the manifest.
     */
    private static void verifyArchive(Context context, Release release, File apk) throws IOException {
        PackageInfo current = installed(context);
        PackageInfo candidate = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (candidate == null || !current.packageName.equals(candidate.packageName)
                || versionCode(candidate) != release.versionCode()
                || versionCode(candidate) <= versionCode(current)
                || !release.versionName().equals(candidate.versionName)) {
            throw new IOException("APK identity or version mismatch");
        }
        // The downloaded APK must carry exactly the installed app's signing certificates.
        Signature[] installedSigners = signers(current);
        Signature[] candidateSigners = signers(candidate);
        // An empty installed set is rejected, so two empty signer sets can never count as a match.
        if (installedSigners.length == 0
                || !new HashSet<>(Arrays.asList(installedSigners)).equals(new HashSet<>(Arrays.asList(candidateSigners)))) {
            throw new IOException("APK signing certificate mismatch");
        }
    }

    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Uses signingInfo on API 28+ when present, otherwise the legacy signatures field, and turns
     * null into an empty array.
     */
    private static Signature[] signers(PackageInfo info) {
        Signature[] signers = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        return signers == null ? new Signature[0] : signers;
    }

    private static HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // 8 s to connect and 12 s for each blocking read.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        // Redirects are not followed, so a 3xx reaches response() and fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    private static InputStream response(HttpsURLConnection connection) throws IOException {
        // Any status other than 200 fails, including 204 or 206.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unexpected HTTP status");
        }
        return connection.getInputStream();
    }

    // Copies the whole stream, failing once more than limit bytes arrive; returns the byte count.
    private static long copy(InputStream input, OutputStream output, long limit, MessageDigest digest)
            throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Interruption is only noticed between reads, so a blocked read still waits for the
            // read timeout.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += read;
            // The limit is checked before writing, so no bytes past it reach the output or the
            // digest.
            if (total > limit) throw new IOException("Response exceeds advertised limit");
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
        return total;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so its absence is treated as an impossible
            // state.
            throw new AssertionError(exception);
        }
    }

    private static String hex(byte[] value) {
        char[] text = new char[value.length * 2];
        for (int index = 0; index < value.length; index += 1) {
            // Masking maps the signed byte to 0..255, so byte -1 becomes 255 and renders as "ff".
            int unsigned = value[index] & 0xff;
            text[index * 2] = HEX[unsigned >>> 4];
            text[index * 2 + 1] = HEX[unsigned & 0xf];
        }
        return new String(text);
    }
}
