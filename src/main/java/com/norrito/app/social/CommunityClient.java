/*
 * Sends JSON requests over HTTPS to BuildConfig.SOCIAL_ORIGIN and returns the answer as a
 * JSONObject, a JSONArray or raw image bytes. Every public call goes through send, which attaches
 * the stored bearer token if there is one and writes an optional UTF-8 JSON body. A 2xx answer's
 * body is read whole and returned. The token sits in private shared preferences: login stores it,
 * clear removes it, and send removes it itself on a 401. Any other status becomes a Failure
 * carrying the server's "error" text, or a plain IOException naming the status when no such text
 * can be read.
 */
package com.norrito.app.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrito.app.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON to the social server at BuildConfig.SOCIAL_ORIGIN and keeps the session token in the
 * app's private preferences.
 */
public final class CommunityClient {
    private static final String PREF = "norrito_session";
    private static final String TOKEN = "token";
    /**
     * Shared by every call: send reads the token from here on each request, so a login or clear
     * takes effect on the next call.
     */
    private final SharedPreferences prefs;

    /** A message from the server, meant for the user. */
    public static final class Failure extends IOException {
        /**
         * Only send throws this, and only when the error body held a non-empty "error" field.
         * Callers can therefore show its message to the user and treat other IOExceptions as
         * generic failures.
         */
        public Failure(String message) {
            super(message);
        }
    }

    public CommunityClient(Context context) {
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Only checks that a non-empty token is stored, without asking the server; after send clears
     * the token on a 401, this returns false.
     */
    public boolean signedIn() {
        return !prefs.getString(TOKEN, "").isEmpty();
    }

    /** Keeps the token of a register or login answer. */
    public void login(JSONObject answer) throws IOException {
        // A missing "token" key gives an empty string, which is rejected before anything is
        // stored.
        String token = answer.optString("token");
        if (token.isEmpty()) throw new IOException("No session token");
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // send already sees the new token.
        prefs.edit().putString(TOKEN, token).apply();
    }

    public void clear() {
        prefs.edit().remove(TOKEN).apply();
    }

    public JSONObject get(String path) throws IOException {
        return object("GET", path, null);
    }

    /**
     * A JSONException from parsing is rewrapped, so callers only have to handle IOException.
     */
    public JSONObject object(String method, String path, JSONObject body) throws IOException {
        try {
            return new JSONObject(text(send(method, path, body)));
        } catch (JSONException invalid) {
            throw new IOException("Invalid server answer", invalid);
        }
    }

    public JSONArray array(String path) throws IOException {
        return array("GET", path, null);
    }

    /** Posts the body and reads a list back. */
    public JSONArray array(String path, JSONObject body) throws IOException {
        return array("POST", path, body);
    }

    /**
     * Returns the body bytes as received, without decoding them as an image.
     */
    public byte[] image(String path) throws IOException {
        return send("GET", path, null);
    }

    /**
     * Shared by both public array overloads: GET with no body, or POST with one.
     */
    private JSONArray array(String method, String path, JSONObject body) throws IOException {
        try {
            return new JSONArray(text(send(method, path, body)));
        } catch (JSONException invalid) {
            throw new IOException("Invalid server answer", invalid);
        }
    }

    private byte[] send(String method, String path, JSONObject body) throws IOException {
        // The path is appended to the origin as it is. The cast only succeeds when the origin uses
        // https.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BuildConfig.SOCIAL_ORIGIN + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            String token = prefs.getString(TOKEN, "");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request, including any body already written, and waits for
            // the status.
            int status = connection.getResponseCode();
            // Any status from 200 to 299 counts as success. A 204 with an empty body returns zero
            // bytes, which object and array then report as "Invalid server answer".
            if (status / 100 == 2) {
                try (InputStream input = connection.getInputStream()) {
                    return read(input);
                }
            }
            // A 401 means the session is gone, so the token is forgotten before the error is told.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) clear();
            // Stays empty when there is no error stream, when the error body is not JSON, or when
            // it has no "error" field.
            String message = "";
            InputStream error = connection.getErrorStream();
            if (error != null) {
                try (InputStream input = error) {
                    message = new JSONObject(text(read(input))).optString("error");
                } catch (JSONException unreadable) {
                    message = "";
                }
            }
            // For example, a 500 whose body is an HTML page ends as IOException("HTTP 500").
            if (message.isEmpty()) throw new IOException("HTTP " + status);
            throw new Failure(message);
        } finally {
            // Runs on success and on every thrown error, including Failure.
            connection.disconnect();
        }
    }

    /**
     * Reads in 8 KiB blocks until the end of the stream. It does not close the stream; callers
     * wrap it in try-with-resources.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int read;
        while ((read = input.read(block)) != -1) bytes.write(block, 0, read);
        return bytes.toByteArray();
    }

    /**
     * Decodes as UTF-8, matching the charset used for request bodies.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
