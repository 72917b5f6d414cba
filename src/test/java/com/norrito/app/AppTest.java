/*
 * Robolectric tests of the app's offline pages and of the data classes behind them. The pages
 * covered are today, find, recipe detail, cook mode with its step timer, the finished page, mine,
 * and back navigation with state restoring. The data classes are BundledRecipes search,
 * KitchenStore portions and meal counting, Recipe.Ingredient quantity and StepTimer. Each test
 * starts from a freshly set-up activity held in the controller field. recreate swaps in the
 * controller's new instance, elapse advances the main looper's clock so delayed timer posts run,
 * and swipe sends a synthetic drag to the recommendation card.
 */
package com.norrito.app;

import static com.norrito.app.Screen.find;
import static com.norrito.app.Screen.shows;
import static com.norrito.app.Screen.tap;
import static com.norrito.app.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norrito.app.data.BundledRecipes;
import com.norrito.app.data.KitchenStore;
import com.norrito.app.data.Recipe;
import com.norrito.app.data.StepTimer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Reassigned by recreate; Screen helpers always read from the current instance.
     */
    private MainActivity activity = controller.get();

    @Test public void startShowsTodayEdgeToEdgeWithBundledRecipesAndTabs() {
        // A transparent status bar is what lets the content draw edge to edge.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(shows(activity, "今天吃什么？"));
        assertTrue(shows(activity, "西红柿鸡蛋面"));
        for (String tab : new String[] {"今天", "找菜", "我的"}) assertTrue(tab, shows(activity, tab));
    }

    @Test public void todayCyclesRecommendationsAndOpensRecipesAndFind() {
        // The date header must read as month, day and weekday in this exact spacing.
        assertTrue(Screen.texts(activity).stream().anyMatch(text -> text.matches("\\d+ 月 \\d+ 日 · 周.")));
        // Five taps cycle through all five recommendations, and the fifth returns to the one shown
        // at start.
        String[] order = {"香菇炒肉片", "葱香鸡肉盖饭", "香煎酱汁豆腐", "蒜蓉西兰花", "西红柿鸡蛋面"};
        for (String name : order) {
            tap(activity, "换一道");
            assertTrue(name, shows(activity, name));
        }
        // A negative (leftward) drag advances: from the start recommendation it shows the first
        // entry of the order above. Two rightward drags then step back through the start
        // recommendation to the fourth entry.
        swipe(-400);
        assertTrue(shows(activity, "香菇炒肉片"));
        swipe(400);
        swipe(400);
        assertTrue(shows(activity, "蒜蓉西兰花"));
        tap(activity, "看菜谱");
        assertTrue(shows(activity, "备料清单"));
        assertTrue(shows(activity, "蒜蓉西兰花"));
        activity.onBackPressed();
        // This label is found by its content description, since Screen.find also matches
        // descriptions.
        tap(activity, "早餐，牛奶燕麦配香蕉水煮蛋");
        assertTrue(shows(activity, "约 430 千卡 / 人份"));
        activity.onBackPressed();
        tap(activity, "用家里的食材找菜");
        assertTrue(shows(activity, "随包菜谱"));
    }

    @Test public void findMatchesAliasesGroupsAndKeepsTheSearch() {
        tap(activity, "找菜");
        // All 6 bundled recipes are listed before any search.
        assertTrue(shows(activity, "6 道"));
        // The alias match finds the noodle dish, whose name uses a different word for tomato.
        type(activity, "搜菜名或食材", "番茄鸡蛋");
        assertTrue(shows(activity, "1 道"));
        assertTrue(shows(activity, "西红柿鸡蛋面，20 分钟 · 一口汤锅"));
        type(activity, "搜菜名或食材", "鸡蛋");
        // The breakfast group narrows the egg results to the oat breakfast alone.
        tap(activity, "早餐");
        assertTrue(shows(activity, "1 道"));
        assertTrue(shows(activity, "牛奶燕麦配香蕉水煮蛋"));
        type(activity, "搜菜名或食材", "榴莲");
        assertTrue(shows(activity, "没有匹配的菜谱，试试其他食材。"));
        type(activity, "搜菜名或食材", "燕麦");
        tap(activity, "今天");
        tap(activity, "找菜");
        // The query and the selected group must survive a tab switch and a recreate.
        recreate();
        assertTrue(shows(activity, "燕麦"));
        assertTrue(shows(activity, "1 道"));
        assertTrue(find(activity, "早餐").isSelected());
        tap(activity, "牛奶燕麦配香蕉水煮蛋，15 分钟 · 一口小奶锅");
        assertTrue(shows(activity, "备料清单"));
        activity.onBackPressed();
        tap(activity, "拍食材 · AI 食谱");
        assertTrue(shows(activity, "拍食材做食谱"));
    }

    /**
     * Portions run from 1 to 4. Decrease is disabled at 1, and after three increases (4 portions)
     * increase is disabled. The chosen portions and the favourite must survive leaving and
     * reopening the detail page.
     */
    @Test public void detailScalesPortionsKeepsFavouriteAndStartsCooking() {
        tap(activity, "看菜谱");
        assertTrue(shows(activity, "约 520 千卡 / 人份"));
        assertTrue(shows(activity, "主料"));
        assertTrue(shows(activity, "配料与调味"));
        assertTrue(shows(activity, "4　淋蛋花"));
        assertTrue(shows(activity, "1 人份"));
        assertFalse(find(activity, "减少一人份").isEnabled());
        for (int i = 0; i < 3; i++) tap(activity, "增加一人份");
        assertTrue(shows(activity, "4 人份"));
        assertTrue(shows(activity, "400 克"));
        assertFalse(find(activity, "增加一人份").isEnabled());
        tap(activity, "收藏菜谱");
        assertTrue(shows(activity, "取消收藏"));
        tap(activity, "开始跟做");
        assertTrue(shows(activity, "1 / 4"));
        activity.onBackPressed();
        assertTrue(shows(activity, "继续跟做"));
        activity.onBackPressed();
        tap(activity, "看菜谱");
        assertTrue(shows(activity, "4 人份"));
        assertTrue(shows(activity, "取消收藏"));
        // The favourite is persisted in KitchenStore under the recipe id, not only in the view.
        assertTrue(new KitchenStore(activity).favorites().contains("noodles"));
    }

    /**
     * The step-2 timer is 3 minutes. After 60.5 s, 119.5 s are left and shown as 02:00. Pausing
     * freezes it, and reset returns it to 03:00. After a restart, 20.5 s on the page plus 20 s
     * away leave 139.5 s, shown as 02:20, so the countdown runs on while the page is closed.
     */
    @Test public void cookModeTimesStepsAndRecordsTheMeal() {
        tap(activity, "看菜谱");
        tap(activity, "开始跟做");
        assertTrue(shows(activity, "备料"));
        assertFalse(find(activity, "上一步").isEnabled());
        tap(activity, "下一步");
        assertTrue(shows(activity, "2 / 4"));
        assertTrue(shows(activity, "步骤示意"));
        assertTrue(Screen.texts(activity).stream().anyMatch(text -> text.contains("15 毫升 食用油")));
        assertTrue(shows(activity, "03:00"));
        tap(activity, "开始计时");
        elapse(Duration.ofMillis(60_500));
        assertTrue(Screen.texts(activity).toString(), shows(activity, "02:00"));
        tap(activity, "暂停");
        elapse(Duration.ofSeconds(30));
        assertTrue(shows(activity, "02:00"));
        tap(activity, "重设计时");
        assertTrue(shows(activity, "03:00"));
        tap(activity, "开始计时");
        elapse(Duration.ofMillis(20_500));
        activity.onBackPressed();
        elapse(Duration.ofSeconds(20));
        tap(activity, "继续跟做");
        assertTrue(shows(activity, "02:20"));
        elapse(Duration.ofSeconds(140));
        // Once the remaining 140 s pass, the timer has expired and offers a restart.
        assertTrue(shows(activity, "时间到，看看是否达到完成标志"));
        assertTrue(shows(activity, "重新计时"));
        tap(activity, "上一步");
        assertTrue(shows(activity, "1 / 4"));
        tap(activity, "下一步");
        tap(activity, "下一步");
        tap(activity, "下一步");
        assertTrue(shows(activity, "4 / 4"));
        tap(activity, "做完了");
        assertTrue(shows(activity, "开饭啦！"));
        // Finishing the last step records one meal for today.
        assertEquals(1, new KitchenStore(activity).completedMeals(LocalDate.now()));
    }

    @Test public void finishedPageGoesBackToTodayOrAsksToSignInForAPhoto() {
        Recipe oats = new BundledRecipes(activity).get("oats");
        // Seeding progress at the third step makes "continue" open there, so one tap reaches the
        // finish button.
        new KitchenStore(activity).setProgress(oats, oats.steps().get(2));
        tap(activity, "早餐，牛奶燕麦配香蕉水煮蛋");
        tap(activity, "继续跟做");
        tap(activity, "做完了");
        tap(activity, "拍照记录");
        // Taking a photo while signed out leads to the account page instead of the camera.
        assertTrue(shows(activity, "饭宝账号"));
        activity.onBackPressed();
        assertTrue(shows(activity, "开饭啦！"));
        tap(activity, "回到今天");
        assertTrue(shows(activity, "今天吃什么？"));
    }

    @Test public void mineShowsKitchenProgressFavouritesAndPanels() {
        tap(activity, "我的");
        // With nothing stored, the mine page shows zero meals and an empty-favourites prompt.
        assertTrue(shows(activity, "0 餐"));
        assertTrue(shows(activity, "收藏想做的菜"));
        assertTrue(shows(activity, "当前版本 0.2.1"));
        assertTrue(shows(activity, "登录饭宝"));
        assertTrue(shows(activity, "登录后可使用 AI 积分"));
        tap(activity, "收藏想做的菜，去找菜");
        assertTrue(shows(activity, "随包菜谱"));
        KitchenStore store = new KitchenStore(activity);
        Recipe tofu = new BundledRecipes(activity).get("tofu");
        // The store is changed directly, and the mine page shows the change when opened again.
        store.toggleFavorite("tofu");
        store.setProgress(tofu, tofu.steps().get(1));
        store.finish(new BundledRecipes(activity).get("oats"), LocalDate.now());
        tap(activity, "我的");
        assertTrue(shows(activity, "1 餐"));
        assertTrue(shows(activity, "1 道"));
        assertTrue(shows(activity, "香煎酱汁豆腐，20 分钟 · 一口平底锅"));
        // The in-progress entry names the saved step, and tapping it opens cooking at 2 / 3.
        tap(activity, "香煎酱汁豆腐，第 2 步 · 煎豆腐");
        assertTrue(shows(activity, "2 / 3"));
        activity.onBackPressed();
        activity.onBackPressed();
        tap(activity, "空间动态");
        assertTrue(shows(activity, "空间动态"));
        activity.onBackPressed();
        assertTrue(shows(activity, "我的厨房"));
    }

    /**
     * Back stack: find, detail, then cook. Each recreate restores the current page, and a back
     * press on today finishes the activity.
     */
    @Test public void backFollowsThePagesAndRecreationRestoresThem() {
        tap(activity, "找菜");
        tap(activity, "西红柿鸡蛋面，20 分钟 · 一口汤锅");
        tap(activity, "开始跟做");
        tap(activity, "下一步");
        recreate();
        assertTrue(shows(activity, "2 / 4"));
        activity.onBackPressed();
        assertTrue(shows(activity, "继续跟做"));
        recreate();
        assertTrue(shows(activity, "备料清单"));
        activity.onBackPressed();
        assertTrue(shows(activity, "随包菜谱"));
        activity.onBackPressed();
        assertTrue(shows(activity, "今天吃什么？"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both the unknown recipe id and the generated recipe (while signed out) must be dropped, so
     * the restored state falls back to today.
     */
    @Test public void restoringARecipePageWithoutItsRecipeOrSessionFallsBackToToday() {
        Bundle state = new Bundle();
        state.putString("page", "COOK");
        state.putString("recipe", "missing");
        // A readable generated recipe is not restored for a signed-out cook.
        state.putString("generatedRecipe", "{\"id\":\"ai-1\",\"name\":\"豆腐小炒\",\"minutes\":20,\"tool\":\"炒锅\","
                + "\"servings\":1,\"ingredients\":[],\"steps\":[{\"id\":\"s1\",\"title\":\"炒\","
                + "\"instructions\":\"翻炒。\",\"checkpoint\":\"熟了\"}]}");
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertTrue(shows(activity, "今天吃什么？"));
    }

    /**
     * A query with several ingredients only matches recipes with all of them, aliases included.
     * Whitespace is trimmed, a group limits the results, an empty query lists the whole group, and
     * results keep a fixed order.
     */
    @Test public void searchMatchesEveryAliasedIngredientWithinTheGroup() {
        BundledRecipes recipes = new BundledRecipes(activity);
        assertEquals(List.of("noodles"), ids(recipes.search("西红柿 鸡蛋", "all")));
        assertEquals(List.of("oats", "noodles"), ids(recipes.search(" 鸡蛋 ", "all")));
        assertEquals(List.of("broccoli"), ids(recipes.search("西蓝花蒜", "home")));
        assertEquals(List.of(), ids(recipes.search("番茄猪肉", "all")));
        assertEquals(List.of("oats"), ids(recipes.search("", "breakfast")));
        assertEquals(List.of(), ids(recipes.search("燕麦", "noodle")));
    }

    @Test public void portionsScaleAmountsAndStayWithinOneToFour() {
        KitchenStore store = new KitchenStore(activity);
        Recipe noodles = new BundledRecipes(activity).get("noodles");
        // Out-of-range values are clamped: 7 is stored as 4, and 0 as 1.
        store.setPortions(noodles, 7);
        assertEquals(4, store.portions(noodles));
        store.setPortions(noodles, 0);
        assertEquals(1, store.portions(noodles));
        Recipe.Ingredient flour = new Recipe.Ingredient("f", "面粉", "", 100, "克", false);
        // quantity scales the base amount by the ratio of its arguments: 100×1/3 gives 33.3 with
        // one decimal, and 100×3/2 gives 150.
        assertEquals("33.3 克", flour.quantity(1, 3));
        assertEquals("150 克", flour.quantity(3, 2));
        // Scaled step text groups thousands with a comma.
        assertTrue(noodles.stepInstructions(noodles.steps().get(2), 3).contains("1,500 毫升 清水"));
    }

    /**
     * Traced through toggle: a fresh timer holds 90 s. Started at 1 s, its deadline is 91 s, so 60
     * s are left at 31 s. Pausing at 31 s keeps 60 s, even at 99 s. Continuing at 100 s sets the
     * deadline to 160 s, so 50 s are left at 110 s and 0 at 500 s. Toggling at 500 s, with nothing
     * left, restarts the full 90 s.
     */
    @Test public void stepTimerStartsPausesContinuesExpiresAndRestarts() {
        StepTimer fresh = new StepTimer(0, 90_000);
        assertFalse(fresh.running(1_000));
        StepTimer started = fresh.toggle(1_000, 90_000);
        assertTrue(started.running(31_000));
        assertEquals(60_000, started.remainingMillis(31_000));
        StepTimer paused = started.toggle(31_000, 90_000);
        assertFalse(paused.running(99_000));
        assertEquals(60_000, paused.remainingMillis(99_000));
        StepTimer continued = paused.toggle(100_000, 90_000);
        assertEquals(50_000, continued.remainingMillis(110_000));
        assertEquals(0, continued.remainingMillis(500_000));
        assertFalse(continued.running(500_000));
        StepTimer restarted = continued.toggle(500_000, 90_000);
        assertEquals(90_000, restarted.remainingMillis(500_000));
        assertTrue(restarted.running(500_001));
    }

    @Test public void finishingCountsEachMealSlotOncePerDayAndClearsProgress() {
        KitchenStore store = new KitchenStore(activity);
        BundledRecipes recipes = new BundledRecipes(activity);
        Recipe pork = recipes.get("pork");
        LocalDate day = LocalDate.of(2026, 12, 16);
        store.setProgress(pork, pork.steps().get(2));
        // Finishing pork and then tofu on the same day still counts 1, while oats raises the count
        // to 2. The next day counts 0, and finishing clears pork's saved step.
        store.finish(pork, day);
        store.finish(recipes.get("tofu"), day);
        assertEquals(1, store.completedMeals(day));
        store.finish(recipes.get("oats"), day);
        assertEquals(2, store.completedMeals(day));
        assertEquals(0, store.completedMeals(day.plusDays(1)));
        assertEquals("", store.progress(pork));
    }

    /**
     * The controller hands out a new activity after recreate; idling lets its restored pages
     * finish drawing.
     */
    private void recreate() {
        controller.recreate();
        activity = controller.get();
        Screen.idle();
    }

    /**
     * Advances the main looper's clock, which runs delayed posts such as timer ticks.
     */
    private void elapse(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Climbs from the button to the enclosing card, then drags down, halfway and up, 10 ms apart.
     * A leftward drag starts at x 500 and a rightward one at x 100, so a 400 px drag stays within
     * the card.
     */
    private void swipe(float distance) {
        View card = find(activity, "换一道");
        while (!card.getClass().getSimpleName().equals("SwipeCard")) card = (View) card.getParent();
        long now = SystemClock.uptimeMillis();
        float x = distance < 0 ? 500 : 100;
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + distance / 2, 305, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + distance, 305, 0));
        Screen.idle();
    }

    private static List<String> ids(List<Recipe> recipes) {
        List<String> ids = new ArrayList<>();
        for (Recipe recipe : recipes) ids.add(recipe.id());
        return ids;
    }
}
