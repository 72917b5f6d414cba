/*
 * Drives MainActivity under Robolectric through the AI recipe flow against the Stubs server. It
 * covers sign-up, photographing ingredients, generating, cooking, publishing, sharing, commenting
 * and listing, plus the generate form's checks and credit accounting. Each test gets its own Stubs
 * and a freshly set-up activity from the fields, and stop closes the stubs after each test.
 * Background work is waited on through Screen.await and awaitText. controller.recreate checks that
 * the activity keeps its page and its pending request. The flow starts with 3 credits, and each
 * distinct generation costs one.
 */
package com.norrito.app;

import static com.norrito.app.Screen.await;
import static com.norrito.app.Screen.awaitText;
import static com.norrito.app.Screen.shows;
import static com.norrito.app.Screen.tap;
import static com.norrito.app.Screen.texts;
import static com.norrito.app.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AiRecipeTest {
    private final Stubs stubs = new Stubs();
    /**
     * setup takes the activity through create, start and resume before any test step runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Reassigned after each recreate, because the controller then hands out a new instance.
     */
    private MainActivity activity = controller.get();

    /**
     * Declared because Java lets instance field initializers throw checked exceptions only when
     * every constructor declares them.
     */
    public AiRecipeTest() throws Exception {}

    @After public void stop() {
        stubs.close();
    }

    /**
     * Walks the whole path. The credit count seen at the start (3) drops to 2 by the end, after
     * one generation.
     */
    @Test public void photographsIngredientsGeneratesCooksSharesAndListsARecipe() throws Exception {
        stubs.signUp(activity, "小厨");
        awaitText(activity, "AI 积分 3");
        tap(activity, "找菜");
        tap(activity, "拍食材 · AI 食谱");
        awaitText(activity, "AI 积分 3");
        tap(activity, "拍摄食材");
        Stubs.photograph(activity, Stubs.jpeg(Color.RED, Color.YELLOW));
        awaitText(activity, "识别这张照片");
        tap(activity, "识别这张照片");
        // Waits for the "recognising" label to disappear rather than for a fixed text, because
        // that label marks the request still in flight.
        await("recognised", () -> !shows(activity, "正在识别食材"));
        assertTrue(field("番茄、鸡蛋、盐、食用油").getText().toString().contains("番茄"));
        // Replaces the recognised list with two lines, so the generated recipe is built from the
        // typed ingredients.
        type(activity, "番茄、鸡蛋、盐、食用油", "番茄\n鸡蛋");
        type(activity, "人数", "2");
        tap(activity, "生成食谱 · 1 积分");
        awaitText(activity, "备料 · 2 人份");
        tap(activity, "开始跟做");
        assertTrue(shows(activity, "1 / 4"));
        // The step text must already carry amounts scaled to the 2 servings entered above.
        assertTrue(texts(activity).toString().contains("将 300 克 番茄、2 个 鸡蛋洗净"));
        // Recreating mid-cook must bring back the same step, 1 / 4.
        controller.recreate();
        activity = controller.get();
        Screen.idle();
        assertTrue(shows(activity, "1 / 4"));
        activity.onBackPressed();
        awaitText(activity, "设为公开");
        tap(activity, "设为公开");
        // Confirms the dialog that making the recipe public opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(activity, "分享食谱");
        tap(activity, "分享食谱");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The share intent is wrapped in a chooser. Its text must end with the view address for
        // recipe id ai-1.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app.example/recipes/view/?id=ai-1"));
        tap(activity, "菜谱评论");
        type(activity, "分享你的做法或提问", "酸甜开胃");
        tap(activity, "发表评论");
        // Waits on the stub's request log rather than on the screen, to prove the comment reached
        // the server.
        await("comment", () -> stubs.logged("POST /recipes/ai-1/comments 200"));
        activity.onBackPressed();
        activity.onBackPressed();
        awaitText(activity, "拍摄食材");
        activity.onBackPressed();
        tap(activity, "我的");
        awaitText(activity, "AI 积分 2");
        tap(activity, "我的食谱");
        awaitText(activity, "番茄鸡蛋小炒 · 公开");
    }

    /**
     * Credits: 3 at the start, 1 for the first request even though it is sent twice, then 1 each
     * for 30 and 40 minutes, which leaves 0. The 50-minute request is therefore refused, and 3
     * recipes are stored.
     */
    @Test public void generationChecksItsFormKeepsTheRequestIdAndStopsWithoutCredit() throws Exception {
        stubs.signUp(activity, "小厨");
        tap(activity, "我的食谱");
        tap(activity, "拍食材 · 生成食谱");
        type(activity, "番茄、鸡蛋、盐、食用油", "豆腐");
        type(activity, "人数", "");
        tap(activity, "生成食谱 · 1 积分");
        assertTrue(shows(activity, "请填写人数和分钟"));
        // An empty servings field must be stopped on the device, before any generation request
        // reaches the stub.
        assertFalse(stubs.log.stream().anyMatch(line -> line.startsWith("POST /ai/recipes")));
        type(activity, "人数", "1");
        tap(activity, "生成食谱 · 1 积分");
        // The answer is lost with the activity; the same request again must not cost a second credit.
        stubs.awaitLogged("POST /ai/recipes 200");
        controller.recreate();
        activity = controller.get();
        Screen.idle();
        tap(activity, "生成食谱 · 1 积分");
        awaitText(activity, "备料 · 1 人份");
        // A balance of 2 proves the repeated tap after recreate reused the first request instead
        // of charging again.
        assertEquals(2, stubs.call("GET", "/ai/credits", null, Stubs.token(activity)).getInt("balance"));
        for (String minutes : new String[] {"30", "40"}) {
            activity.onBackPressed();
            type(activity, "可用分钟", minutes);
            tap(activity, "生成食谱 · 1 积分");
            awaitText(activity, "备料 · 1 人份");
        }
        activity.onBackPressed();
        type(activity, "可用分钟", "50");
        tap(activity, "生成食谱 · 1 积分");
        awaitText(activity, "AI 积分不足");
        assertEquals(3, stubs.call("GET", "/ai/recipes", null, Stubs.token(activity)).getJSONArray("list").length());
    }

    /**
     * Matches any TextView by hint, shown or not, unlike Screen.type, which needs a shown
     * EditText.
     */
    private TextView field(String hint) {
        for (android.view.View view : Screen.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView text && hint.equals(String.valueOf(text.getHint()))) return text;
        }
        throw new AssertionError("no field " + hint);
    }
}
