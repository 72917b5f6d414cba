/*
 * Builds a scrolling profile page from callbacks and data passed in. The community panels and feed
 * button come first, then a kitchen cover showing today's completed meals and the number of
 * favourites. The page goes on with a continue-cooking list for recipes with saved progress, then
 * the favourites grid or an empty-state card, then the update row. Every tap runs one of the given
 * Runnables or Consumers, so this class holds no navigation logic.
 */
package com.norrito.app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrito.app.R;
import com.norrito.app.data.KitchenStore;
import com.norrito.app.data.Recipe;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds the whole profile page once in the constructor. The store and the recipe list are read
 * only at that moment.
 */
public final class ProfileScreen {
    /**
     * The ScrollView root, assigned as the last step of the constructor.
     */
    public final View view;
    private final Kit ui;

    public ProfileScreen(Kit ui, List<Recipe> recipes, KitchenStore store, String version,
            Runnable checkUpdate, Consumer<Recipe> openRecipe, Consumer<Recipe> continueRecipe,
            Runnable browse, CommunityScreen community, Consumer<CommunityScreen.Route> communityRoute) {
        this.ui = ui;
        LinearLayout page = ui.page();
        // Replaces the padding set by page, here with 13 dp at the top and 24 dp at the bottom.
        ui.pad(page, 20, 13, 20, 24);
        page.addView(ui.title("我的"));
        ui.gap(page, 12);
        page.addView(community.accountPanel(communityRoute));
        ui.gap(page, 10);
        page.addView(community.aiPanel(communityRoute));
        ui.gap(page, 10);
        // A full-width button with a trailing next icon that sends a FEED route with an empty
        // second argument.
        page.addView(ui.button(
                "空间动态",
                "next",
                false,
                ui.surface,
                ui.ink,
                44,
                14,
                () -> communityRoute.accept(new CommunityScreen.Route(CommunityScreen.Mode.FEED, "", "空间动态"))));
        ui.gap(page, 15);

        // Both lists keep the order of recipes, and a recipe can appear in both. Favourites are
        // matched by id.
        Set<String> favorites = store.favorites();
        List<Recipe> saved = new ArrayList<>();
        List<Recipe> cooking = new ArrayList<>();
        for (Recipe recipe : recipes) {
            if (favorites.contains(recipe.id())) saved.add(recipe);
            if (!store.progress(recipe).isEmpty()) cooking.add(recipe);
        }
        // Counts meals for the current date in the device's default time zone.
        int today = store.completedMeals(LocalDate.now());
        // Cover height is 49% of contentWidth, clamped to 161–204 dp, e.g. 353 gives 173 and 470
        // gives 230, clamped to 204.
        int coverRatio = Math.round(ui.contentWidth() * 0.49f);
        page.addView(kitchenCover(today, saved.size()), new LinearLayout.LayoutParams(
                Kit.MATCH, ui.dp(Math.max(161, Math.min(204, coverRatio)))));

        // The section appears only when at least one recipe has stored progress.
        if (!cooking.isEmpty()) {
            ui.gap(page, 23);
            page.addView(ui.heading("继续跟做"));
            ui.gap(page, 9);
            for (Recipe recipe : cooking) {
                // The zero-based step index picks the step's photo and title and is shown plus
                // one, e.g. index 2 shows as step 3; get throws if the index is outside the steps
                // list.
                int step = store.currentStep(recipe);
                Recipe.Step current = recipe.steps().get(step);
                page.addView(rowCard(
                        current.photo(),
                        recipe.name(),
                        "第 " + (step + 1) + " 步 · " + current.title(),
                        () -> continueRecipe.accept(recipe)));
                ui.gap(page, 8);
            }
        }

        // After cooking cards each one already ends with an 8 dp gap, so 13 more gives 21 dp,
        // close to the 23 used when the section is absent.
        ui.gap(page, cooking.isEmpty() ? 23 : 13);
        LinearLayout heading = ui.row();
        ui.weight(heading, ui.heading("收藏菜谱"));
        // The count text comes from a string resource formatted with the number of saved recipes.
        TextView count = ui.text(ui.context.getString(
                R.string.recipe_count, saved.size()), 13, ui.muted, 600);
        heading.addView(count);
        page.addView(heading);
        ui.gap(page, 10);
        // With no favourites, a single card that runs browse takes the grid's place.
        if (saved.isEmpty()) {
            page.addView(rowCard(R.drawable.dish_noodles, "收藏想做的菜", "去找菜", browse));
        } else {
            ui.recipeGrid(page, saved, openRecipe);
        }

        ui.gap(page, 23);
        page.addView(updateRow(version, checkUpdate));
        view = ui.scrolling(page);
    }

