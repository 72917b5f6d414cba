/*
 * Robolectric tests for checking, downloading, verifying and installing app updates against an
 * UpdateServer that serves a release file with a version code and name. Before each test the
 * release bytes are written and served, the installed package gets a signer, and
 * ShadowArchiveParser is told what parsing those exact bytes yields; its static map is keyed by
 * SHA-256, and its parsed list records each hash it parsed. Tests then drive 我的 and the update
 * dialogs and check toasts, installer sessions, started intents and broadcasts. After each test
 * the server stops, the file is deleted, and the shadow's static state and the install permission
 * flag are reset.
 */
package com.norrito.app;

import static com.norrito.app.Screen.shows;
import static com.norrito.app.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrito.app.update.UpdateInstallReceiver;
import com.norrito.stubs.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Online update against the update stub on updates.example. Robolectric plays the device: install
 * permission, settings result, signing certificates, the APK parser (ShadowArchiveParser) and the
 * installer's sessions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveParser.class)
public class UpdateTest {
    /**
     * Two different signer certificates: the installed app's and another.
     */
    private static final Signature OURS = new Signature("308201a2a0030201"), THEIRS = new Signature("308201a2a0030202");
    /**
     * The offer dialog's title and the failure toast that several tests wait for.
     */
    private static final String OFFER = "饭宝 0.2.2 可更新", FAILED = "下载或校验失败，请重试";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private File release;
    private byte[] served;
    private UpdateServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void serveAndLaunch() throws IOException {
        // More than one 32 KiB read, so copying and hashing run over several chunks.
        served = new byte[70_001];
        // (i * 31 + 7) cut to a byte, so i = 1 gives 38; the bytes vary across the file, and one
        // changed byte changes its hash.
        for (int i = 0; i < served.length; i++) served[i] = (byte) (i * 31 + 7);
        release = File.createTempFile("norrito-release-", ".apk");
        Files.write(release.toPath(), served);
        // Offers version code 6, named 0.2.2, against the installed 0.2.1.
        serve(6, "0.2.2");
        // The installed app's signer, which a download must match.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(OURS);
        // Parsing the served bytes yields this package at 6 / 0.2.2 with the same signer, so only
        // the flow under test decides the outcome.
        parses(served, OURS);
        // Launched last, so the app finds the server and the package already set up.
        launch();
    }

    @After public void stop() {
        server.stop();
        release.delete();
        // The shadow's collections are static and would otherwise carry into the next test.
        ShadowArchiveParser.archives.clear();
        ShadowArchiveParser.parsed.clear();
        // Robolectric's reset leaves this static flag as the last test set it.
        packages.setCanRequestPackageInstalls(false);
    }

