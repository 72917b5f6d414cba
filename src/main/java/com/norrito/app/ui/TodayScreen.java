/*
 * Builds the "what to eat today" screen as a scrolling column: a header with logo and formatted
 * date, a large recommendation card, an ingredient-search row and a row of meal cards. The hero
 * card is a swipe-aware frame stacking a photo, a darkening overlay, a caption area and a top
 * action row. select swaps the photo and caption in place rather than rebuilding the card. Swipes
 * and the swap button both report a step through onSwap, while caption and meal card taps pass the
 * chosen recipe to open.
 */
package com.norrito.app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrito.app.data.Recipe;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** “今天吃什么”主屏。 */
public final class TodayScreen {
    public final View view;
    private final Kit ui;
    private final Consumer<Recipe> open;
    private final FrameLayout hero;
    private final ImageView photo;
    private final FrameLayout caption;
    /**
     * Recipe currently on the hero card; null until the constructor's first select call, and
     * compared in select to skip redundant updates.
     */
    private Recipe recommended;

    public TodayScreen(Kit ui, LocalDate date, Recipe recommendation, List<Recipe> meals,
            IntConsumer onSwap, Consumer<Recipe> open, Runnable onFind) {
        this.ui = ui;
        this.open = open;
        LinearLayout page = ui.page();
        LinearLayout header = ui.row();
        FrameLayout logo = new FrameLayout(ui.context);
        ui.panel(logo, ui.orange, 11);
        // The tile is tilted while the icon inside is counter-rotated by the same amount, so the
        // icon stays upright on a tilted tile.
        logo.setRotation(-8f);
        Icons mark = ui.mark("soup", ui.orangeInk);
        mark.setRotation(8f);
        logo.addView(mark, new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
        header.addView(logo, new LinearLayout.LayoutParams(ui.dp(33), ui.dp(33)));
        ui.gap(header, 9);
        ui.weight(header, ui.text("饭宝", 19, ui.ink, 900));
        // The pattern is formatted with the Chinese locale, so month, day and weekday appear in
        // Chinese regardless of the device language.
        header.addView(ui.text(date.format(DateTimeFormatter.ofPattern("M 月 d 日 · E", Locale.CHINA)),
                12, ui.muted, 500));
        page.addView(header);
        ui.gap(page, 21);
        page.addView(ui.title("今天吃什么？"));
        ui.gap(page, 7);
        page.addView(ui.text("一人份 · 30 分钟内", 13, ui.muted, 500));

        ui.gap(page, 17);
        hero = new SwipeCard(ui, onSwap);
        ui.panel(hero, 0xFF713426, 24);
        // Clips the photo and overlays to the outline of the background set by ui.panel, so their
        // corners follow the card's shape.
        hero.setClipToOutline(true);
        photo = ui.photo(recommendation);
        hero.addView(photo, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
        // Added after the photo so the gradient lies over it, beneath the caption and actions,
        // which are added later and drawn on top.
        View shade = new View(ui.context);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x5E190D06, 0x00000000, 0x291C0D09, 0xF01C0D09 }));
        hero.addView(shade, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
        caption = new FrameLayout(ui.context);
        hero.addView(caption, new FrameLayout.LayoutParams(Kit.MATCH, Kit.WRAP, Gravity.BOTTOM));
        hero.addView(heroActions(onSwap), new FrameLayout.LayoutParams(Kit.MATCH, Kit.WRAP, Gravity.TOP));
        // Must run after photo and caption exist; because recommended is still null here, changed
        // is false and no animation or accessibility announcement happens.
        select(recommendation, 0);
        int screenWidth = ui.context.getResources().getConfiguration().screenWidthDp;
        // Height is screen width minus 104 dp, clamped to 230–282 dp: a 360 dp screen gives 256, a
        // 300 dp screen is raised to 230, and a 420 dp screen is capped at 282.
        page.addView(hero, new LinearLayout.LayoutParams(Kit.MATCH,
                ui.dp(Math.min(282, Math.max(230, screenWidth - 104)))));

        ui.gap(page, 13);
        page.addView(quickFind(onFind));

        ui.gap(page, 19);
        LinearLayout head = ui.row();
        ui.weight(head, ui.heading("今日三餐"));
        head.addView(ui.text("示例菜单", 11, ui.muted, 500));
        page.addView(head);
        ui.gap(page, 10);
        LinearLayout row = ui.row();
        // Disabling baseline alignment keeps the weighted cards top-aligned instead of shifting
        // them to line up their text baselines.
        row.setBaselineAligned(false);
        for (Recipe meal : meals) {
            // A gap goes only between cards, never before the first, because the row starts empty.
            if (row.getChildCount() > 0) ui.gap(row, 9);
            ui.weight(row, mealCard(meal));
        }
        page.addView(row);
        view = ui.scrolling(page);
    }

    /**
     * Replaces the hero photo and caption for recipe; motionStep is multiplied by 8 and passed to
     * ui.enter for the caption's entrance. Nothing happens if recipe equals the one already shown.
     */
    public void select(Recipe recipe, int motionStep) {
        if (recipe.equals(recommended)) return;
        boolean changed = recommended != null;
        recommended = recipe;
        // Cancels any running zoom first, otherwise it would keep changing scale after the reset
        // below.
        photo.animate().cancel();
        photo.setImageResource(recipe.artwork());
        photo.setScaleX(1f);
        photo.setScaleY(1f);
        caption.removeAllViews();
        // The caption is rebuilt rather than edited because its button's click handler captures
        // the recipe it was built for.
        LinearLayout copy = heroCaption(recipe);
        caption.addView(copy);
        // Only later changes animate: the photo starts 5% enlarged and eases back to normal size
        // over 330 ms.
        if (changed && ui.motionEnabled()) {
            photo.setScaleX(1.05f);
            photo.setScaleY(1.05f);
            photo.animate().scaleX(1f).scaleY(1f).setDuration(330)
                    .setInterpolator(Kit.EASE).start();
            ui.enter(copy, motionStep * 8, 5f, 290);
        }
        // The new name is announced to accessibility services only when the card is actually
        // visible.
        if (changed && hero.isShown())
            hero.announceForAccessibility(recipe.name());
    }

