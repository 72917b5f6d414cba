/*
 * Builds a recipe detail page from a Recipe and a KitchenStore: a hero photo with back and
 * favorite controls, a description, an ingredient list with a portion stepper, step previews, and
 * docked comment and cook actions. The store is read for favorites, portions and progress, and is
 * written when the heart or portion buttons are tapped. After each write, only the affected part
 * is redrawn: the favorite slot or the amounts. The three Runnables are only handed to buttons, so
 * navigation stays with the caller.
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

import java.util.ArrayList;
import java.util.List;

public final class DetailScreen {

    public final View view;

    private final Kit ui;
    private final Recipe recipe;
    private final KitchenStore store;
    /**
     * One TextView per ingredient, in the same order as recipe.ingredients(). renderAmounts pairs
     * them by index, so this list must get exactly one entry per ingredient, added in list order.
     */
    private final List<TextView> amounts = new ArrayList<>();
    private final TextView servingCount;
    private final View less;
    private final View more;
    /**
     * Holds a single child, which showFavorite replaces on every toggle.
     */
    private final FrameLayout favorite;

    public DetailScreen(Kit ui, Recipe recipe, KitchenStore store,
                        Runnable back, Runnable cook, Runnable comments) {
        // These fields must be set before showFavorite and renderAmounts run further down, since
        // both read them.
        this.ui = ui;
        this.recipe = recipe;
        this.store = store;

        LinearLayout page = ui.page();
        ui.pad(page, 20, 12, 20, 20);

        // ── Hero image ──
        FrameLayout hero = ui.photoTile(recipe, 25);
        // The overlay is added before the buttons and caption, so the FrameLayout draws it above
        // the photo but beneath them.
        View darken = new View(ui.context);
        darken.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x471C150F, 0x00000000, 0xF027190F }));
        hero.addView(darken, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));

        FrameLayout.LayoutParams topLeft = new FrameLayout.LayoutParams(Kit.WRAP, Kit.WRAP,
                Gravity.START | Gravity.TOP);
        topLeft.setMargins(ui.dp(12), ui.dp(12), ui.dp(12), 0);
        hero.addView(ui.iconButton("back", "\u8fd4\u56de",
                0xC12D2117, Kit.PHOTO_INK, false, back), topLeft);

        favorite = new FrameLayout(ui.context);
        FrameLayout.LayoutParams topRight = new FrameLayout.LayoutParams(Kit.WRAP, Kit.WRAP,
                Gravity.END | Gravity.TOP);
        topRight.setMargins(ui.dp(12), ui.dp(12), ui.dp(12), 0);
        hero.addView(favorite, topRight);
        // Fills the empty favorite slot for the first time; false skips the pop animation and the
        // accessibility announcement.
        showFavorite(false);

        LinearLayout caption = ui.column();
        ui.pad(caption, 16, 10, 16, 15);
        TextView name = ui.title(recipe.name());
        name.setTextColor(Kit.PHOTO_INK);
        caption.addView(name);
        ui.gap(caption, 5);
        LinearLayout stats = ui.row();
        ui.mark(stats, "clock", Kit.PHOTO_INK, 14);
        ui.gap(stats, 5);
        stats.addView(ui.text(recipe.meta(), 13, Kit.PHOTO_INK, 560));
        caption.addView(stats);
        ui.gap(caption, 6);
        TextView energy = ui.text(recipe.energyLabel(), 12, Kit.PHOTO_INK, 760);
        ui.pad(energy, 8, 4, 8, 4);
        ui.panel(energy, 0xBC37281E, 12);
        caption.addView(energy, new LinearLayout.LayoutParams(Kit.WRAP, Kit.WRAP));
        hero.addView(caption, new FrameLayout.LayoutParams(Kit.MATCH, Kit.WRAP, Gravity.BOTTOM));

        // The height is 65% of the content width, rounded and clamped to 192..280 before ui.dp
        // converts it. For example, 360 gives 234; 250 gives 163, which is raised to 192; 500
        // gives 325, which is cut to 280.
        int heroHeight = Math.max(192, Math.min(280, Math.round(ui.contentWidth() * 0.65f)));
        page.addView(hero, new LinearLayout.LayoutParams(Kit.MATCH, ui.dp(heroHeight)));
        ui.gap(page, 14);

        // ── Description ──
        TextView about = ui.text(recipe.description(), 14, ui.muted, 520);
        about.setLineSpacing(ui.dp(4), 1f);
        page.addView(about);
        ui.gap(page, 18);

        // ── Ingredients with the portion selector ──
        LinearLayout head = ui.row();
        ui.weight(head, ui.heading("\u5907\u6599\u6e05\u5355"));
        less = ui.iconButton("minus", "\u51cf\u5c11\u4e00\u4eba\u4efd", ui.soft, ui.ink, false,
                () -> adjust(-1));
        head.addView(less);
        ui.gap(head, 8);
        servingCount = ui.text("", 14, ui.ink, 800);
        servingCount.setGravity(Gravity.CENTER);
        // The polite live region lets accessibility services read out the new count after each
        // portion change.
        servingCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        head.addView(servingCount);
        ui.gap(head, 8);
        more = ui.iconButton("plus", "\u589e\u52a0\u4e00\u4eba\u4efd", ui.soft, ui.ink, false,
                () -> adjust(1));
        head.addView(more);
        page.addView(head);
        ui.gap(page, 7);

        LinearLayout list = ui.column();
        ui.outlined(list, ui.surface, 17);
        ui.pad(list, 12, 3, 12, 3);
        ingredientGroup(list, "\u4e3b\u6599");
        // Set once the seasoning header is inserted, so only the first seasoning item gets a
        // header. If no item is a seasoning, the list shows only the first group label.
        boolean sauce = false;
        for (Recipe.Ingredient item : recipe.ingredients()) {
            // A rule precedes every item, including the first, so it also separates the first row
            // from the group label above it.
            ui.rule(list);
            if (item.seasoning() && !sauce) {
                ingredientGroup(list, "\u914d\u6599\u4e0e\u8c03\u5473");
                sauce = true;
            }
            LinearLayout row = ui.row();
            ui.pad(row, 0, 11, 0, 11);
            LinearLayout text = ui.column();
            text.addView(ui.text(item.name(), 14, ui.ink, 600));
            // preparation is tested with isEmpty, so it must never be null.
            if (!item.preparation().isEmpty()) {
                ui.gap(text, 3);
                text.addView(ui.text(item.preparation(), 11, ui.muted, 500));
            }
            ui.weight(row, text);
            // Left blank here; renderAmounts fills it from the current portion count once all rows
            // exist.
            TextView amount = ui.text("", 15, ui.ink, 780);
            // Tabular figures give every digit the same width, so amounts do not shift sideways
            // when they change.
            amount.setFontFeatureSettings("tnum");
            row.addView(amount);
            amounts.add(amount);
            list.addView(row);
        }
        page.addView(list);
        ui.gap(page, 21);

        // ── Cooking steps ──
        page.addView(ui.heading("\u505a\u6cd5\u4e00\u89c8"));
        ui.gap(page, 9);
        for (int i = 0; i < recipe.steps().size(); i++) {
            Recipe.Step step = recipe.steps().get(i);
            LinearLayout row = ui.row();
            row.addView(ui.photoTile(step.photo(), 11),
                    new LinearLayout.LayoutParams(ui.dp(66), ui.dp(49)));
            ui.gap(row, 11);
            // Steps are numbered from 1 by their position in the list, not by any field of Step.
            ui.weight(row, ui.text((i + 1) + "\u3000" + step.title(), 14, ui.ink, 650));
            page.addView(row);
            ui.gap(page, 7);
        }

        // ── Bottom actions ──
        String cta = store.progress(recipe).isEmpty() ? "\u5f00\u59cb\u8ddf\u505a" : "\u7ee7\u7eed\u8ddf\u505a";
        // First fill of the amounts and the stepper state, with no animation. It must follow the
        // ingredient loop because it indexes into amounts.
        renderAmounts(false);

        LinearLayout actions = ui.row();
        actions.addView(ui.button("\u83dc\u8c31\u8bc4\u8bba", "comment", true,
                ui.soft, ui.ink, 53, 15, comments));
        ui.gap(actions, 9);
        // cta, picked above from whether the store holds any progress for this recipe, labels the
        // main button, which runs cook.
        ui.weight(actions, ui.button(cta, "next", false,
                ui.orange, ui.orangeInk, 53, 16, cook));

        // Only the page scrolls; the action row is passed separately to ui.docked. view is final,
        // so it is assigned once, last.
        this.view = ui.docked(ui.scrolling(page), actions);
    }

    private void ingredientGroup(LinearLayout list, String label) {
        TextView eyebrow = ui.text(label, 12, ui.green, 760);
        ui.pad(eyebrow, 0, 10, 0, 6);
        list.addView(eyebrow);
    }

    /**
     * Favorite state is read from the store on each call, so the button matches the store after
     * every toggle. A click toggles the store entry and calls this method again with animate true,
     * which swaps in a new button with the new label, colors and selected state. removeAllViews
     * keeps the slot at one child.
     */
    private void showFavorite(boolean animate) {
        boolean active = store.favorites().contains(recipe.id());
        View button = ui.iconButton("heart",
                active ? "\u53d6\u6d88\u6536\u85cf" : "\u6536\u85cf\u83dc\u8c31",
                active ? Kit.PHOTO_INK : 0xC12D2117,
                active ? 0xFFB73827 : Kit.PHOTO_INK,
                active, () -> {
                    store.toggleFavorite(recipe.id());
                    showFavorite(true);
                });
        button.setSelected(active);
        favorite.removeAllViews();
        favorite.addView(button);
        if (animate) {
            ui.pop(button, 0f);
            button.announceForAccessibility(active ? "\u5df2\u6536\u85cf" : "\u5df2\u53d6\u6d88\u6536\u85cf");
        }
    }

    /**
     * renderAmounts reads the count back from the store, so whatever setPortions does with the
     * value is what appears. The minus button is disabled at 1 or below and plus at 4 or above, so
     * taps stay within 1..4 when the stored count starts inside that range; at 4, for example,
     * only minus works.
     */
    private void adjust(int delta) {
        store.setPortions(recipe, store.portions(recipe) + delta);
        renderAmounts(true);
    }

    /**
     * Used by both the initial build and each stepper tap. With animate set, every amount replays
     * the entry animation, not only those whose text changed.
     */
    private void renderAmounts(boolean animate) {
        int portions = store.portions(recipe);
        servingCount.setText(ui.context.getString(R.string.serving_count, portions));
        enable(less, portions > 1);
        enable(more, portions < 4);
        for (int i = 0; i < amounts.size(); i++) {
            TextView amount = amounts.get(i);
            // Each ingredient builds its own display string from the chosen portion count and the
            // recipe's base servings.
            amount.setText(recipe.ingredients().get(i).quantity(portions, recipe.servings()));
            if (animate) {
                ui.enter(amount, 0f, 6f, 240);
            }
        }
    }

    /**
     * Disabled views are also dimmed to 45% opacity.
     */
    private void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.45f);
    }
}