    @Test public void checkOffersTheNewerReleaseStagesItsVerifiedDownloadAndCommitsIt() {
        packages.setCanRequestPackageInstalls(true);
        tap(activity, "我的");
        assertTrue(shows(activity, "当前版本 0.2.1"));
        tap(activity, "检查更新");
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast());
        awaitDialog(OFFER);
        assertTrue(dialogShows("当前版本 0.2.1。下载后可在系统安装界面确认更新。"));
        press("下载更新");
        awaitDialog("更新已就绪");
        assertTrue(dialogShows("已校验饭宝 0.2.2 的安装包。"));
        // The verified download must be staged in exactly one installer session for this package.
        List<PackageInstaller.SessionInfo> sessions = installer().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.norrito.app", sessions.get(0).getAppPackageName());
        // The file the app checked and then staged held exactly the served bytes.
        assertEquals(List.of(ShadowArchiveParser.sha256(served)), ShadowArchiveParser.parsed);
        press("安装更新");
        // Robolectric's session reports through the IntentSender its commit received.
        List<Intent> reports = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the commit's report, addressed to the app's install receiver.
        Intent report = reports.get(reports.size() - 1);
        assertEquals(new ComponentName(app, UpdateInstallReceiver.class), report.getComponent());
        assertEquals("com.norrito.app.UPDATE_INSTALL", report.getAction());
        // Committing leaves the session in place.
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test public void anEqualReleaseIsAlreadyCurrent() throws IOException {
        // The launch in setup made no check, so the manual check below meets this replacement
        // server.
        server.stop();
        // Version 5, named 0.2.1, equals the installed release.
        serve(5, "0.2.1");
        tap(activity, "我的");
        tap(activity, "检查更新");
        awaitToast("当前已是最新版本");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void aBodyUnlikeTheAdvertisedOneFailsAndStagesNothing() throws IOException {
        packages.setCanRequestPackageInstalls(true);
        byte[] altered = served.clone();
        // Flips the lowest bit of one byte in the middle; the other two bodies are one byte longer
        // and one byte shorter.
        altered[40_000] ^= 1;
        // Each body would otherwise pass as the release, so only the size and hash checks can fail it.
        for (byte[] body : List.of(altered, Arrays.copyOf(served, served.length + 1),
                Arrays.copyOf(served, served.length - 1))) {
            Files.write(release.toPath(), body);
            parses(body, OURS);
            download();
            awaitToast(FAILED);
            assertTrue(installer().getAllSessions().isEmpty());
        }
        // No body reached the parser, so the size or hash check stopped each one first.
        assertTrue(ShadowArchiveParser.parsed.isEmpty());
    }

    @Test public void anArchiveFromOtherSignersFailsAndStagesNothing() {
        packages.setCanRequestPackageInstalls(true);
        // The bytes match, but they parse as signed by another signer.
        parses(served, THEIRS);
        download();
        awaitToast(FAILED);
        // The archive was parsed once, after its hash matched, and then refused for its signer.
        assertEquals(List.of(ShadowArchiveParser.sha256(served)), ShadowArchiveParser.parsed);
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test public void withoutInstallPermissionSettingsDecideWhetherTheDownloadGoesOn() {
        IntentForResult settings = askForPermission();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.norrito.app"), settings.intent.getData());
        // Coming back from settings without the permission ends the download with a hint.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("开启安装权限后，可再次检查更新", ShadowToast.getTextOfLatestToast());
        assertTrue(installer().getAllSessions().isEmpty());

        settings = askForPermission();
        packages.setCanRequestPackageInstalls(true);
        // The result is still cancelled, so the app must look at the permission itself before
        // going on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        awaitDialog("更新已就绪");
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test public void launchesCheckAtMostOncePerFourHoursForEachVersion() {
        // Robolectric's clock starts near the epoch, where a never-made check (stored as 0) would
        // still count as recent; a year on, the clock looks like a device's.
        relaunchAfter(Duration.ofDays(365));
        awaitDialog(OFFER);

        // Launching moves Robolectric's clock on by some milliseconds, hence the minute's margin.
        relaunchAfter(Duration.ofHours(4).minusMinutes(1));
        tap(activity, "我的");
        tap(activity, "检查更新");
        // No launch check is running or showing its offer, or this would say 正在处理更新.
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast());
        awaitDialog(OFFER);

        // Another minute puts the four hours behind, and the manual check did not restart them, so
        // the launch checks again.
        relaunchAfter(Duration.ofMinutes(1));
        awaitDialog(OFFER);

        // A different installed version name gets its own allowance, so one minute later the
        // launch checks again.
        packages.getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.2.1.1";
        relaunchAfter(Duration.ofMinutes(1));
        awaitDialog(OFFER);
    }

    @Test public void installerStatusesReachTheUser() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Waiting for the user must make the app start the system's confirmation screen.
        report(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(confirm.getAction(), started.getAction());
        // NEW_TASK is needed because the receiver starts it from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        report(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("更新已取消", ShadowToast.getTextOfLatestToast());
        report(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("系统未能安装更新，请重试", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Success shows no toast and starts nothing.
        report(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void serve(int versionCode, String versionName) throws IOException {
        // Serves the release file with the given version code and name over HTTPS, using the
        // keystore from the stubs.keystore property.
        server = UpdateServer.start(new InetSocketAddress(InetAddress.getByName("updates.example"), 443),
                new File(System.getProperty("stubs.keystore")), "changeit".toCharArray(), release,
                versionCode, versionName);
    }

    private void launch() {
        // setup() creates, starts and resumes the activity; idling then runs what the launch
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.idle();
    }

    private void relaunchAfter(Duration time) {
        // Takes the old activity down fully before time moves on.
        controller.pause().stop().destroy();
        // Idling the main looper for the duration moves Robolectric's clock on by that much.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        launch();
    }

    /** 检查更新 on 我的, then 下载更新 on the offer. */
    private void download() {
        // Taps 我的 only when its button is not already shown, so the loop in one test can call this
        // again.
        if (!shows(activity, "检查更新")) tap(activity, "我的");
        tap(activity, "检查更新");
        awaitDialog(OFFER);
        press("下载更新");
    }

    private IntentForResult askForPermission() {
        download();
        awaitDialog("允许饭宝安装更新");
        press("去设置");
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        return settings;
    }

    /** Delivers an installer status as the system would; Robolectric registers no manifest receivers here. */
    private void report(int status, Intent confirmation) {
        // Shaped like the installer's report: the status and, when given, the confirmation intent.
        Intent result = new Intent("com.norrito.app.UPDATE_INSTALL").setClass(app, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        new UpdateInstallReceiver().onReceive(app, result);
        Screen.idle();
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    private static void parses(byte[] archive, Signature signer) {
        // Version code 6 and name 0.2.2 match what serveAndLaunch offers.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.norrito.app";
        info.setLongVersionCode(6);
        info.versionName = "0.2.2";
        info.signingInfo = signedBy(signer);
        // Keyed by the SHA-256 of the exact bytes, so changed bytes find no entry.
        ShadowArchiveParser.archives.put(ShadowArchiveParser.sha256(archive), info);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        return signing;
    }

    private static void awaitToast(String text) {
        // Polls until the newest toast has exactly this text.
        Screen.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void awaitDialog(String text) {
        Screen.await("dialog " + text, () -> dialogShows(text));
    }

    /** Whether the open dialog shows the text. */
    private static boolean dialogShows(String text) {
        return dialogView(text, TextView.class) != null;
    }

    private static void press(String button) {
        // Fails the test when the showing dialog has no visible button with this text; idles after
        // the click.
        View view = dialogView(button, Button.class);
        assertNotNull("no " + button + " in the dialog", view);
        view.performClick();
        Screen.idle();
    }

    private static View dialogView(String text, Class<? extends TextView> type) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has opened or the newest one is closed.
        if (dialog == null || !dialog.isShowing()) return null;
        for (View view : Screen.views(dialog.getWindow().getDecorView())) {
            // Only visible views of the given type whose whole text equals the argument.
            if (type.isInstance(view) && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        }
        return null;
    }
}
