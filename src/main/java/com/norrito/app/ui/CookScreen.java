/*
 * Shows one recipe as a step-by-step cooking screen, resuming at the step the store last saved.
 * render fills every view for the current step, and move stores progress or, past the last step,
 * records the recipe as finished. Each step's countdown lives in the store as a StepTimer, and
 * paintClock derives the clock, button label and ring from it. The host must call resumeClock and
 * stopClock so the main-thread tick runs only while the screen is shown. A static builder makes
 * the completion page, and nested views draw the segmented progress bar, the timer ring and a
 * confetti burst.
 */
package com.norrito.app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrito.app.R;
import com.norrito.app.data.KitchenStore;
import com.norrito.app.data.Recipe;
import com.norrito.app.data.StepTimer;

import java.time.LocalDate;
import java.util.Locale;

public final class CookScreen {
    private final Kit ui;
    private final Recipe recipe;
    private final KitchenStore store;
    private final Runnable done;
    public final View view;
    private final TextView count;
    private final Progress progress;
    private final FrameLayout art;
    private final TextView title;
    private final TextView instructions;
    private final TextView checkpoint;
    private final LinearLayout timerRow;
    private final Ring ring;
    private final TextView timerLabel;
    private final TextView time;
    private final View reset;
    private final TextView timerAction;
    private final TextView expired;
    private final View previous;
    private final FrameLayout next;
    private final ScrollView scroll;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 175 ms, so a change of displayed second appears promptly. Checking
     * the flag first makes a tick that is already queued after stopClock do nothing.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!keepingTime) return;
            paintClock();
            handler.postDelayed(this, 175);
        }
    };
    /**
     * Zero-based position in recipe.steps(); step caches that entry and stays null until the first
     * render, which paintClock checks.
     */
    private int index;
    private Recipe.Step step;
    private boolean keepingTime;

    public CookScreen(Kit ui, Recipe recipe, KitchenStore store, Runnable back, Runnable done) {
        this.ui = ui;
        this.recipe = recipe;
        this.store = store;
        this.done = done;
        index = store.currentStep(recipe);

        LinearLayout screen = ui.column();
        LinearLayout top = ui.column();
        ui.pad(top, 20, 8, 20, 6);
        LinearLayout page = ui.page();
        ui.pad(page, 20, 8, 20, 19);

        LinearLayout bar = ui.row();
        bar.addView(ui.iconButton("back", "回到菜谱", ui.surface, ui.ink, false, back));
        TextView heading = ui.text(recipe.name(), 16, ui.ink, 760);
        heading.setGravity(Gravity.CENTER);
        ui.weight(bar, heading);
        count = ui.text("", 12, ui.green, 750);
        // The step counter's text changes on every move, and the live region lets screen readers
        // announce it.
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        count.setMinWidth(ui.dp(50));
        count.setGravity(Gravity.CENTER);
        ui.pad(count, 8, 7, 8, 7);
        ui.panel(count, ui.leaf, 99);
        bar.addView(count);
        top.addView(bar);
        ui.gap(top, 10);
        // Progress takes a one-based value, so the first step already fills one segment.
        progress = new Progress(ui, recipe.steps().size(), index + 1);
        top.addView(progress, new LinearLayout.LayoutParams(Kit.MATCH, ui.dp(4)));
        screen.addView(top);

        art = new FrameLayout(ui.context);
        ui.panel(art, ui.soft, 23);
        art.setClipToOutline(true);
        // Media height scales with content width but is clamped to 156–252. A width of 300 gives
        // 192, while 450 would give 288 and is capped at 252.
        int mediaHeight = Math.max(156, Math.min(252, Math.round(ui.contentWidth() * 0.64f)));
        page.addView(art, new LinearLayout.LayoutParams(Kit.MATCH, ui.dp(mediaHeight)));
        ui.gap(page, 18);
        title = ui.title("");
        title.setTextSize(30);
        page.addView(title);
        ui.gap(page, 9);
        instructions = ui.text("", 16, ui.ink, 500);
        instructions.setLineSpacing(ui.dp(5), 1);
        page.addView(instructions);
        ui.gap(page, 14);

        LinearLayout proof = ui.row();
        proof.setGravity(Gravity.TOP);
        ui.panel(proof, ui.leaf, 17);
        ui.pad(proof, 13, 12, 13, 12);
        ui.mark(proof, "checked", ui.green, 17);
        ui.gap(proof, 9);
        LinearLayout proofText = ui.column();
        proofText.addView(ui.text("完成标志", 12, ui.green, 780));
        ui.gap(proofText, 4);
        checkpoint = ui.text("", 14, ui.ink, 580);
        proofText.addView(checkpoint);
        ui.weight(proof, proofText);
        page.addView(proof);

        timerRow = ui.row();
        ui.outlined(timerRow, ui.surface, 16);
        ui.pad(timerRow, 8, 7, 7, 7);
        FrameLayout dial = new FrameLayout(ui.context);
        ring = new Ring(ui);
        dial.addView(ring, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
        dial.addView(ui.mark("timer", ui.orange), new FrameLayout.LayoutParams(ui.dp(18), ui.dp(18), Gravity.CENTER));
        timerRow.addView(dial, new LinearLayout.LayoutParams(ui.dp(39), ui.dp(39)));
        ui.gap(timerRow, 9);
        LinearLayout timerText = ui.column();
        timerLabel = ui.text("", 11, ui.muted, 600);
        timerText.addView(timerLabel);
        ui.gap(timerText, 3);
        time = ui.text("", 24, ui.ink, 820);
        // Tabular figures keep every digit the same width, so the clock text does not shift as it
        // counts down.
        time.setFontFeatureSettings("tnum");
        time.setSingleLine();
        timerText.addView(time);
        ui.weight(timerRow, timerText);
        reset = ui.iconButton("refresh", "重设计时", ui.soft, ui.ink, false, this::resetTimer);
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(Kit.WRAP, Kit.WRAP);
        resetParams.setMarginEnd(ui.dp(6));
        timerRow.addView(reset, resetParams);
        timerAction = ui.text("开始计时", 13, ui.ink, 800);
        timerAction.setMinHeight(ui.dp(44));
        timerAction.setMinWidth(ui.dp(52));
        timerAction.setGravity(Gravity.CENTER);
        ui.pad(timerAction, 9, 5, 9, 5);
        ui.action(timerAction, "开始计时", ui.soft, 13, this::toggleTimer);
        timerRow.addView(timerAction);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(Kit.MATCH, Kit.WRAP);
        timerParams.topMargin = ui.dp(13);
        page.addView(timerRow, timerParams);

        expired = ui.text("时间到，看看是否达到完成标志", 13, ui.orange, 750);
        ui.pad(expired, 1, 6, 1, 0);
        expired.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(expired);

        LinearLayout nav = ui.row();
        previous = ui.button("上一步", "back", true, ui.soft, ui.ink, 51, 15, () -> move(-1));
        nav.addView(previous, new LinearLayout.LayoutParams(0, Kit.WRAP, 1f));
        ui.gap(nav, 8);
        // Empty holder whose button is rebuilt on each render, because the last step uses a
        // different label and icon.
        next = new FrameLayout(ui.context);
        nav.addView(next, new LinearLayout.LayoutParams(0, Kit.WRAP, 1.55f));
        scroll = ui.scrolling(page);
        screen.addView(ui.docked(scroll, nav), new LinearLayout.LayoutParams(Kit.MATCH, 0, 1f));
        this.view = screen;
        // Direction 0 fills the views without entrance animation or scroll reset.
        render(0);
    }

    public void resumeClock() {
        // The guard stops a second call from starting a parallel tick chain that would double the
        // refresh rate.
        if (keepingTime) return;
        keepingTime = true;
        tick.run();
    }

    public void stopClock() {
        keepingTime = false;
        handler.removeCallbacks(tick);
    }

    /**
     * direction is −1 or +1. Going before the first step is ignored, and going past the last step
     * records completion with today's date and hands control to done without rendering.
     */
    private void move(int direction) {
        int destination = index + direction;
        if (destination < 0) return;
        if (destination >= recipe.steps().size()) {
            store.finish(recipe, LocalDate.now());
            done.run();
            return;
        }
        index = destination;
        store.setProgress(recipe, recipe.steps().get(index));
        render(direction);
    }

    private void render(int direction) {
        step = recipe.steps().get(index);
        count.setText(ui.context.getString(R.string.step_count, index + 1, recipe.steps().size()));
        progress.select(index + 1);
        // Cleared first so the previous step's photo and caption do not stack. A photo id of 0
        // means the step has none, and the frame is hidden.
        art.removeAllViews();
        art.setVisibility(step.photo() == 0 ? View.GONE : View.VISIBLE);
        if (step.photo() != 0) {
            ImageView image = ui.photo(step.photo());
            art.addView(image, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
            TextView hint = ui.text("步骤示意", 11, Kit.PHOTO_INK, 720);
            ui.pad(hint, 9, 5, 9, 5);
            ui.panel(hint, 0xc137281e, 99);
            FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(Kit.WRAP, Kit.WRAP, Gravity.BOTTOM | Gravity.END);
            hintParams.setMargins(ui.dp(11), ui.dp(11), ui.dp(11), ui.dp(11));
            art.addView(hint, hintParams);
            art.setContentDescription(step.title() + "的步骤示意");
            // The entrance offset's sign follows the move direction, so forward and backward moves
            // slide from opposite sides.
            if (direction != 0) ui.enter(image, 11 * direction, 0f, 380);
        }
        title.setText(step.title());
        // Instruction text is requested for the recipe's stored portion count before formatting.
        instructions.setText(InstructionText.format(recipe, recipe.stepInstructions(step, store.portions(recipe))));
        checkpoint.setText(InstructionText.format(recipe, step.checkpoint()));
        if (direction != 0) {
            scroll.scrollTo(0, 0);
            ui.enter(title, 8 * direction, 0f, 280);
            ui.enter(instructions, 8 * direction, 0f, 310);
        }
        // The timer row is shown only for steps with a positive duration; paintClock returns early
        // for zero-length steps.
        timerRow.setVisibility(step.seconds() > 0 ? View.VISIBLE : View.GONE);
        timerLabel.setText(step.timerLabel());
        // Hidden on every step change, then shown again by paintClock if this step's stored timer
        // has already run out.
        expired.setVisibility(View.GONE);
        paintClock();
        // The first step disables and dims Previous; move also ignores a destination below zero.
        previous.setEnabled(index > 0);
        previous.setAlpha(index > 0 ? 1f : 0.45f);
        boolean last = index == recipe.steps().size() - 1;
        next.removeAllViews();
        next.addView(ui.button(last ? "做完了" : "下一步", last ? "check" : "next",
                false, ui.orange, ui.orangeInk, 51, 15,
                () -> move(1)), new FrameLayout.LayoutParams(Kit.MATCH, Kit.WRAP));
    }

    /**
     * The screen holds no timer state of its own. It reads the step's stored timer, toggles it
     * with the current time and the full duration in milliseconds, saves the result, and repaints.
     */
    private void toggleTimer() {
        long now = System.currentTimeMillis();
        StepTimer previous = store.timer(recipe, step);
        StepTimer changed = previous.toggle(now, step.seconds() * 1_000L);
        store.saveTimer(recipe, step, changed);
        expired.setVisibility(View.GONE);
        paintClock();
    }

    private void resetTimer() {
        store.resetTimer(recipe, step);
        expired.setVisibility(View.GONE);
        paintClock();
    }

    private void paintClock() {
        if (step == null || step.seconds() == 0) return;
        long now = System.currentTimeMillis();
        StepTimer timer = store.timer(recipe, step);
        long remaining = timer.remainingMillis(now);
        // Remaining time is rounded up to whole seconds, so 59,001 ms shows 01:00 and 00:00
        // appears only at zero.
        long seconds = (remaining + 999) / 1_000;
        String clock = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        // Text is replaced only when it differs, so the 175 ms tick does not re-set identical
        // text.
        if (!clock.contentEquals(time.getText())) {
            time.setText(clock);
            time.setContentDescription("剩余 " + seconds + " 秒");
        }
        String action;
        // Label choice: a running timer offers pause, and a finished one offers restart. A timer
        // partly used offers continue, for example 120,000 ms left of a 300 s step. A full
        // untouched timer offers start.
        if (timer.running(now)) action = "暂停";
        else if (remaining == 0) action = "重新计时";
        else if (remaining < step.seconds() * 1_000L) action = "继续";
        else action = "开始计时";
        if (!action.contentEquals(timerAction.getText())) {
            timerAction.setText(action);
            timerAction.setContentDescription(action);
        }
        // With && binding before ||, reset shows when a deadline is set and time remains, or when
        // the timer is paused partway.
        reset.setVisibility(timer.deadlineMillis() > 0 && remaining > 0 || "继续".equals(action)
                ? View.VISIBLE : View.GONE);
        // Ring fill is the fraction already used, so 120 s left of 300 s gives 0.6, or a 216° arc.
        // The min keeps the fill from going negative if remaining ever exceeds the duration.
        ring.setElapsed(1f - Math.min(1f, remaining / (float) (step.seconds() * 1_000L)));
        if (remaining == 0) expired.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the standalone completion page. The photo tile appears only when the recipe has
     * artwork, and confetti plays over it only when motion is enabled. The two callbacks drive the
     * footer buttons.
     */
    public static View finished(Kit ui, Recipe recipe, Runnable today, Runnable photo) {
        LinearLayout screen = ui.page();
        ui.gap(screen, 14);
        screen.addView(ui.title("开饭啦！"));
        ui.gap(screen, 9);
        LinearLayout done = ui.row();
        ui.mark(done, "checked", ui.green, 18);
        ui.gap(done, 7);
        done.addView(ui.text("已记录 · " + recipe.name(), 15, ui.green, 650));
        screen.addView(done);
        ui.gap(screen, 22);
        if (recipe.artwork() != 0) {
            FrameLayout art = ui.photoTile(recipe, 26);
            // Clamped to 195–332, so a content width of 300 gives round(249) = 249.
            int height = Math.max(195, Math.min(332, Math.round(ui.contentWidth() * 0.83f)));
            screen.addView(art, new LinearLayout.LayoutParams(Kit.MATCH, ui.dp(height)));
            if (ui.motionEnabled()) art.addView(new Confetti(ui), new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
        }
        LinearLayout footer = ui.row();
        footer.addView(ui.button("回到今天", null, false, ui.soft, ui.ink, 52, 15, today));
        ui.gap(footer, 9);
        ui.weight(footer, ui.button("拍照记录", "camera", true, ui.orange, ui.orangeInk, 52, 15, photo));
        return ui.docked(ui.scrolling(screen), footer);
    }

    private static final class Progress extends View {
        private final Kit ui;
        private final int total;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fractional during animation, so segments can fill partway while sliding between steps.
         */
        private float position;
        private ValueAnimator animation;

        Progress(Kit ui, int total, int value) {
            super(ui.context);
            this.ui = ui;
            this.total = total;
            this.position = value;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void select(int value) {
            // Cancelling first and animating from the current fractional position lets rapid step
            // changes continue smoothly instead of jumping.
            if (animation != null) animation.cancel();
            if (!ui.motionEnabled() || position == value) {
                position = value;
                invalidate();
                return;
            }
            animation = ValueAnimator.ofFloat(position, value);
            animation.setDuration(340);
            animation.setInterpolator(Kit.EASE);
            animation.addUpdateListener(motion -> {
                position = (float) motion.getAnimatedValue();
                invalidate();
            });
            animation.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            float gap = ui.dp(5);
            // Each segment gets an equal share of the width after the 5 dp gaps between them.
            float width = (getWidth() - gap * (total - 1)) / total;
            float radius = getHeight() / 2f;
            for (int index = 0; index < total; index++) {
                float left = index * (width + gap);
                paint.setColor(ui.line);
                canvas.drawRoundRect(left, 0, left + width, getHeight(), radius, radius, paint);
                // A segment's fill is position minus its index, clamped to 0–1. With position 2.5,
                // segments 0 and 1 are full, segment 2 is half full, and later segments are empty.
                float fill = Math.min(1f, Math.max(0f, position - index));
                if (fill > 0f) {
                    paint.setColor(ui.orange);
                    canvas.drawRoundRect(left, 0, left + fill * width, getHeight(), radius, radius, paint);
                }
            }
        }
    }

    private static final class Ring extends View {
        private final Kit ui;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private float elapsed;

        Ring(Kit ui) {
            super(ui.context);
            this.ui = ui;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ui.dp(2.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void setElapsed(float value) {
            // paintClock calls this on every tick, so an unchanged value skips the redraw.
            if (value == elapsed) return;
            elapsed = value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Inset by 2 dp so the 2.5 dp round stroke is not clipped at the view's edges.
            bounds.set(ui.dp(2), ui.dp(2), getWidth() - ui.dp(2), getHeight() - ui.dp(2));
            paint.setColor(ui.line);
            canvas.drawOval(bounds, paint);
            paint.setColor(ui.orange);
            // The arc starts at −90°, which is the top, and sweeps clockwise in proportion to
            // elapsed time.
            if (elapsed > 0f) canvas.drawArc(bounds, -90f, elapsed * 360f, false, paint);
        }
    }

    private static final class Confetti extends View {
        private final Kit ui;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ValueAnimator motion = ValueAnimator.ofFloat(0f, 1f);
        private float fraction;

        Confetti(Kit ui) {
            super(ui.context);
            this.ui = ui;
            motion.setDuration(920);
            motion.setInterpolator(Kit.EASE);
            motion.addUpdateListener(value -> {
                fraction = (float) value.getAnimatedValue();
                invalidate();
            });
        }

        /**
         * The burst plays once each time the view is attached, and detaching cancels it so no
         * updates arrive afterwards.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            motion.start();
        }

        @Override protected void onDetachedFromWindow() {
            motion.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            // Once the animation reaches 1, nothing is drawn, leaving the photo clear.
            if (fraction >= 1f) return;
            int[] colors = {ui.orange, ui.green, 0xffe69e45};
            for (int index = 0; index < 19; index++) {
                // 19 pieces are spread evenly around a circle, with the whole pattern rotated by
                // 0.31 radians.
                double angle = Math.PI * 2.0 * index / 19.0 + 0.31;
                // Pieces travel 58 to 106 dp depending on index % 5, scaled by animation progress.
                float distance = ui.dp(58 + (index % 5) * 12) * fraction;
                float x = getWidth() / 2f + (float) Math.cos(angle) * distance;
                // A downward drift of 15 dp × fraction² adds a falling arc. At fraction 0.5 the
                // drop is 3.75 dp.
                float y = getHeight() / 2f + (float) Math.sin(angle) * distance + ui.dp(15) * fraction * fraction;
                paint.setColor(colors[index % colors.length]);
                // Opacity fades from 230 along 1 − fraction², so at fraction 0.5 it is 172.
                paint.setAlpha((int) (230 * (1f - fraction * fraction)));
                // Each piece is rotated about its own centre, and save/restore keeps one piece's
                // rotation from affecting the next.
                canvas.save();
                canvas.rotate(index * 25 + fraction * 100f, x, y);
                canvas.drawRoundRect(x - ui.dp(2), y - ui.dp(4), x + ui.dp(2), y + ui.dp(4),
                        ui.dp(1), ui.dp(1), paint);
                canvas.restore();
            }
        }
    }
}