    private LinearLayout heroActions(IntConsumer onSwap) {
        LinearLayout row = ui.row();
        ui.pad(row, 13, 10, 13, 0);
        LinearLayout badge = ui.row();
        ui.panel(badge, Kit.PHOTO_INK, 30);
        ui.pad(badge, 10, 7, 10, 7);
        ui.mark(badge, "sparkles", Kit.PHOTO_LABEL, 14);
        ui.gap(badge, 5);
        badge.addView(ui.text("晚餐推荐", 12, Kit.PHOTO_LABEL, 800));
        row.addView(badge);
        // A zero-width spacer with weight 1 takes the free space, pushing the swap button to the
        // right edge.
        row.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1));
        row.addView(ui.button("换一道", "shuffle", true, 0xC028140A, Kit.PHOTO_INK, 44, 24,
                () -> onSwap.accept(1)));
        return row;
    }

    private LinearLayout heroCaption(Recipe recipe) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.BOTTOM);
        ui.pad(row, 14, 10, 14, 14);
        LinearLayout copy = ui.column();
        copy.addView(ui.text(recipe.name(), 24, Kit.PHOTO_INK, 900));
        ui.gap(copy, 5);
        LinearLayout meta = ui.row();
        ui.mark(meta, "clock", Kit.PHOTO_INK, 14);
        ui.gap(meta, 5);
        meta.addView(ui.text(recipe.meta(), 12, Kit.PHOTO_INK, 500));
        copy.addView(meta);
        ui.weight(row, copy);
        ui.gap(row, 5);
        row.addView(ui.button("看菜谱", "external", false, Kit.PHOTO_INK, Kit.PHOTO_LABEL, 44, 28,
                () -> open.accept(recipe)));
        return row;
    }

    private LinearLayout quickFind(Runnable onFind) {
        LinearLayout row = ui.row();
        ui.pad(row, 11, 10, 11, 10);
        FrameLayout badge = new FrameLayout(ui.context);
        ui.panel(badge, ui.surface, 12);
        badge.addView(ui.mark("carrot", ui.green), new FrameLayout.LayoutParams(
                ui.dp(19), ui.dp(19), Gravity.CENTER));
        row.addView(badge, new LinearLayout.LayoutParams(ui.dp(35), ui.dp(35)));
        ui.gap(row, 10);
        LinearLayout copy = ui.column();
        copy.addView(ui.text("用家里的食材找菜", 14, ui.green, 850));
        ui.gap(copy, 3);
        copy.addView(ui.text("试试「鸡蛋和番茄」", 12, ui.green, 500));
        ui.weight(row, copy);
        ui.mark(row, "next", ui.green, 18);
        ui.action(row, "用家里的食材找菜", ui.leaf, 17, onFind);
        return row;
    }

    private LinearLayout mealCard(Recipe recipe) {
        LinearLayout card = ui.column();
        card.addView(ui.photoTile(recipe, 12), new LinearLayout.LayoutParams(Kit.MATCH, ui.dp(61)));
        ui.gap(card, 5);
        card.addView(ui.text(recipe.slot(), 11, ui.muted, 500));
        ui.gap(card, 2);
        card.addView(ui.text(recipe.name(), 12, ui.ink, 800));
        // The accessible label joins slot and name with a Chinese comma so both are read out.
        ui.action(card, recipe.slot() + "，" + recipe.name(), 0, 12, () -> open.accept(recipe));
        return card;
    }

    /**
     * Lets taps reach child buttons but takes over a drag once it is clearly horizontal, turning
     * it into a swap step.
     */
    private static final class SwipeCard extends FrameLayout {
        private final IntConsumer swap;
        private final int slop;
        private float startX;
        private float startY;
        private boolean horizontal;

        SwipeCard(Kit ui, IntConsumer swap) {
            super(ui.context);
            this.swap = swap;
            // Touch slop is the platform's minimum movement in pixels before a touch counts as a
            // drag; it sets both the direction threshold and the swipe distance.
            this.slop = ViewConfiguration.get(ui.context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    horizontal = false;
                    // Returning false on down lets child views such as the buttons receive the
                    // touch.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    trackDirection(event);
                    // Once a move is judged horizontal, returning true intercepts the rest of the
                    // gesture so it arrives at onTouchEvent.
                    return horizontal;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) trackDirection(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP && horizontal) {
                float distance = event.getX() - startX;
                // A swipe must travel more than four times the slop; with a slop of 16 px that is
                // over 64 px. Leftward (negative distance) sends 1, rightward sends -1.
                if (Math.abs(distance) > slop * 4)
                    swap.accept(distance < 0 ? 1 : -1);
            }
            // Always returns true so that when no child took the down event this view still
            // receives the following moves and the up.
            return true;
        }

        private void trackDirection(MotionEvent event) {
            float x = Math.abs(event.getX() - startX);
            float y = Math.abs(event.getY() - startY);
            // Horizontal needs more than slop pixels sideways and more than 1.25 times the
            // vertical movement: dx 40, dy 30 qualifies since 40 > 37.5, but dx 40, dy 34 does
            // not.
            if (x > slop && x > y * 1.25f) {
                horizontal = true;
                // Once committed horizontal, stops the scrolling parent from taking the gesture as
                // a vertical scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
