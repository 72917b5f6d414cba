/*
 * Checks for a newer release on one background thread, offers it in a dialog, optionally sends the
 * user to the unknown-sources setting, then downloads and prepares an install session and offers
 * to commit it. The fields working, offer, permissionRelease and stagedSession together act as a
 * guard so only one update flow runs at a time. Background work reaches them only through
 * runOnUiThread. The constructor restores a release awaiting permission from saved state,
 * saveState stores it again, handleActivityResult resumes after the settings screen, and close
 * tears everything down.
 */
package com.norrito.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在线更新：下载与校验在后台执行，完成后再打开系统安装界面。
 */
public final class AppUpdater implements AutoCloseable {

    /**
     * Request code that ties the settings screen's result back to handleActivityResult.
     */
    private static final int INSTALL_PERMISSION = 26401;
    private static final String PENDING_RELEASE = "norrito.pendingRelease";

    private final Activity activity;
    /**
     * One thread runs checks and downloads one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PackageInfo installed;
    private AlertDialog offer;
    private UpdateClient.Release permissionRelease;
    /**
     * Session id of a prepared but uncommitted install, or -1 when none is staged.
     */
    private int stagedSession = -1;
    /**
     * True while a check or download is running; cleared on the main thread when its result is
     * delivered.
     */
    private boolean working;

    public AppUpdater(Activity activity, Bundle state) {
        this.activity = activity;
        installed = UpdateClient.installed(activity);
        if (state != null) {
            // Restores the release that was waiting on the settings screen when the activity was
            // recreated, so handleActivityResult can still continue it.
            permissionRelease = UpdateClient.Release.restore(state.getBundle(PENDING_RELEASE));
        }
    }

    public String version() {
        return installed.versionName;
    }

    public void saveState(Bundle state) {
        if (permissionRelease != null) state.putBundle(PENDING_RELEASE, permissionRelease.snapshot());
    }

    public void check() {
        check(true);
    }

    public void checkOnLaunch() {
        SharedPreferences prefs = activity.getSharedPreferences("norrito_updates", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String key = "checked:" + version();
        long last = prefs.getLong(key, 0);
        // Skips if the last check for this version was under four hours (14,400,000 ms) ago; a
        // stored time in the future, as after a clock change, forces a new check. The key includes
        // the version name, so a newly installed version checks at once.
        if (now >= last && now - last < 4 * 60 * 60 * 1000) return;
        // The time is stored before checking, so a failed check still counts toward the four-hour
        // wait.
        prefs.edit().putLong(key, now).apply();
        check(false);
    }

    private void check(boolean interactive) {
        // Any of these means an update flow is already under way; manual checks say so, launch
        // checks stay silent.
        if (working || stagedSession != -1 || permissionRelease != null || offer != null) {
            if (interactive) message("正在处理更新");
            return;
        }
        working = true;
        if (interactive) message("正在检查更新");
        executor.execute(() -> {
            try {
                UpdateClient.Release release = UpdateClient.latest();
                deliver(() -> showRelease(release, interactive));
            } catch (IOException unavailable) {
                deliver(() -> {
                    if (interactive) message("暂时无法检查更新，请稍后重试");
                });
            }
        });
    }

    public void handleActivityResult(int requestCode) {
        // Clears the pending release before acting so the guard in check no longer blocks, then
        // rechecks the permission since the user may have left it off.
        if (requestCode != INSTALL_PERMISSION || permissionRelease == null) return;
        UpdateClient.Release release = permissionRelease;
        permissionRelease = null;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(release);
        } else {
            message("开启安装权限后，可再次检查更新");
        }
    }

    private void showRelease(UpdateClient.Release release, boolean interactive) {
        // A release that is not newer is reported only for manual checks.
        if (release.versionCode() <= UpdateClient.versionCode(installed)) {
            if (interactive) message("当前已是最新版本");
            return;
        }
        offer = new AlertDialog.Builder(activity)
                .setTitle("饭宝 " + release.versionName() + " 可更新")
                .setMessage("当前版本 " + version() + "。下载后可在系统安装界面确认更新。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (dialog, which) -> requestInstallPermission(release))
                .create();
        // Clearing offer on dismiss lets later checks pass the guard again.
        offer.setOnDismissListener(dialog -> offer = null);
        offer.show();
    }

    private void requestInstallPermission(UpdateClient.Release release) {
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(release);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("允许饭宝安装更新")
                .setMessage("首次在线更新需要开启系统的「允许来自此来源的应用」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // Recorded before opening settings so saveState can keep it across recreation;
                    // reset if the screen cannot be opened.
                    permissionRelease = release;
                    try {
                        activity.startActivityForResult(settings, INSTALL_PERMISSION);
                    } catch (ActivityNotFoundException | SecurityException unavailable) {
                        permissionRelease = null;
                        message("此设备无法打开安装权限设置");
                    }
                })
                .show();
    }

    private void download(UpdateClient.Release release) {
        if (working || stagedSession != -1) return;
        working = true;
        message("正在下载并校验更新");
        executor.execute(() -> {
            try {
                Context app = activity.getApplicationContext();
                int sessionId = UpdateClient.prepare(app, release);
                // Uses runOnUiThread directly rather than deliver so that, if the activity is
                // finishing or destroyed, the prepared session is abandoned instead of left open.
                activity.runOnUiThread(() -> {
                    working = false;
                    if (!active()) {
                        UpdateClient.abandon(activity, sessionId);
                    } else {
                        showInstall(release, sessionId);
                    }
                });
            } catch (IOException | RuntimeException failure) {
                deliver(() -> message("下载或校验失败，请重试"));
            }
        });
    }

    private void showInstall(UpdateClient.Release release, int sessionId) {
        stagedSession = sessionId;
        AlertDialog ready = new AlertDialog.Builder(activity)
                .setTitle("更新已就绪")
                .setMessage("已校验饭宝 " + release.versionName() + " 的安装包。")
                .setNegativeButton("取消", null)
                .setPositiveButton("安装更新", (dialog, which) -> commit(sessionId))
                .create();
        // Dismiss also follows the install button, but commit has already reset stagedSession, so
        // discard's check fails and the committed session is kept; only cancelling or otherwise
        // closing the dialog abandons it.
        ready.setOnDismissListener(dialog -> discard(sessionId));
        ready.show();
    }

    private void commit(int sessionId) {
        stagedSession = -1;
        try {
            UpdateClient.commit(activity, sessionId);
        } catch (IOException | RuntimeException failure) {
            // A failed commit abandons the session so it is not left staged.
            UpdateClient.abandon(activity, sessionId);
            message("系统未能打开更新，请重试");
        }
    }

    private void discard(int sessionId) {
        // The sign check lets close call this when nothing is staged (-1), and the equality check
        // ignores ids that are no longer staged.
        if (sessionId >= 0 && stagedSession == sessionId) {
            stagedSession = -1;
            UpdateClient.abandon(activity, sessionId);
        }
    }

    private boolean active() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void deliver(Runnable work) {
        activity.runOnUiThread(() -> {
            working = false;
            // working is reset even when the activity is gone, but the work runs only while it is
            // still active.
            if (active()) work.run();
        });
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void close() {
        // Interrupts any running check or download, then dismisses the offer and abandons a staged
        // session.
        executor.shutdownNow();
        if (offer != null) offer.dismiss();
        discard(stagedSession);
    }
}
