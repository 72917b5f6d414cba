/*
 * Runs one test's stub social server and plays everything outside the app: other cooks calling the
 * server directly, the camera, and the captcha-reading side of signing up. The server hands every
 * line it logs to a shared list, which tests search to check requests and to read captcha answers.
 * call makes one HTTPS request per use, and the static helpers build photos and drive the app's
 * screens. Each instance is closed when its test ends.
 */
package com.norrito.app;

import static com.norrito.app.Screen.awaitText;
import static com.norrito.app.Screen.tap;
import static com.norrito.app.Screen.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.norrito.stubs.SocialServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** The social replacement for one test, and what other cooks and the camera do meanwhile. */
final class Stubs implements AutoCloseable {
    /**
     * The server adds lines from its side while tests read them, so every use locks on the list.
     */
    final List<String> log = new ArrayList<>();
    private final SocialServer server;

    Stubs() throws IOException {
        // Binds to the address the stub host name resolves to, on the HTTPS port, with the
        // keystore named by the stubs.keystore property.
        server = SocialServer.start(new InetSocketAddress(InetAddress.getByName("social.example"), 443),
                new File(System.getProperty("stubs.keystore")), "changeit".toCharArray(), line -> {
                    synchronized (log) {
                        log.add(line);
                    }
                });
    }

    @Override public void close() {
        server.stop();
    }

    /**
     * True only for a logged line equal to the argument as a whole.
     */
    boolean logged(String line) {
        synchronized (log) {
            return log.contains(line);
        }
    }

    /** Waits for the server to log the line while the main thread stands still. */
    void awaitLogged(String line) throws InterruptedException {
        // Polls every 20 ms for up to 1000 naps, about 20 seconds; it sleeps instead of idling, so
        // the app's queued main-thread work stays unhandled.
        for (int naps = 0; !logged(line); naps++) {
            if (naps == 1000) throw new AssertionError("the server never logged " + line);
            Thread.sleep(20);
        }
    }

    /** The answer the server logged for the newest captcha. */
    String captcha() {
        synchronized (log) {
            // Searches from the newest line back, so the latest captcha wins; the answer is the
            // line's third space-separated word.
            for (int index = log.size() - 1; index >= 0; index--) {
                if (log.get(index).startsWith("captcha ")) return log.get(index).split(" ")[2];
            }
        }
        throw new AssertionError("no captcha yet");
    }

    /** Another cook signs up from their own phone; gives the session token. */
    String cook(String name) throws Exception {
        // Asks for a captcha and answers it from the log at once, which holds only while no other
        // captcha is fetched in between.
        String id = call("GET", "/auth/captcha", null, null).getString("id");
        return call("POST", "/auth/register", new JSONObject().put("username", name).put("password", "secret-pass")
                .put("challengeId", id).put("answer", captcha()), null).getString("token");
    }

    /** The session token the app keeps. */
    static String token(Activity activity) {
        // Mode 0 is private; an empty string means no session is saved.
        return activity.getSharedPreferences("norrito_session", 0).getString("token", "");
    }

    long id(String token) throws Exception {
        // The server's id for the token's account.
        return call("GET", "/me", null, token).getLong("id");
    }

    JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        // A new connection per call; a token, when given, goes as a bearer header.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://social.example" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 fails the test, naming the method, path and status.
        if (connection.getResponseCode() != 200) throw new AssertionError(method + " " + path + " " + connection.getResponseCode());
        try (InputStream input = connection.getInputStream()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            // An array answer such as [a, b] becomes {"list": [a, b]}, so every caller gets an
            // object.
            return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
        }
    }

    static String post(Stubs stubs, String token, String recipeId, String caption) throws Exception {
        // The caption doubles as the post's clientId, and the photo is sent as Base64 text.
        return stubs.call("POST", "/posts", new JSONObject().put("clientId", caption).put("recipeId", recipeId)
                .put("caption", caption).put("photo", Base64.getEncoder().encodeToString(jpeg(Color.RED, Color.YELLOW))), token)
                .getString("id");
    }

    /** A real JPEG photo, its halves painted in the two colours. */
    static byte[] jpeg(int top, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole picture takes the first colour, then the clip keeps the second colour to rows
        // 120 to 239.
        canvas.drawColor(top);
        canvas.clipRect(0, 120, 320, 240);
        canvas.drawColor(bottom);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** Plays the camera app: writes the photo to the uri the app handed over, then answers OK. */
    static void photograph(Activity activity, byte[] photo) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app hands over the photo's uri in EXTRA_OUTPUT; the camera answers with no data
        // because the photo is already written there.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream stream = activity.getContentResolver().openOutputStream(output)) {
            stream.write(photo);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Screen.idle();
    }

    static void awaitCaptcha(Activity activity) {
        // The captcha has loaded once its image view holds a drawable.
        Screen.await("captcha", () -> ((ImageView) Screen.find(activity, "注册图形验证码")).getDrawable() != null);
    }

    /** Signs up in the app from 我的, reading the captcha's answer off the server's log. */
    void signUp(Activity activity, String name) {
        tap(activity, "我的");
        tap(activity, "登录或注册");
        tap(activity, "注册");
        awaitCaptcha(activity);
        type(activity, "用户名", name);
        type(activity, "密码（至少 8 个字符）", "kitchen-pass");
        // awaitCaptcha above ensures the newest logged captcha is the one on screen.
        type(activity, "图形验证码", captcha());
        tap(activity, "创建账号");
        awaitText(activity, "打开我的空间");
    }
}
