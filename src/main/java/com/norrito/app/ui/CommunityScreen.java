/*
 * Runs a community area inside a host activity: sign-in and registration with a captcha, a feed of
 * followed cooks' posts, profiles with follow counts, recipe comment threads, photo posts made
 * from the camera, and AI recipes generated from an ingredients photo. Navigation is a stack of
 * Route values in history, and render rebuilds the whole view tree for the top route. Each render
 * bumps a generation counter, so callbacks from background work started for an older page are
 * dropped. Network work runs on one three-thread pool, and image downloads run on another that
 * feeds a byte-bounded LRU cache. Camera and picker results come back through photoResult. Drafts,
 * AI form text and the route stack survive recreation through saveState and restore, and close
 * stops both pools.
 */
package com.norrito.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norrito.app.R;
import com.norrito.app.data.GeneratedRecipe;
import com.norrito.app.data.Recipe;
import com.norrito.app.data.RecipeSource;
import com.norrito.app.social.CommunityClient;
import com.norrito.app.social.PhotoFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommunityScreen implements AutoCloseable {
    /**
     * Request codes for the two activity results that photoResult recognises; any other code is
     * reported back as not handled.
     */
    private static final int TAKE_PHOTO = 27301;
    private static final int PICK_AVATAR = 27302;
    /**
     * Runs every Callable passed to run, including photo compression and bitmap decoding, not just
     * HTTP calls; close shuts it down with shutdownNow.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private final ExecutorService photos = Executors.newFixedThreadPool(3);
    /**
     * The budget counts decoded bitmap bytes because sizeOf returns getByteCount. A 1000x1000
     * ARGB_8888 bitmap takes 4,000,000 bytes, so it fills two thirds of the 6,000,000 budget on
     * its own, and older entries are evicted as new ones arrive.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<>(6_000_000) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final Activity activity;
    private final Kit ui;
    private final RecipeSource recipes;
    /**
     * Used by capture, and by photoResult for post photos, to hand a route to the host instead of
     * pushing it onto history, because those calls can arrive while this screen has no page open.
     */
    private final Consumer<Route> showFromApp;
    /**
     * Called when the route stack becomes empty, after back pops the last page or after logout
     * clears it.
     */
    private final Runnable leave;
    /**
     * Receives the raw generated-recipe JSON when the user taps the follow-along button on a
     * generated recipe page.
     */
    private final Consumer<JSONObject> followGenerated;
    private final FrameLayout root;
    private final CommunityClient api;
    /**
     * Used as a stack: push, pop, peek and element all work on the head, so the head is always the
     * page being shown.
     */
    private final ArrayDeque<Route> history = new ArrayDeque<>();
    /**
     * Point at widgets of the current page only. render nulls captionField and aiIngredients, so
     * saveCaption stops reading widgets that have been removed from the screen.
     */
    private EditText captionField;
    private EditText aiIngredients;
    private EditText aiServings;
    private EditText aiMinutes;
    private EditText aiTools;
    /**
     * draft is the compressed post photo waiting to be published. rawPhoto is the camera's output
     * file while a capture is in flight. A non-null rawPhoto makes takePhoto refuse to start a
     * second capture.
     */
    private File draft;
    private File rawPhoto;
    /**
     * The recipe id and name of the capture in flight. photoResult moves them into draftRecipe and
     * draftRecipeName once compression succeeds.
     */
    private String pendingRecipe = "";
    private String pendingRecipeName = "";
    private String draftRecipe = "";
    private String draftRecipeName = "";
    /**
     * A UUID created once per draft and sent as clientId with the post, so publish retries for the
     * same draft carry the same key.
     */
    private String draftKey = "";
    /**
     * Text-form backing values that outlive page rebuilds. saveCaption copies widgets into them,
     * and the draft and AI pages copy them back into new widgets.
     */
    private String caption = "";
    private String ingredientNotes = "";
    private String servingsText = "1";
    private String minutesText = "25";
    private String toolsText = "一口锅";
    /**
     * Passed to takePhoto in place of a recipe id, so that photoResult stores the picture as the
     * ingredients photo instead of a post draft.
     */
    private static final String AI_CAMERA = "__ai";
    private File ingredientsPhoto;
    /**
     * lastAiRequest holds the JSON of the last generate request sent without its clientId, and
     * aiClientId holds the id paired with it. Resending an identical form reuses the id.
     */
    private String lastAiRequest = "", aiClientId = "";
    /**
     * Set by close. UI-thread callbacks in run and image check it before touching views.
     */
    private boolean closed;
    /**
     * Incremented by render, by back when leaving, by the login and register tab switches, and by
     * the logout finish. load compares it with the value captured when the work started.
     */
    private int generation;

    /**
     * Builds nothing visible yet: the root stays empty until a route is opened and repaint or push
     * calls render. A non-null bundle restores the route stack and pending photo state first.
     */
    public CommunityScreen(Activity activity, Kit ui, RecipeSource recipes, Bundle state,
            Consumer<Route> showFromApp, Runnable leave, Consumer<JSONObject> followGenerated) {
        this.activity = activity;
        this.ui = ui;
        this.recipes = recipes;
        this.showFromApp = showFromApp;
        this.leave = leave;
        this.followGenerated = followGenerated;
        api = new CommunityClient(activity);
        root = new FrameLayout(activity);
        if (state != null) restore(state);
    }

    public boolean signedIn() { return api.signedIn(); }
    public boolean hasPage() { return !history.isEmpty(); }
    public View view() { return root; }

    /**
     * Replaces the whole stack with one route but does not render; repaint has to follow.
     * saveCaption runs first, so text typed on the outgoing page survives the widget reset in the
     * next render.
     */
    public void open(Route route) {
        saveCaption();
        history.clear();
        history.push(route);
    }

    public void repaint() {
        if (!history.isEmpty()) render();
    }

    /**
     * When popping empties the stack, the generation is bumped before leaving, so in-flight loads
     * for the closed page cannot update views. Otherwise the page underneath is rebuilt from
     * scratch.
     */
    public void back() {
        saveCaption();
        if (!history.isEmpty()) history.pop();
        if (history.isEmpty()) {
            generation++;
            leave.run();
        } else render();
    }

    private void push(Route route) {
        saveCaption();
        history.push(route);
        render();
    }

    /**
     * Rebuilds the header, the scroll area and the body for the top route. The keyboard is hidden
     * first because the focused EditText is about to be removed. The new generation is taken
     * before the page builders run, so their loads capture it.
     */
    private void render() {
        View focused = activity.getCurrentFocus();
        if (focused instanceof EditText) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        captionField = null;
        aiIngredients = null;
        int taskGeneration = ++generation;
        Route route = history.element();
        LinearLayout screen = ui.column();
        LinearLayout header = ui.row();
        ui.pad(header, 20, 8, 20, 8);
        header.addView(ui.iconButton("back", "返回", ui.surface, ui.ink, false, this::back));
        ui.gap(header, 12);
        ui.weight(header, ui.heading(route.title()));
        screen.addView(header);
        ui.rule(screen);
        LinearLayout page = ui.page();
        View scrolling = ui.scrolling(page);
        screen.addView(scrolling, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        switch (route.mode()) {
            case ACCOUNT -> auth(page, false, taskGeneration);
            case FEED -> posts(page, "", true, taskGeneration);
            case PROFILE -> profile(page, route.key(), taskGeneration);
            case CONNECTIONS -> {
                // CONNECTIONS keys have the form "userId:type", split at the first colon. For
                // example, "42:followers" requests /profiles/42/connections?type=followers.
                String[] parts = route.key().split(":", 2);
                connections(page, "/profiles/" + parts[0] + "/connections?type=" + parts[1], "", taskGeneration);
            }
            case COMMENTS -> comments(page, route.key(), taskGeneration);
            case DRAFT -> draft(page, taskGeneration);
            case AI -> ai(page, taskGeneration);
            case PERSONAL -> personal(page, taskGeneration);
            case GENERATED -> generated(page, route.key(), taskGeneration);
        }
    }

    /**
     * Builds a panel for the host's own layout. It uses run rather than load because the panel is
     * not a page of this screen's stack, so page generations do not apply to it.
     */
    View accountPanel(Consumer<Route> open) {
        LinearLayout panel = ui.column();
        ui.outlined(panel, ui.surface, 19);
        ui.pad(panel, 13, 13, 13, 13);
        if (!api.signedIn()) {
            guest(panel, open);
            return panel;
        }
        panel.addView(ui.text("正在读取我的空间", 14, ui.muted, 600));
        run(() -> api.get("/me"), me -> {
            panel.removeAllViews();
            accountCard(panel, me, open, true);
        }, error -> {
            panel.removeAllViews();
            // signedIn is checked again after the failure, so that if the client no longer holds a
            // session the guest prompt appears instead of an error message.
            if (!api.signedIn()) {
                guest(panel, open);
                return;
            }
            panel.addView(ui.text(error, 13, ui.muted, 500));
            ui.gap(panel, 8);
            panel.addView(ui.button("打开我的空间", "next", false, ui.soft, ui.ink, 44, 13,
                    () -> open.accept(new Route(Mode.PROFILE, "", "我的空间"))));
        });
        return panel;
    }

    /**
     * Guest prompt with a placeholder avatar. Its button hands the account route to the given
     * opener, which is either the host's callback or this::push.
     */
    private void guest(LinearLayout parent, Consumer<Route> open) {
        LinearLayout intro = ui.row();
        intro.addView(avatar("", 52));
        ui.gap(intro, 11);
        LinearLayout text = ui.column();
        text.addView(ui.text("登录饭宝", 17, ui.ink, 790));
        ui.gap(text, 4);
        text.addView(ui.text("分享做饭记录，关注喜欢的厨友", 12, ui.muted, 530));
        ui.weight(intro, text);
        intro.addView(ui.iconButton("next", "登录或注册", ui.blush, ui.orange, false,
                () -> open.accept(accountRoute())));
        parent.addView(intro);
    }

    /**
     * compact is true in the host panel, which uses a smaller avatar and name and adds a button to
     * open the user's own space. The three stat cells read counts from the keys mutual, following
     * and followers.
     */
    private void accountCard(LinearLayout parent, JSONObject profile, Consumer<Route> open, boolean compact) {
        String id = profile.optString("id");
        String name = profile.optString("username");
        LinearLayout top = ui.row();
        top.addView(avatar(profile.optString("avatar"), compact ? 55 : 62));
        ui.gap(top, 12);
        LinearLayout identity = ui.column();
        identity.addView(ui.text(name, compact ? 19 : 24, ui.ink, 800));
        ui.gap(identity, 4);
        identity.addView(ui.text(profile.optBoolean("self") ? "我的空间" : "厨友空间", 12, ui.muted, 550));
        ui.weight(top, identity);
        if (compact) top.addView(ui.iconButton("next", "打开我的空间", ui.soft, ui.ink, false,
                () -> open.accept(new Route(Mode.PROFILE, "", "我的空间"))));
        parent.addView(top);
        ui.gap(parent, 14);
        LinearLayout stats = ui.row();
        String[] keys = {"mutual", "following", "followers"};
        String[] labels = {"互关", "关注", "粉丝"};
        for (int i = 0; i < keys.length; i++) {
            String label = labels[i];
            String key = keys[i];
            if (i > 0) ui.gap(stats, 7);
            LinearLayout cell = ui.column();
            cell.setGravity(Gravity.CENTER);
            ui.pad(cell, 4, 8, 4, 8);
            int count = profile.optInt(key);
            cell.addView(ui.text(String.valueOf(count), 20, ui.ink, 790), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            ui.gap(cell, 3);
            cell.addView(ui.text(label, 12, ui.muted, 600), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            // Each cell opens the connections list with a key built from the profile id and the
            // stat key. For example, id "7" and the following cell give "7:following".
            ui.action(cell, label + " " + count, ui.leaf, 13,
                    () -> open.accept(new Route(Mode.CONNECTIONS, id + ":" + key, label)));
            ui.weight(stats, cell);
        }
        parent.addView(stats);
    }

    /**
     * Clears and refills the page in place. The tab buttons call back into this method with
     * ++generation, so replies still pending for the other tab's captcha or submit are discarded.
     */
    private void auth(LinearLayout page, boolean register, int taskGeneration) {
        page.removeAllViews();
        page.addView(ui.photoTile(R.drawable.profile_kitchen, 21),
                new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(Math.min(155, ui.contentWidth() / 2))));
        ui.gap(page, 18);
        LinearLayout tabs = ui.row();
        ui.weight(tabs, ui.button("登录", null, false, register ? ui.soft : ui.leaf,
                register ? ui.ink : ui.green, 45, 13, () -> auth(page, false, ++generation)));
        ui.gap(tabs, 8);
        ui.weight(tabs, ui.button("注册", null, false, register ? ui.leaf : ui.soft,
                register ? ui.green : ui.ink, 45, 13, () -> auth(page, true, ++generation)));
        page.addView(tabs);
        ui.gap(page, 15);
        EditText username = input("用户名", 24, false);
        EditText password = input("密码", 72, true);
        if (register) password.setHint("密码（至少 8 个字符）");
        page.addView(username);
        ui.gap(page, 9);
        page.addView(password);
        EditText answer = input("图形验证码", 5, false);
        // One-element arrays act as mutable holders that the lambdas below can update.
        String[] captchaId = {""};
        int[] captchaGeneration = {0};
        TextView message = ui.text("", 13, ui.muted, 600);
        // A no-op by default, so the submit handler has a Runnable to pass on for login as well as
        // for registration.
        Runnable[] loadCaptcha = {() -> {}};
        if (register) {
            ui.gap(page, 10);
            LinearLayout captcha = ui.row();
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("注册图形验证码");
            captcha.addView(image, new LinearLayout.LayoutParams(0, ui.dp(65), 1));
            ui.gap(captcha, 10);
            // captchaGeneration is a counter separate from the page generation, so only the newest
            // captcha request wins. If refresh is tapped twice, requests 1 and 2 are in flight;
            // when reply 1 arrives the counter is 2 and the reply is ignored. Clearing captchaId
            // blocks submission until a new challenge arrives.
            loadCaptcha[0] = () -> {
                int request = ++captchaGeneration[0];
                captchaId[0] = "";
                image.setImageDrawable(null);
                answer.setText("");
                load(taskGeneration, () -> api.get("/auth/captcha"), body -> {
                    if (request != captchaGeneration[0]) return;
                    // The captcha arrives as a Base64 image plus an id, and the id is echoed back
                    // as challengeId when the user submits.
                    byte[] picture = Base64.decode(body.optString("image"), Base64.DEFAULT);
                    image.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
                    captchaId[0] = body.optString("id");
                }, error -> {
                    if (request == captchaGeneration[0]) message.setText(error);
                });
            };
            captcha.addView(ui.button("换一张", "refresh", true, ui.soft, ui.ink, 45, 13, loadCaptcha[0]));
            page.addView(captcha);
            ui.gap(page, 7);
            page.addView(answer);
            loadCaptcha[0].run();
        }
        ui.gap(page, 11);
        page.addView(message);
        ui.gap(page, 5);
        page.addView(ui.button(register ? "创建账号" : "登录饭宝", "next", false, ui.orange, ui.orangeInk, 50, 14,
                () -> {
                    // Submission is refused while no challenge id is held, for example while a
                    // refresh is still loading.
                    if (register && captchaId[0].isEmpty()) {
                        message.setText("请等验证码加载完成");
                        return;
                    }
                    JSONObject body = object("username", username.getText().toString(),
                            "password", password.getText().toString());
                    if (register) put(body, "challengeId", captchaId[0], "answer", answer.getText().toString());
                    submitAuth(page, message, taskGeneration, register, body, loadCaptcha[0]);
                }));
    }

    /**
     * Treats the page's last child as the submit button, which holds only because auth adds that
     * button last. The button stays disabled while the request runs. On success, back pops the
     * account route, and after a failed registration a new captcha is fetched.
     */
    private void submitAuth(LinearLayout page, TextView message, int taskGeneration, boolean register,
            JSONObject body, Runnable nextCaptcha) {
        View button = page.getChildAt(page.getChildCount() - 1);
        button.setEnabled(false);
        message.setText(register ? "正在注册" : "正在登录");
        load(taskGeneration, () -> {
            // The response to the register or login call is handed to api.login. The true result
            // only lets the lambda work as a Callable.
            api.login(api.object("POST", register ? "/auth/register" : "/auth/login", body));
            return true;
        }, ignored -> back(), error -> {
            button.setEnabled(true);
            message.setText(error);
            if (register) nextCaptcha.run();
        });
    }

    /**
     * An empty userId means the user's own space: it is fetched from /me and shows the guest
     * prompt when signed out. Other ids load /profiles/{id}, and the author's posts load into a
     * nested column under the card.
     */
    private void profile(LinearLayout page, String userId, int taskGeneration) {
        if (userId.isEmpty() && !api.signedIn()) {
            guest(page, this::push);
            return;
        }
        loading(page, taskGeneration, () -> api.get(userId.isEmpty() ? "/me" : "/profiles/" + userId), profile -> {
            LinearLayout account = ui.column();
            ui.outlined(account, ui.surface, 19);
            ui.pad(account, 13, 13, 13, 13);
            accountCard(account, profile, this::push, false);
            page.addView(account);
            ui.gap(page, 12);
            if (profile.optBoolean("self")) {
                LinearLayout row = ui.row();
                ui.weight(row, ui.button("改用户名", null, false, ui.soft, ui.ink, 44, 13,
                        () -> editName(profile.optString("username"), taskGeneration)));
                ui.gap(row, 8);
                ui.weight(row, ui.button("改头像", null, false, ui.soft, ui.ink, 44, 13, this::pickAvatar));
                page.addView(row);
                ui.gap(page, 8);
                page.addView(ui.button("退出登录", null, false, ui.surface, ui.muted, 42, 13, this::logout));
            } else {
                // The follow button sends the opposite of the current followed flag, then render
                // reloads the whole profile so the button and the counts reflect the server's
                // state.
                boolean following = profile.optBoolean("followed");
                page.addView(ui.button(following ? "取消关注" : "关注", following ? "check" : "plus", true,
                        following ? ui.leaf : ui.orange, following ? ui.green : ui.orangeInk, 46, 13,
                        () -> authenticated(() -> mutate(taskGeneration,
                            () -> api.object("PUT", "/profiles/" + userId + "/follow", object("enabled", !following)),
                            this::render))));
            }
            ui.gap(page, 22);
            page.addView(ui.heading("做饭记录"));
            ui.gap(page, 10);
            LinearLayout postList = ui.column();
            page.addView(postList);
            posts(postList, profile.optString("id"), false, taskGeneration);
        });
    }

    /**
     * The positive button's listener is attached after show, because getButton returns a button
     * only once the dialog is shown. Setting it there also keeps the dialog open while the request
     * runs and after a failure, when the error appears on the field.
     */
    private void editName(String current, int taskGeneration) {
        EditText input = input("新用户名", 24, false);
        input.setText(current);
        LinearLayout form = ui.column();
        ui.pad(form, 18, 5, 18, 4);
        form.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("修改用户名")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            button.setEnabled(false);
            String name = input.getText().toString();
            load(taskGeneration, () -> api.object("PUT", "/me/username", object("username", name)), ignored -> {
                dialog.dismiss();
                render();
            }, error -> {
                button.setEnabled(true);
                input.setError(error);
            });
        });
    }

    /**
     * The generation is captured when the user confirms. finish clears the local session, bumps
     * the generation, empties the stack and leaves. A failed logout still finishes if the client
     * already considers itself signed out.
     */
    private void logout() {
        new AlertDialog.Builder(activity).setTitle("退出登录")
                .setMessage("收藏和跟做进度仍保存在这台手机。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出登录", (dialog, button) -> {
                    int taskGeneration = generation;
                    Runnable finish = () -> {
                        api.clear();
                        generation++;
                        history.clear();
                        leave.run();
                    };
                    load(taskGeneration, () -> api.object("POST", "/auth/logout", null),
                            ignored -> finish.run(), error -> {
                                if (!api.signedIn()) finish.run();
                                else message(error);
                            });
                }).show();
    }

    private static Route accountRoute() {
        return new Route(Mode.ACCOUNT, "", "饭宝账号");
    }

    /**
     * Runs the action only with a session; otherwise it opens the account page on top of the
     * current one.
     */
    private void authenticated(Runnable action) {
        if (api.signedIn()) action.run();
        else push(accountRoute());
    }

    /**
     * For write requests whose success just triggers a callback. On failure, a signed-out client
     * means the session is gone, so the user is sent to sign in instead of seeing the error.
     */
    private void mutate(int taskGeneration, Callable<JSONObject> work, Runnable done) {
        load(taskGeneration, work, ignored -> done.run(), error -> {
            if (api.signedIn()) message(error);
            else push(accountRoute());
        });
    }

    /**
     * Shows a loading line that is removed on success. On failure the line shows the error, and a
     * retry button re-renders the whole page rather than repeating only this request.
     */
    private <T> void loading(LinearLayout page, int taskGeneration, Callable<T> work, Consumer<T> show) {
        TextView status = ui.text("正在加载", 14, ui.muted, 550);
        page.addView(status);
        load(taskGeneration, work, value -> {
            page.removeView(status);
            show.accept(value);
        }, error -> {
            status.setText(error);
            ui.gap(page, 8);
            page.addView(ui.button("重试", "refresh", true, ui.soft, ui.ink, 44, 13, this::render));
        });
    }

    // Results are dropped once the page that asked for them has been replaced.
    private <T> void load(int taskGeneration, Callable<T> work, Consumer<T> show, Consumer<String> fail) {
        run(work, value -> {
            // The check runs in run's UI-thread callback, so it compares against the generation at
            // delivery time, not at the time the work finishes.
            if (generation == taskGeneration) show.accept(value);
        }, error -> {
            if (generation == taskGeneration) fail.accept(error);
        });
    }

    /**
     * Runs the work on the network pool and posts either outcome to the UI thread.
     * CommunityClient.Failure messages are shown as they are, and any other exception becomes a
     * generic retry message. Nothing is delivered after close.
     */
    private <T> void run(Callable<T> work, Consumer<T> show, Consumer<String> fail) {
        network.execute(() -> {
            try {
                T value = work.call();
                activity.runOnUiThread(() -> {
                    if (!closed) show.accept(value);
                });
            } catch (Exception error) {
                String message = error instanceof CommunityClient.Failure
                        ? error.getMessage()
                        : "暂时无法完成操作，请稍后重试";
                activity.runOnUiThread(() -> {
                    if (!closed) fail.accept(message);
                });
            }
        });
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-line, outlined text field. The LengthFilter caps typed or pasted characters at
     * length, and the password flag adds the password input variation.
     */
    private EditText input(String hint, int length, boolean password) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextColor(ui.ink);
        input.setHintTextColor(ui.muted);
        input.setTextSize(15);
        input.setSingleLine();
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        input.setMinHeight(ui.dp(48));
        ui.pad(input, 12, 8, 12, 8);
        ui.outlined(input, ui.surface, 13);
        return input;
    }

    /**
     * The user icon always sits underneath. When a reference is given, a cropped photo is laid on
     * top and filled in asynchronously, so the icon stays visible if the download fails.
     */
    private View avatar(String image, int size) {
        FrameLayout holder = new FrameLayout(activity);
        holder.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(size), ui.dp(size)));
        ui.panel(holder, ui.leaf, size);
        holder.setClipToOutline(true);
        holder.addView(ui.mark("user", ui.green), new FrameLayout.LayoutParams(ui.dp(size / 2), ui.dp(size / 2), Gravity.CENTER));
        if (!image.isEmpty()) {
            ImageView photo = new ImageView(activity);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            image(photo, image);
        }
        return holder;
    }

    /**
     * A cache hit is set synchronously. A miss downloads on the photos pool, and bytes that do not
     * decode to a bitmap, or an IOException, leave the target untouched. Decoded bitmaps are
     * cached under the reference string.
     */
    private void image(ImageView target, String reference) {
        Bitmap cached = imageCache.get(reference);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        photos.execute(() -> {
            try {
                byte[] bytes = api.image(reference);
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (image == null) return;
                imageCache.put(reference, image);
                activity.runOnUiThread(() -> {
                    if (!closed) target.setImageBitmap(image);
                });
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Builds a JSONObject from alternating keys and values. For example, object("enabled", true)
     * gives {"enabled":true}. Keys must be Strings.
     */
    private static JSONObject object(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    /**
     * Adds alternating key and value pairs to an existing object and returns it. comments and the
     * AI generator use it to add fields after the object is built.
     */
    private static JSONObject put(JSONObject target, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) target.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
        return target;
    }

    /**
     * Pages of 20 users with an after cursor. When a response holds exactly 20 users, the 20th
     * user's id becomes the next cursor behind a load-more button; a shorter page ends the list.
     * The empty-state text appears only for the first page.
     */
    private void connections(LinearLayout page, String path, String cursor, int taskGeneration) {
        String address = cursor.isEmpty() ? path : path + "&after=" + cursor;
        loading(page, taskGeneration, () -> api.array(address), users -> {
            if (users.length() == 0 && cursor.isEmpty()) page.addView(ui.text("还没有用户", 14, ui.muted, 530));
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user == null) continue;
                LinearLayout row = personLine(user, 43);
                ui.mark(row, "chevron", ui.muted, 16);
                page.addView(row);
                ui.gap(page, 9);
            }
            if (users.length() == 20) {
                String next = users.optJSONObject(19).optString("id");
                more(page, () -> connections(page, path, next, taskGeneration));
            }
        });
    }

    /**
     * Starts from Long.MAX_VALUE as the before cursor, which is larger than any id, so the first
     * page begins at the newest post.
     */
    private void posts(LinearLayout page, String author, boolean followedFeed, int taskGeneration) {
        appendPosts(page, author, followedFeed, Long.MAX_VALUE, taskGeneration);
    }

    private void appendPosts(LinearLayout page, String author, boolean followedFeed, long cursor, int taskGeneration) {
        // An empty author means no author filter, which the feed route uses; profile pages pass
        // the profile id.
        String path = "/posts?before=" + cursor + (author.isEmpty() ? "" : "&author=" + author);
        loading(page, taskGeneration, () -> api.array(path), values -> {
            if (values.length() == 0 && cursor == Long.MAX_VALUE) {
                page.addView(ui.text(followedFeed ? "还没有做饭动态" : "还没有发布做饭记录", 15, ui.muted, 560));
            }
            for (int i = 0; i < values.length(); i++) {
                JSONObject post = values.optJSONObject(i);
                if (post == null) continue;
                // Delete buttons appear only outside the feed and when the current route's key is
                // empty, which is the user's own space.
                page.addView(postCard(post, taskGeneration, !followedFeed && history.element().key().isEmpty()));
                ui.gap(page, 14);
            }
            // Pages hold 12 posts. A full page uses the 12th post's id as the next before cursor.
            if (values.length() == 12) {
                long next = values.optJSONObject(11).optLong("id");
                more(page, () -> appendPosts(page, author, followedFeed, next, taskGeneration));
            }
        });
    }

    private LinearLayout postCard(JSONObject post, int taskGeneration, boolean removable) {
        LinearLayout card = ui.column();
        ui.outlined(card, ui.surface, 18);
        ui.pad(card, 10, 10, 10, 10);
        JSONObject author = post.optJSONObject("author");
        if (author != null) card.addView(personLine(author, 37));
        ui.gap(card, 9);
        ImageView image = new ImageView(activity);
        ui.panel(image, ui.soft, 13);
        image.setClipToOutline(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription("做饭记录照片");
        // Photo height is two thirds of the content width, clamped to 150..240 dp. Width 300 gives
        // 200; width 400 gives 266, clamped to 240; width 180 gives 120, raised to 150.
        card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(Math.max(150, Math.min(240, ui.contentWidth() * 2 / 3)))));
        image(image, post.optString("photo"));
        Recipe recipe = recipes.get(post.optString("recipeId"));
        if (recipe != null) {
            ui.gap(card, 10);
            card.addView(ui.text(recipe.name(), 16, ui.ink, 790));
        }
        String text = post.optString("caption");
        if (!text.isEmpty()) {
            ui.gap(card, 5);
            card.addView(ui.text(text, 14, ui.ink, 520));
        }
        ui.gap(card, 8);
        LinearLayout footer = ui.row();
        String day = "";
        // createdAt is parsed as an ISO offset date-time and shown as a local date in the device
        // zone. Unparseable or missing values leave the date blank.
        try {
            day = OffsetDateTime.parse(post.optString("createdAt"))
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        } catch (DateTimeParseException ignored) {}
        ui.weight(footer, ui.text(day, 12, ui.muted, 500));
        if (removable) {
            footer.addView(ui.button("删除记录", null, false, ui.surface, ui.muted, 44, 12,
                    () -> deletePost(post.optLong("id"), taskGeneration)));
            ui.gap(footer, 6);
        }
        FrameLayout likeAction = new FrameLayout(activity);
        long postId = post.optLong("id");
        setLike(likeAction, postId, post.optBoolean("liked"), post.optInt("likes"), taskGeneration);
        footer.addView(likeAction);
        card.addView(footer);
        return card;
    }

    /**
     * Rebuilds the like button inside its own slot. After a toggle, the slot is refilled from the
     * liked flag and count the server returns, not from a local flip. The button is disabled while
     * the request runs.
     */
    private void setLike(FrameLayout slot, long postId, boolean liked, int likes, int taskGeneration) {
        slot.removeAllViews();
        String label = (liked ? "已赞 " : "点赞 ") + likes;
        slot.addView(ui.button(label, "heart", true, liked ? ui.blush : ui.soft,
                liked ? ui.orange : ui.ink, 44, 13, () -> authenticated(() -> {
                    slot.getChildAt(0).setEnabled(false);
                    load(taskGeneration, () -> api.object("PUT", "/posts/" + postId + "/like", object("enabled", !liked)),
                            updated -> setLike(slot, postId, updated.optBoolean("liked"), updated.optInt("likes"), taskGeneration),
                            error -> {
                                slot.getChildAt(0).setEnabled(true);
                                if (api.signedIn()) message(error);
                                else push(accountRoute());
                            });
                })));
    }

    /**
     * Confirms, then deletes the post and re-renders the current page on success.
     */
    private void deletePost(long postId, int taskGeneration) {
        new AlertDialog.Builder(activity)
                .setTitle("删除这张做饭记录？")
                .setMessage("照片和收到的赞会一起移除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, button) -> mutate(taskGeneration,
                        () -> api.object("DELETE", "/posts/" + postId, null), this::render))
                .show();
    }

    /**
     * Avatar and name row. Tapping it pushes that person's space, with the person's id as the
     * route key.
     */
    private LinearLayout personLine(JSONObject person, int size) {
        LinearLayout line = ui.row();
        ui.pad(line, 5, 5, 5, 5);
        line.addView(avatar(person.optString("avatar"), size));
        ui.gap(line, 9);
        String name = person.optString("username");
        ui.weight(line, ui.text(name, 15, ui.ink, 750));
        ui.action(line, name + "的空间", ui.surface, 13,
                () -> push(new Route(Mode.PROFILE, person.optString("id"), name + "的空间")));
        return line;
    }

    /**
     * Signed-in users get a multi-line box capped at 400 characters; guests get a sign-in button.
     * The thread loads underneath in both cases.
     */
    private void comments(LinearLayout page, String recipeId, int taskGeneration) {
        String path = "/recipes/" + recipeId + "/comments";
        if (api.signedIn()) {
            EditText input = input("分享你的做法或提问", 400, false);
            input.setSingleLine(false);
            input.setMinLines(2);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            page.addView(input);
            ui.gap(page, 8);
            // Holds the last submitted text and its clientId. Resubmitting identical text reuses
            // the id, and changed text gets a new one. Sending "hi", failing, then sending "hi"
            // again reuses the id; sending "hi!" creates a new id.
            String[] reusable = {"", UUID.randomUUID().toString()};
            FrameLayout action = new FrameLayout(activity);
            action.addView(ui.button("发表评论", "next", false, ui.orange, ui.orangeInk, 45, 13, () -> {
                String body = input.getText().toString().trim();
                if (body.isEmpty()) {
                    input.setError("请先写点内容");
                    return;
                }
                if (!body.equals(reusable[0])) {
                    reusable[0] = body;
                    reusable[1] = UUID.randomUUID().toString();
                }
                action.getChildAt(0).setEnabled(false);
                load(taskGeneration, () -> api.object("POST", path,
                        object("clientId", reusable[1], "body", body)), ignored -> render(), error -> {
                    action.getChildAt(0).setEnabled(true);
                    if (api.signedIn()) input.setError(error);
                    else push(accountRoute());
                });
            }));
            page.addView(action);
        } else page.addView(ui.button("登录后评论", "next", false, ui.leaf, ui.green, 45, 13,
                () -> push(accountRoute())));
        ui.gap(page, 17);
        appendComments(page, path, Long.MAX_VALUE, taskGeneration);
    }

    /**
     * Pages of 20 comments with a before cursor. A full page uses the 20th comment's id to fetch
     * the next page.
     */
    private void appendComments(LinearLayout page, String path, long cursor, int taskGeneration) {
        loading(page, taskGeneration, () -> api.array(path + "?before=" + cursor), comments -> {
            if (comments.length() == 0 && cursor == Long.MAX_VALUE) {
                page.addView(ui.text("还没有评论", 14, ui.muted, 540));
            }
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.optJSONObject(i);
                if (comment == null) continue;
                LinearLayout item = ui.column();
                ui.outlined(item, ui.surface, 15);
                ui.pad(item, 9, 7, 9, 10);
                JSONObject author = comment.optJSONObject("author");
                if (author != null) item.addView(personLine(author, 32));
                TextView body = ui.text(comment.optString("body"), 15, ui.ink, 510);
                ui.pad(body, 5, 4, 5, 2);
                item.addView(body);
                page.addView(item);
                ui.gap(page, 10);
            }
            if (comments.length() == 20) {
                long next = comments.optJSONObject(19).optLong("id");
                more(page, () -> appendComments(page, path, next, taskGeneration));
            }
        });
    }

    /**
     * Removes its own slot before loading, so the next batch's loading line and items appear where
     * the button stood, and only one load-more button exists at a time.
     */
    private void more(LinearLayout page, Runnable load) {
        FrameLayout slot = new FrameLayout(activity);
        slot.addView(ui.button("加载更多", null, false, ui.soft, ui.ink, 44, 13, () -> {
            page.removeView(slot);
            load.run();
        }));
        page.addView(slot);
    }

    /**
     * Entry point used from outside the stack, so routes go through showFromApp. It requires
     * sign-in, and it reopens the existing draft when the draft file is still on disk and belongs
     * to the same recipe, instead of taking a new photo.
     */
    public void capture(Recipe recipe) {
        if (!api.signedIn()) {
            showFromApp.accept(accountRoute());
            return;
        }
        if (draft != null && draft.isFile() && recipe.id().equals(draftRecipe)) {
            showFromApp.accept(new Route(Mode.DRAFT, draftRecipe, "发布做饭记录"));
            return;
        }
        takePhoto(recipe.id(), recipe.name());
    }

    private void takePhoto(String id, String name) {
        // A capture is already in flight, and its result has not yet come back through
        // photoResult.
        if (rawPhoto != null) return;
        try {
            // Camera output goes into a camera subfolder of the cache directory. restore rebuilds
            // rawPhoto from that same folder.
            File folder = new File(activity.getCacheDir(), "camera");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create photo cache");
            rawPhoto = File.createTempFile("norrito-", ".jpg", folder);
            pendingRecipe = id;
            pendingRecipeName = name;
            // The authority is the package name plus ".capture", which has to match the app's
            // FileProvider declaration. The write and read grants, together with the ClipData
            // carrying the URI, let the camera app write the file.
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".capture", rawPhoto);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera.setClipData(ClipData.newRawUri("做饭记录", output));
            activity.startActivityForResult(camera, TAKE_PHOTO);
        } catch (ActivityNotFoundException | IOException | IllegalArgumentException | SecurityException error) {
            clearRaw();
            message("无法打开相机，请检查设备相机设置");
        }
    }

    private void pickAvatar() {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*"), PICK_AVATAR);
        } catch (ActivityNotFoundException error) {
            message("此设备没有可用的照片选择器");
        }
    }

    /**
     * Returns true when the request code belongs to this screen. The pending capture state is
     * copied and cleared before anything else, so the next capture can start even if this one
     * failed. A RESULT_OK with an empty file means the camera saved nothing.
     */
    public boolean photoResult(int request, int result, Intent data) {
        if (request == TAKE_PHOTO) {
            File raw = rawPhoto;
            String id = pendingRecipe;
            String name = pendingRecipeName;
            rawPhoto = null;
            pendingRecipe = "";
            pendingRecipeName = "";
            if (raw == null || result != Activity.RESULT_OK || raw.length() <= 0) {
                if (raw != null) raw.delete();
                if (result == Activity.RESULT_OK) message("相机没有保存照片，请重拍");
                return true;
            }
            message("正在压缩照片");
            // Compression runs on the network pool. The raw camera file is deleted in finally
            // whether compression succeeds or fails, and a half-written output file is deleted
            // before the error is rethrown.
            run(() -> {
                try {
                    byte[] bytes = PhotoFiles.compress(activity.getContentResolver(), Uri.fromFile(raw), false);
                    File output = File.createTempFile("norrito-draft-", ".jpg", activity.getCacheDir());
                    try {
                        Files.write(output.toPath(), bytes);
                        return output;
                    } catch (IOException error) {
                        output.delete();
                        throw error;
                    }
                } finally {
                    raw.delete();
                }
            }, photo -> {
                // Ingredient photos replace the previous one, and the AI page is rebuilt only if
                // it is on top. Otherwise the new photo becomes the post draft with a fresh
                // clientId, and any older draft file is deleted first.
                if (AI_CAMERA.equals(id)) {
                    if (ingredientsPhoto != null) ingredientsPhoto.delete();
                    ingredientsPhoto = photo;
                    saveCaption();
                    if (!history.isEmpty() && history.peek().mode() == Mode.AI) render();
                } else {
                    clearDraft();
                    draft = photo;
                    draftRecipe = id;
                    draftRecipeName = name;
                    draftKey = UUID.randomUUID().toString();
                    showFromApp.accept(new Route(Mode.DRAFT, id, "发布做饭记录"));
                }
            }, error -> message("照片处理失败，可以重新拍摄"));
            return true;
        }
        // The avatar picker result is compressed and uploaded as Base64, and the page re-renders
        // on success. Cancelling, or having no URI, is consumed silently.
        if (request != PICK_AVATAR) return false;
        Uri selected = data == null ? null : data.getData();
        if (result != Activity.RESULT_OK || selected == null) return true;
        message("正在压缩并上传头像");
        // Uses the generation current at the time of the result, so if the user has already moved
        // on, the re-render on success is skipped.
        mutate(generation, () -> {
            byte[] bytes = PhotoFiles.compress(activity.getContentResolver(), selected, true);
            return api.object("PUT", "/me/avatar", object("photo", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }, this::render);
        return true;
    }

    /**
     * Post composer for the current draft. It reports that the draft has expired when the file is
     * gone, for example after the cache was cleared.
     */
    private void draft(LinearLayout page, int taskGeneration) {
        if (draft == null || !draft.isFile()) {
            page.addView(ui.text("照片草稿已过期，可以回到完成页重拍。", 14, ui.muted, 550));
            return;
        }
        String id = draftRecipe;
        String name = draftRecipeName;
        // A draft restored with no saved name falls back to the local recipe's name when the
        // recipe is known.
        if (name.isEmpty() && recipes.get(id) != null) name = recipes.get(id).name();
        String shownName = name;
        ImageView image = new ImageView(activity);
        image.setContentDescription("准备发布的做饭照片");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ui.panel(image, ui.soft, 19);
        image.setClipToOutline(true);
        page.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(Math.min(300, ui.contentWidth()))));
        File localPhoto = draft;
        // The draft bitmap is decoded through load, so decoding stays off the UI thread and is
        // dropped if the page changes.
        load(taskGeneration, () -> BitmapFactory.decodeFile(localPhoto.getAbsolutePath()), image::setImageBitmap, this::message);
        ui.gap(page, 13);
        page.addView(ui.heading(shownName));
        ui.gap(page, 10);
        captionField = input("写下这次做饭的心得（选填）", 300, false);
        captionField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        captionField.setMinLines(2);
        captionField.setText(caption);
        page.addView(captionField);
        ui.gap(page, 8);
        page.addView(ui.text("发布后，这张照片将出现在你的公开空间。", 12, ui.muted, 560));
        ui.gap(page, 12);
        LinearLayout actions = ui.row();
        actions.addView(ui.button("重拍", null, false, ui.soft, ui.ink, 48, 13,
                () -> takePhoto(id, shownName)));
        ui.gap(actions, 8);
        FrameLayout publishAction = new FrameLayout(activity);
        // Publishing sends the draft's stable clientId, recipe id, Base64 photo and caption. The
        // file is read inside the background call. On success the draft is deleted and the
        // composer route is replaced with the user's own space.
        publishAction.addView(ui.button("发布到空间", "next", false, ui.orange, ui.orangeInk, 48, 13,
                () -> authenticated(() -> {
                    saveCaption();
                    String text = caption;
                    String key = draftKey;
                    publishAction.getChildAt(0).setEnabled(false);
                    load(taskGeneration, () -> api.object("POST", "/posts", object(
                            "clientId", key,
                            "recipeId", id,
                            "photo", Base64.encodeToString(Files.readAllBytes(localPhoto.toPath()), Base64.NO_WRAP),
                            "caption", text)), ignored -> {
                                clearDraft();
                                // Pop then push replaces the top route, so back from the profile
                                // returns to whatever was below the composer.
                                history.pop();
                                history.push(new Route(Mode.PROFILE, "", "我的空间"));
                                render();
                            }, error -> {
                                publishAction.getChildAt(0).setEnabled(true);
                                if (api.signedIn()) message(error);
                                else push(accountRoute());
                            });
                })), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ui.weight(actions, publishAction);
        page.addView(actions);
    }

    /**
     * Copies the current page's widgets into the backing strings. The caption is copied only while
     * a draft exists, and the four AI fields are copied together because ai creates them together.
     */
    private void saveCaption() {
        if (captionField != null && draft != null) caption = captionField.getText().toString();
        if (aiIngredients != null) {
            ingredientNotes = aiIngredients.getText().toString();
            servingsText = aiServings.getText().toString();
            minutesText = aiMinutes.getText().toString();
            toolsText = aiTools.getText().toString();
        }
    }

    /**
     * Deletes the camera output file and forgets which recipe the capture was for.
     */
    private void clearRaw() {
        if (rawPhoto != null) rawPhoto.delete();
        rawPhoto = null;
        pendingRecipe = "";
        pendingRecipeName = "";
    }

    /**
     * Deletes the draft file and resets every draft field, so the next capture starts with an
     * empty caption and a new key.
     */
    private void clearDraft() {
        if (draft != null) draft.delete();
        draft = null;
        draftRecipe = draftRecipeName = draftKey = caption = "";
        captionField = null;
    }

    /**
     * Host-layout panel showing the AI credit balance. Like accountPanel it uses run, because it
     * is not tied to a page generation.
     */
    View aiPanel(Consumer<Route> open) {
        LinearLayout panel = ui.row();
        ui.outlined(panel, ui.surface, 17);
        ui.pad(panel, 12, 9, 9, 9);
        LinearLayout text = ui.column();
        text.addView(ui.text("AI 食谱", 17, ui.ink, 780));
        ui.gap(text, 4);
        TextView credits = ui.text(api.signedIn() ? "正在读取积分" : "登录后可使用 AI 积分", 12, ui.muted, 550);
        text.addView(credits);
        ui.weight(panel, text);
        panel.addView(ui.button("我的食谱", "next", false, ui.leaf, ui.green, 44, 13,
                () -> open.accept(new Route(Mode.PERSONAL, "", "我的食谱"))));
        if (api.signedIn()) run(() -> api.get("/ai/credits"), account -> credits.setText(creditText(account)),
                error -> credits.setText(error));
        return panel;
    }

    /**
     * Formats the balance field of a credits response, for example {"balance":3}, into the credit
     * label. A missing balance shows 0.
     */
    private String creditText(JSONObject account) {
        return "AI 积分 " + account.optInt("balance");
    }

    /**
     * AI recipe page: credit balance, an optional ingredients photo with a recognise button, the
     * ingredient and option fields filled from the saved strings, and the generate button.
     */
    private void ai(LinearLayout page, int taskGeneration) {
        if (!api.signedIn()) {
            guest(page, this::push);
            return;
        }
        TextView credits = ui.text("正在读取积分", 13, ui.green, 730);
        page.addView(credits);
        load(taskGeneration, () -> api.get("/ai/credits"), account -> credits.setText(creditText(account)),
                error -> credits.setText(error));
        ui.gap(page, 12);
        TextView status = ui.text("", 13, ui.muted, 600);
        File photo = ingredientsPhoto;
        if (photo != null && photo.isFile()) {
            ImageView image = new ImageView(activity);
            ui.panel(image, ui.soft, 16);
            image.setClipToOutline(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("待识别的食材照片");
            page.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(152)));
            load(taskGeneration, () -> BitmapFactory.decodeFile(photo.getAbsolutePath()), image::setImageBitmap, this::message);
            ui.gap(page, 8);
            FrameLayout recognize = new FrameLayout(activity);
            recognize.addView(ui.button("识别这张照片", "search", true, ui.leaf, ui.green, 46, 13, () -> {
                recognize.getChildAt(0).setEnabled(false);
                status.setText("正在识别食材");
                // The ingredients photo is sent as Base64. Each returned item's name goes on its
                // own line of the ingredient field, and names flagged as uncertain are listed in
                // the status line for checking.
                load(taskGeneration, () -> api.array("/ai/ingredients", object("photo",
                        Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP))),
                        found -> {
                            recognize.getChildAt(0).setEnabled(true);
                            ArrayList<String> names = new ArrayList<>();
                            ArrayList<String> uncertain = new ArrayList<>();
                            for (int i = 0; i < found.length(); i++) {
                                JSONObject item = found.optJSONObject(i);
                                if (item == null) continue;
                                names.add(item.optString("name"));
                                if (item.optBoolean("uncertain")) uncertain.add(item.optString("name"));
                            }
                            // When nothing is recognised, the ingredient field keeps whatever the
                            // user has typed.
                            if (!names.isEmpty()) aiIngredients.setText(String.join("\n", names));
                            status.setText(names.isEmpty() ? "没识别到食材，可以手动输入"
                                    : uncertain.isEmpty() ? "请核对食材，可以修改、删减或补录"
                                    : "待确认 · " + String.join("、", uncertain));
                        }, error -> {
                            recognize.getChildAt(0).setEnabled(true);
                            status.setText(error);
                        });
            }));
            page.addView(recognize);
            ui.gap(page, 8);
        }
        // The form is saved before leaving for the camera, because the photo result re-renders
        // this page and refills the fields from the saved strings.
        page.addView(ui.button(photo == null ? "拍摄食材" : "重新拍摄", "camera", true, ui.soft, ui.ink, 46, 13, () -> {
            saveCaption();
            takePhoto(AI_CAMERA, "");
        }));
        ui.gap(page, 17);
        page.addView(ui.heading("确认食材"));
        ui.gap(page, 7);
        aiIngredients = input("番茄、鸡蛋、盐、食用油", 320, false);
        aiIngredients.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        aiIngredients.setMinLines(3);
        aiIngredients.setText(ingredientNotes);
        page.addView(aiIngredients);
        ui.gap(page, 10);
        LinearLayout options = ui.row();
        aiServings = numberField("人数", servingsText);
        aiMinutes = numberField("可用分钟", minutesText);
        option(options, "人数", aiServings);
        ui.gap(options, 8);
        option(options, "可用分钟", aiMinutes);
        page.addView(options);
        ui.gap(page, 8);
        aiTools = input("现有厨具", 24, false);
        aiTools.setText(toolsText);
        page.addView(aiTools);
        ui.gap(page, 8);
        page.addView(status);
        ui.gap(page, 7);
        FrameLayout generate = new FrameLayout(activity);
        generate.addView(ui.button("生成食谱 · 1 积分", "next", false, ui.orange, ui.orangeInk, 48, 14, () -> {
            saveCaption();
            JSONArray names = new JSONArray();
            // Splits on Chinese and ASCII commas, the enumeration comma, semicolons and line
            // breaks, and drops blank pieces. For example, "番茄、鸡蛋\n\n盐" gives ["番茄","鸡蛋","盐"].
            for (String name : ingredientNotes.split("[、，,;；\\r\\n]+")) {
                String clean = name.trim();
                if (!clean.isEmpty()) names.put(clean);
            }
            int servings, minutes;
            try {
                // numberField limits each field to two digits, so values range from 0 to 99. A
                // blank field throws NumberFormatException and stops the request with a hint.
                servings = Integer.parseInt(servingsText);
                minutes = Integer.parseInt(minutesText);
            } catch (NumberFormatException error) {
                status.setText("请填写人数和分钟");
                return;
            }
            JSONObject body = object("ingredients", names, "servings", servings,
                    "minutes", minutes, "tool", toolsText);
            // The request is compared before clientId is added, so an unchanged form sends the
            // same clientId again, while any edit to ingredients, servings, minutes or tool gets a
            // new one.
            String request = body.toString();
            if (!request.equals(lastAiRequest)) {
                aiClientId = UUID.randomUUID().toString();
                lastAiRequest = request;
            }
            put(body, "clientId", aiClientId);
            generate.getChildAt(0).setEnabled(false);
            status.setText("正在生成食谱，成功后扣 1 积分");
            load(taskGeneration, () -> api.object("POST", "/ai/recipes", body),
                    recipe -> {
                        // After a successful generation, the ingredients photo and the request key
                        // are discarded, so the next generation starts fresh. The new recipe's
                        // page is then pushed.
                        if (ingredientsPhoto != null) ingredientsPhoto.delete();
                        ingredientsPhoto = null;
                        aiClientId = lastAiRequest = "";
                        push(new Route(Mode.GENERATED, recipe.optString("id"), "AI 食谱"));
                    },
                    error -> {
                        generate.getChildAt(0).setEnabled(true);
                        status.setText(error);
                    });
        }));
        page.addView(generate);
    }

    /**
     * Two-character, number-only field prefilled with the saved text.
     */
    private EditText numberField(String hint, String value) {
        EditText field = input(hint, 2, false);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(value);
        return field;
    }

    /**
     * Puts a small label above the field and gives the pair an equal share of the row's width.
     */
    private void option(LinearLayout row, String label, EditText field) {
        LinearLayout column = ui.column();
        column.addView(ui.text(label, 12, ui.muted, 600));
        ui.gap(column, 4);
        column.addView(field);
        ui.weight(row, column);
    }

    /**
     * Lists the user's generated recipes with their public or private state. Each entry opens that
     * recipe's page, and a button above the list opens the AI page.
     */
    private void personal(LinearLayout page, int taskGeneration) {
        if (!api.signedIn()) {
            guest(page, this::push);
            return;
        }
        TextView credits = ui.text("正在读取积分", 13, ui.green, 740);
        page.addView(credits);
        load(taskGeneration, () -> api.get("/ai/credits"), account -> credits.setText(creditText(account)),
                error -> credits.setText(error));
        ui.gap(page, 10);
        page.addView(ui.button("拍食材 · 生成食谱", "camera", true, ui.leaf, ui.green, 46, 13,
            () -> push(new Route(Mode.AI, "", "AI 食谱"))));
        ui.gap(page, 15);

        loading(page, taskGeneration, () -> api.array("/ai/recipes"), recipes -> {
            if (recipes.length() == 0) page.addView(ui.text("还没有自创食谱", 14, ui.muted, 550));
            for (int i = 0; i < recipes.length(); i++) {
                JSONObject item = recipes.optJSONObject(i);
                if (item == null) continue;
                page.addView(ui.button(item.optString("name") + " · " + (item.optBoolean("shared") ? "公开" : "私有"),
                    "next", false, ui.surface, ui.ink, 50, 15,
                    () -> push(new Route(Mode.GENERATED, item.optString("id"), "AI 食谱"))));
                ui.gap(page, 9);
            }
        });
    }

    private void generated(LinearLayout page, String id, int taskGeneration) {
        loading(page, taskGeneration, () -> api.get("/ai/recipes/" + id), recipe -> {
            Recipe local;
            try {
                // GeneratedRecipe.read converts the server JSON into a Recipe. If that fails, the
                // page shows an unavailable notice instead of the recipe.
                local = GeneratedRecipe.read(recipe);
            } catch (JSONException invalid) {
                page.addView(ui.text("食谱内容暂不可用", 14, ui.muted, 550));
                return;
            }
            if (!recipe.optString("cover").isEmpty()) {
                ImageView cover = new ImageView(activity);
                cover.setContentDescription("AI 菜品示意图");
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ui.panel(cover, ui.soft, 19);
                cover.setClipToOutline(true);
                page.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(185)));
                image(cover, recipe.optString("cover"));
                ui.gap(page, 12);
            }
            page.addView(ui.title(local.name()));
            ui.gap(page, 7);
            page.addView(ui.text(local.energyLabel() + " · " + local.meta(), 13, ui.green, 710));
            ui.gap(page, 6);
            page.addView(ui.text(local.description(), 14, ui.muted, 520));
            ui.gap(page, 14);
            page.addView(ui.heading("备料 · " + local.servings() + " 人份"));
            ui.gap(page, 6);
            for (Recipe.Ingredient item : local.ingredients()) {
                LinearLayout row = ui.row();
                ui.pad(row, 0, 7, 0, 7);
                ui.weight(row, ui.text(item.name(), 15, ui.ink, 650));
                row.addView(ui.text(item.quantity(local.servings(), local.servings()), 14, ui.ink, 740));
                page.addView(row);
                ui.rule(page);
            }
            ui.gap(page, 17);
            page.addView(ui.button("开始跟做", "next", false, ui.orange, ui.orangeInk, 49, 14,
                    () -> followGenerated.accept(recipe)));
            ui.gap(page, 8);
            // Making a recipe private happens at once, while making it public asks for
            // confirmation first. Both paths re-render on success, and the share button appears
            // only while the recipe is public.
            boolean shared = recipe.optBoolean("shared");
            LinearLayout actions = ui.row();
            ui.weight(actions, ui.button(shared ? "设为私有" : "设为公开", null, false, ui.soft, ui.ink, 45, 13,
                    () -> {
                        if (shared) changeVisibility(id, false, taskGeneration);
                        else new AlertDialog.Builder(activity).setTitle("公开这份食谱？")
                                .setMessage("公开后，拿到分享链接的人可以查看。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("公开", (dialog, button) -> changeVisibility(id, true, taskGeneration))
                                .show();
                    }));
            if (shared) {
                ui.gap(actions, 8);
                ui.weight(actions, ui.button("分享食谱", "external", false, ui.leaf, ui.green, 45, 13,
                        () -> share(local)));
            }
            page.addView(actions);
            ui.gap(page, 8);
            page.addView(ui.button("菜谱评论", "comment", true, ui.surface, ui.ink, 44, 13,
                () -> push(new Route(Mode.COMMENTS, id, local.name() + " · 评论"))));
        });
    }

    private void changeVisibility(String id, boolean shared, int taskGeneration) {
        mutate(taskGeneration, () -> api.object("PUT", "/ai/recipes/" + id + "/visibility",
                object("shared", shared)), this::render);
    }

    /**
     * Shares plain text built from the recipe name and a link that carries the recipe id, through
     * the system chooser.
     */
    private void share(Recipe recipe) {
        String text = "饭宝自创食谱 · " + recipe.name()
                + "\nhttps://app.example/recipes/view/?id=" + recipe.id();
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), "分享食谱"));
    }

    /**
     * Each route is stored as "MODE\nkey\ntitle", head first. Files are stored by name only, and
     * restore rebuilds their paths inside the cache directory.
     */
    public void saveState(Bundle state) {
        saveCaption();
        ArrayList<String> routes = new ArrayList<>();
        for (Route item : history) routes.add(item.mode().name() + "\n" + item.key() + "\n" + item.title());
        state.putStringArrayList("social.routes", routes);
        if (rawPhoto != null) state.putString("social.rawPhoto", rawPhoto.getName());
        state.putString("social.pendingRecipe", pendingRecipe);
        state.putString("social.pendingRecipeName", pendingRecipeName);
        if (draft != null) state.putString("social.draft", draft.getName());
        state.putString("social.draftRecipe", draftRecipe);
        state.putString("social.draftRecipeName", draftRecipeName);
        state.putString("social.draftKey", draftKey);
        state.putString("social.caption", caption);
        if (ingredientsPhoto != null) state.putString("ai.photo", ingredientsPhoto.getName());
        state.putString("ai.ingredients", ingredientNotes);
        state.putString("ai.servings", servingsText);
        state.putString("ai.minutes", minutesText);
        state.putString("ai.tool", toolsText);
        state.putString("ai.lastRequest", lastAiRequest);
        state.putString("ai.clientId", aiClientId);
    }

    /**
     * Routes are appended with addLast, so the head-first order written by saveState comes back as
     * the same stack. Entries that do not split into three parts are skipped.
     */
    private void restore(Bundle state) {
        ArrayList<String> routes = state.getStringArrayList("social.routes");
        if (routes != null) for (String encoded : routes) {
            String[] parts = encoded.split("\n", 3);
            if (parts.length == 3) history.addLast(new Route(Mode.valueOf(parts[0]), parts[1], parts[2]));
        }
        String value = state.getString("social.rawPhoto", "");
        // A file name is turned back into a File only if it matches the pattern createTempFile
        // produced, so only files inside the cache directories can be rebuilt. The raw camera file
        // goes back under the camera subfolder.
        if (value.matches("norrito-[a-zA-Z0-9-]+\\.jpg")) rawPhoto = new File(new File(activity.getCacheDir(), "camera"), value);
        pendingRecipe = state.getString("social.pendingRecipe", "");
        pendingRecipeName = state.getString("social.pendingRecipeName", "");
        value = state.getString("social.draft", "");
        if (value.matches("norrito-draft-[a-zA-Z0-9-]+\\.jpg")) draft = new File(activity.getCacheDir(), value);
        draftRecipe = state.getString("social.draftRecipe", "");
        draftRecipeName = state.getString("social.draftRecipeName", "");
        draftKey = state.getString("social.draftKey", "");
        caption = state.getString("social.caption", "");
        value = state.getString("ai.photo", "");
        // photoResult writes ingredient photos with the same "norrito-draft-" prefix as post
        // drafts.
        if (value.matches("norrito-draft-[a-zA-Z0-9-]+\\.jpg")) ingredientsPhoto = new File(activity.getCacheDir(), value);
        ingredientNotes = state.getString("ai.ingredients", "");
        // Fallbacks match the field initialisers: 1 serving, 25 minutes and the default tool.
        servingsText = state.getString("ai.servings", "1");
        minutesText = state.getString("ai.minutes", "25");
        toolsText = state.getString("ai.tool", "一口锅");
        lastAiRequest = state.getString("ai.lastRequest", "");
        aiClientId = state.getString("ai.clientId", "");
    }

    /**
     * Stops both pools with shutdownNow and marks the screen closed, so UI callbacks that are
     * already queued skip their view updates.
     */
    @Override
    public void close() {
        closed = true;
        network.shutdownNow();
        photos.shutdownNow();
    }

    /**
     * Selects the page builder that render calls for a route.
     */
    public enum Mode { ACCOUNT, FEED, PROFILE, CONNECTIONS, COMMENTS, DRAFT, AI, PERSONAL, GENERATED }
    /**
     * The meaning of key depends on mode. PROFILE holds a user id, or is empty for the user's own
     * space. CONNECTIONS holds "userId:type". COMMENTS, DRAFT and GENERATED hold recipe ids. The
     * title is shown in the header.
     */
    public record Route(Mode mode, String key, String title) {}
}
