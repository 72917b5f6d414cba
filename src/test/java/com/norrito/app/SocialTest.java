/*
 * Robolectric tests that drive MainActivity's social screens by tapping and typing through
 * Screen's helpers, while a Stubs server answers the app's requests and logs each one. Other
 * cooks, their posts, follows and comments are made directly through Stubs.call with their own
 * tokens, and the app's own token is read back from its saved session. Each test then checks what
 * the screen shows and which requests the server logged, often to prove which paging cursor was
 * sent. Every test gets a fresh server and activity from the field initializers, and stop closes
 * the server afterwards.
 */
package com.norrito.app;

import static com.norrito.app.Screen.await;
import static com.norrito.app.Screen.awaitText;
import static com.norrito.app.Screen.shows;
import static com.norrito.app.Screen.tap;
import static com.norrito.app.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.norrito.app.data.KitchenStore;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Field initializers run in order, so the stub server is listening before the activity below
     * is built and set up.
     */
    private final Stubs stubs = new Stubs();
    /**
     * Kept so a test can recreate the activity; setup() has already taken it through create, start
     * and resume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Not final because recreation hands out a new activity instance that must replace this one.
     */
    private MainActivity activity = controller.get();

    /**
     * Declares Exception because the Stubs initializer can throw IOException, and a constructor
     * must pass that on.
     */
    public SocialTest() throws Exception {}

    @After public void stop() {
        // Stops the server after every test, passed or failed.
        stubs.close();
    }

    @Test public void registersWithCaptchaLogsOutKeepingKitchenAndLogsIn() {
        // One favourite is saved locally before any account exists; the "1 道" check after logging
        // out proves the kitchen survived the logout.
        new KitchenStore(activity).toggleFavorite("tofu");
        tap(activity, "我的");
        tap(activity, "登录或注册");
        tap(activity, "注册");
        Stubs.awaitCaptcha(activity);
        type(activity, "用户名", "小厨");
        type(activity, "密码（至少 8 个字符）", "kitchen-pass");
        // A guessed answer that the test expects the server to reject.
        type(activity, "图形验证码", "0000");
        tap(activity, "创建账号");
        awaitText(activity, "验证码不正确");
        // A wrong answer fetches a new captcha itself; one request at a time keeps the server's
        // last logged answer the one on screen.
        Stubs.awaitCaptcha(activity);
        // Refreshing starts a new captcha load, and creating the account while it loads must be
        // refused with the wait message checked below.
        Screen.press(activity, "换一张");
        tap(activity, "创建账号");
        assertTrue(shows(activity, "请等验证码加载完成"));
        Stubs.awaitCaptcha(activity);
        // Reads the answer to the captcha now on screen from the server's log.
        type(activity, "图形验证码", stubs.captcha());
        tap(activity, "创建账号");
        awaitText(activity, "打开我的空间");
        tap(activity, "打开我的空间");
        awaitText(activity, "退出登录");
        tap(activity, "退出登录");
        // Accepts the logout confirmation dialog.
        confirm();
        awaitText(activity, "登录饭宝");
        assertTrue(shows(activity, "1 道"));
        tap(activity, "登录或注册");
        type(activity, "用户名", "小厨");
        // The sign-in form labels its password field differently from the registration form.
        type(activity, "密码", "wrong-pass");
        tap(activity, "登录饭宝");
        awaitText(activity, "用户名或密码不正确");
        type(activity, "密码", "kitchen-pass");
        tap(activity, "登录饭宝");
        awaitText(activity, "打开我的空间");
    }

    @Test public void ownSpaceRenamesChangesAvatarAndPagesAndDeletesPosts() throws Exception {
        stubs.cook("阿明");
        stubs.signUp(activity, "小厨");
        // Made on the server with the app's own token, so they belong to the signed-in user; they
        // are oldest first, 记录1 to 记录13.
        for (int i = 1; i <= 13; i++) Stubs.post(stubs, Stubs.token(activity), "rice", "记录" + i);
        tap(activity, "打开我的空间");
        awaitText(activity, "记录13");
        assertTrue(shows(activity, "互关 0"));
        tap(activity, "改用户名");
        // The rename dialog's first text field.
        EditText name = field(ShadowAlertDialog.getLatestAlertDialog());
        name.setText("阿明");
        confirm();
        // The error comes with the server's answer, so it is polled; String.valueOf turns a
        // missing error into "null" instead of throwing.
        await("name taken", () -> "这个用户名已被使用".equals(String.valueOf(name.getError())));
        name.setText("小厨师");
        confirm();
        awaitText(activity, "小厨师");
        tap(activity, "改头像");
        // Tapping the avatar must start a document picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri chosen = Uri.parse("content://photos.example/7");
        // Lets the app open the chosen uri and read a real JPEG from it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(chosen,
                () -> new ByteArrayInputStream(Stubs.jpeg(Color.BLUE, Color.WHITE)));
        // Answers the picker as if the user chose that photo.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        await("avatar upload", () -> stubs.logged("PUT /me/avatar 200"));
        await("avatar shown", () -> stubs.logged("GET /images/14 200"));
        awaitText(activity, "记录13");
        // 记录13 is shown, so this passes only because shows matches whole texts; the oldest post is
        // really off the first page.
        assertFalse(shows(activity, "记录1"));
        // The id of 记录2, the oldest post on the first page, which the next page must send as its
        // cursor.
        String second = firstPost("记录2", stubs.id(Stubs.token(activity)));
        tap(activity, "加载更多");
        awaitText(activity, "记录1");
        assertTrue(stubs.logged("GET /posts?before=" + second + "&author=" + stubs.id(Stubs.token(activity)) + " 200"));
        // The check below expects this delete to remove the newest post, 记录13.
        tap(activity, "删除记录");
        confirm();
        await("deleted", () -> shows(activity, "记录12") && !shows(activity, "记录13"));
    }

    @Test public void visitsAnotherCookFollowsAndPagesTheirFans() throws Exception {
        String aming = stubs.cook("阿明");
        long amingId = stubs.id(aming);
        for (int i = 1; i <= 20; i++) {
            // Twenty fresh accounts, 粉丝1 to 粉丝20, each follow 阿明 with their own token.
            stubs.call("PUT", "/profiles/" + amingId + "/follow", new JSONObject().put("enabled", true), stubs.cook("粉丝" + i));
        }
        // 阿明's comment on the recipe is the way into his space.
        stubs.call("POST", "/recipes/noodles/comments", new JSONObject().put("clientId", "c").put("body", "加点醋更香"), aming);
        stubs.signUp(activity, "小厨");
        // 阿明 follows the app's user, so following him back makes one mutual follow.
        stubs.call("PUT", "/profiles/" + stubs.id(Stubs.token(activity)) + "/follow", new JSONObject().put("enabled", true), aming);
        tap(activity, "今天");
        tap(activity, "看菜谱");
        tap(activity, "菜谱评论");
        awaitText(activity, "加点醋更香");
        tap(activity, "阿明的空间");
        awaitText(activity, "粉丝 20");
        // Following raises his fan count from 20 to 21, the label tapped below.
        tap(activity, "关注");
        awaitText(activity, "取消关注");
        assertTrue(shows(activity, "互关 1"));
        tap(activity, "粉丝 21");
        awaitText(activity, "粉丝20");
        assertFalse(shows(activity, "小厨"));
        tap(activity, "加载更多");
        awaitText(activity, "小厨");
        // The cursor assumes each new account gets the next id: 阿明 is amingId and 粉丝1 to 粉丝20 are
        // amingId + 1 to amingId + 20, so a first page ending with 粉丝20 asks for the rest after
        // amingId + 20, where 小厨 comes.
        assertTrue(stubs.logged("GET /profiles/" + amingId + "/connections?type=followers&after=" + (amingId + 20) + " 200"));
        // Back returns to 阿明's space, which must still show the follow.
        activity.onBackPressed();
        awaitText(activity, "取消关注");
        tap(activity, "取消关注");
        awaitText(activity, "粉丝 20");
        // Unfollowing restores 20 fans and the plain follow button.
        assertTrue(shows(activity, "关注"));
    }

    @Test public void photographsAFinishedMealAndPublishesItOnceAcrossRecreation() throws Exception {
        stubs.signUp(activity, "小厨");
        tap(activity, "今天");
        tap(activity, "看菜谱");
        tap(activity, "开始跟做");
        // Steps through the recipe to its last step, where 做完了 appears.
        for (int i = 0; i < 3; i++) tap(activity, "下一步");
        tap(activity, "做完了");
        tap(activity, "拍照记录");
        // Plays the camera that 拍照记录 launched.
        Stubs.photograph(activity, Stubs.jpeg(Color.RED, Color.GREEN));
        awaitText(activity, "发布做饭记录");
        assertTrue(shows(activity, "西红柿鸡蛋面"));
        type(activity, "写下这次做饭的心得（选填）", "第一次做");
        // Leaves the draft, caption included.
        activity.onBackPressed();
        tap(activity, "拍照记录");
        // Tapping again reopens the kept draft instead of starting the camera.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(shows(activity, "第一次做"));
        // Retaking replaces the draft, so the earlier caption must go.
        tap(activity, "重拍");
        Stubs.photograph(activity, Stubs.jpeg(Color.YELLOW, Color.RED));
        await("new draft", () -> shows(activity, "发布做饭记录") && !shows(activity, "第一次做"));
        type(activity, "写下这次做饭的心得（选填）", "汤很鲜");
        tap(activity, "发布到空间");
        // The answer is lost with the activity; publishing again must not make a second post.
        stubs.awaitLogged("POST /posts 200");
        // Recreation drops the activity before it has handled the server's answer, so the caption
        // must come back from saved state and the user publishes again.
        controller.recreate();
        activity = controller.get();
        Screen.idle();
        assertTrue(shows(activity, "汤很鲜"));
        tap(activity, "发布到空间");
        awaitText(activity, "我的空间");
        awaitText(activity, "汤很鲜");
        String me = String.valueOf(stubs.id(Stubs.token(activity)));
        // The server must hold exactly one post by this user after both taps.
        assertEquals(1, stubs.call("GET", "/posts?before=99&author=" + me, null, null).getJSONArray("list").length());
    }

    @Test public void feedShowsFollowedCooksPagesAndLikes() throws Exception {
        String aming = stubs.cook("阿明");
        for (int i = 1; i <= 13; i++) Stubs.post(stubs, aming, "oats", "动态" + i);
        stubs.signUp(activity, "小厨");
        stubs.call("PUT", "/profiles/" + stubs.id(aming) + "/follow", new JSONObject().put("enabled", true), Stubs.token(activity));
        tap(activity, "空间动态");
        // The feed shows the followed cook's posts, newest first.
        awaitText(activity, "动态13");
        // 动态2 is the oldest post on the feed's first page and becomes its cursor; the feed's
        // request carries no author.
        String second = firstPost("动态2", stubs.id(aming));
        tap(activity, "加载更多");
        awaitText(activity, "动态1");
        assertTrue(stubs.logged("GET /posts?before=" + second + " 200"));
        // Liking flips the label from 点赞 0 to 已赞 1, and tapping again must undo it.
        tap(activity, "点赞 0");
        awaitText(activity, "已赞 1");
        tap(activity, "已赞 1");
        await("unliked", () -> !shows(activity, "已赞 1"));
        assertTrue(shows(activity, "点赞 0"));
    }

    @Test public void commentsPageRefuseEmptyBodiesAndSendGuestsToSignIn() throws Exception {
        String aming = stubs.cook("阿明");
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 21; i++) {
            // Twenty-one comments by 阿明, 评论1 to 评论21, with their server ids kept in order.
            ids.add(stubs.call("POST", "/recipes/noodles/comments",
                    new JSONObject().put("clientId", "c" + i).put("body", "评论" + i), aming).getString("id"));
        }
        tap(activity, "看菜谱");
        tap(activity, "菜谱评论");
        awaitText(activity, "评论21");
        // A guest's comment button must lead to the account screen.
        tap(activity, "登录后评论");
        assertTrue(shows(activity, "饭宝账号"));
        // Three backs unwind the screens opened above before signing up.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        stubs.signUp(activity, "小厨");
        tap(activity, "今天");
        tap(activity, "看菜谱");
        tap(activity, "菜谱评论");
        awaitText(activity, "评论21");
        assertFalse(shows(activity, "评论1"));
        tap(activity, "加载更多");
        awaitText(activity, "评论1");
        // ids.get(1) is 评论2's id: the first page runs from 评论21 down to 评论2, so the next page asks
        // for comments before it.
        assertTrue(stubs.logged("GET /recipes/noodles/comments?before=" + ids.get(1) + " 200"));
        tap(activity, "发表评论");
        // Sending with an empty field must set this error on the field.
        assertEquals("请先写点内容", String.valueOf(comment().getError()));
        type(activity, "分享你的做法或提问", "好吃又快");
        tap(activity, "发表评论");
        // A sent comment clears the field and appears in the list.
        await("comment listed", () -> comment().length() == 0 && shows(activity, "好吃又快"));
    }

    @Test public void aLostSessionSignsOutAndSendsTheNextActionToSignIn() throws Exception {
        String aming = stubs.cook("阿明");
        Stubs.post(stubs, aming, "pork", "晚饭");
        stubs.signUp(activity, "小厨");
        stubs.call("PUT", "/profiles/" + stubs.id(aming) + "/follow", new JSONObject().put("enabled", true), Stubs.token(activity));
        tap(activity, "空间动态");
        awaitText(activity, "晚饭");
        // Ends the session on the server only, so the app still believes it is signed in.
        stubs.call("POST", "/auth/logout", null, Stubs.token(activity));
        // The refused like must sign the app out and open the account screen.
        tap(activity, "点赞 0");
        awaitText(activity, "饭宝账号");
        activity.onBackPressed();
        // Back from sign-in shows the feed empty now that no one is signed in.
        awaitText(activity, "还没有做饭动态");
        activity.onBackPressed();
        assertTrue(shows(activity, "登录饭宝"));
    }

    /** The id of the cook's post with the caption, read from the server. */
    private String firstPost(String caption, long author) throws Exception {
        // Lists the author's posts with a fixed cursor and no token, then matches the caption
        // exactly; the array answer comes wrapped under "list".
        org.json.JSONArray all = stubs.call("GET", "/posts?before=99&author=" + author, null, null).getJSONArray("list");
        for (int i = 0; i < all.length(); i++) {
            if (caption.equals(all.getJSONObject(i).getString("caption"))) return all.getJSONObject(i).getString("id");
        }
        throw new AssertionError(caption);
    }

    private EditText comment() {
        // Searches the whole activity window by the field's hint, and fails the test when nothing
        // matches.
        for (View view : Screen.views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText field && "分享你的做法或提问".contentEquals(field.getHint())) return field;
        }
        throw new AssertionError("no comment field");
    }

    private static EditText field(AlertDialog dialog) {
        // Takes the first text field anywhere in the dialog's window.
        for (View view : Screen.views(dialog.getWindow().getDecorView())) {
            if (view instanceof EditText field) return field;
        }
        throw new AssertionError("no field");
    }

    private static void confirm() {
        // Clicks the newest dialog's positive button, then idles so the click's work runs before
        // the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }
}
