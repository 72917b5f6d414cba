package com.norrito.app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Plays the device's APK parser, which Robolectric lacks: an archive is known by its SHA-256, and
 * every file asked about is recorded by the same hash. Tests fill and clear the two collections.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveParser extends ShadowApplicationPackageManager {
    static final Map<String, PackageInfo> archives = new ConcurrentHashMap<>();
    static final List<String> parsed = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            String hash = sha256(Files.readAllBytes(Paths.get(path)));
            parsed.add(hash);
            return archives.get(hash);
        } catch (IOException unreadable) {
            return null;
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