    /**
     * The scrim fades left to right from dark to fully transparent, so the light text at the left
     * stays readable over the photo.
     */
    private FrameLayout kitchenCover(int meals, int saved) {
        FrameLayout cover = ui.photoTile(R.drawable.profile_kitchen, 25);
        View scrim = new View(ui.context);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE820271C, 0x99202A20, 0x00000000}));
        cover.addView(scrim, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
        LinearLayout content = ui.column();
        ui.pad(content, 16, 14, 16, 15);
        TextView label = ui.title("我的厨房");
        label.setTextColor(Kit.PHOTO_INK);
        content.addView(label);
        ui.gap(content, 11);
        LinearLayout stats = ui.row();
        stats.addView(stat("今日完成", meals + " 餐"));
        ui.gap(stats, 10);
        stats.addView(stat("已收藏", saved + " 道"));
        content.addView(stats);
        // The content sits at the bottom-start corner, over the darker end of the scrim.
        cover.addView(content, new FrameLayout.LayoutParams(
                Kit.MATCH, Kit.WRAP, Gravity.START | Gravity.BOTTOM));
        return cover;
    }

    private LinearLayout stat(String label, String value) {
        LinearLayout box = ui.column();
        // Translucent white panel, so the photo and scrim show through each stat box.
        ui.panel(box, 0x2CFFFFFF, 13);
        ui.pad(box, 10, 7, 12, 8);
        box.addView(ui.text(label, 11, 0xFFEEE8D8, 540), new LinearLayout.LayoutParams(Kit.WRAP, Kit.WRAP));
        ui.gap(box, 4);
        box.addView(ui.text(value, 19, Kit.PHOTO_INK, 780), new LinearLayout.LayoutParams(Kit.WRAP, Kit.WRAP));
        return box;
    }

    /**
     * A 75 × 62 dp thumbnail, a weighted text column and a trailing next icon; the whole row is
     * one action labelled with title and subtitle.
     */
    private LinearLayout rowCard(int artwork, String title, String subtitle, Runnable click) {
        LinearLayout row = ui.row();
        ui.pad(row, 8, 8, 13, 8);
        row.addView(ui.photoTile(artwork, 13), new LinearLayout.LayoutParams(ui.dp(75), ui.dp(62)));
        ui.gap(row, 12);
        LinearLayout text = ui.column();
        text.addView(ui.text(title, 16, ui.ink, 740));
        ui.gap(text, 5);
        text.addView(ui.text(subtitle, 12, ui.muted, 550));
        ui.weight(row, text);
        ui.mark(row, "next", ui.orange, 18);
        ui.action(row, title + "，" + subtitle, ui.surface, 19, click);
        return row;
    }

    private LinearLayout updateRow(String version, Runnable checkUpdate) {
        LinearLayout row = ui.row();
        // The outline uses the shared line colour with a 17 dp radius; the version string is shown
        // as passed in.
        ui.outlined(row, ui.surface, 17);
        ui.pad(row, 12, 9, 9, 9);
        LinearLayout copy = ui.column();
        copy.addView(ui.text("版本更新", 15, ui.ink, 750));
        ui.gap(copy, 4);
        copy.addView(ui.text("当前版本 " + version, 12, ui.muted, 500));
        ui.weight(row, copy);
        ui.gap(row, 8);
        row.addView(ui.button("检查更新", "refresh", true, ui.soft, ui.ink, 44, 13, checkUpdate));
        return row;
    }
}
