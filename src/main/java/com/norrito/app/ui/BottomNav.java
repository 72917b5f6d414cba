/*
 * Builds a three-tab bottom bar of icon-and-label buttons with a rounded highlight pill that
 * slides behind the selected tab. Tapping a button only reports its index through the supplied
 * IntConsumer; colours and the pill change only when the caller then calls select. The pill's
 * position is computed from the bar's current width, so it is recomputed both on selection and
 * whenever the view is resized.
 */
package com.norrito.app.ui;

import android.util.LayoutDirection;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class BottomNav extends FrameLayout {
    private final Kit ui;
    private final Icons[] icons = new Icons[3];
    private final TextView[] labels = new TextView[3];
    private final View[] buttons = new View[3];
    private final View indicator;
    /**
     * Index of the highlighted tab; starts at 0, which is also what the constructor selects.
     */
    private int selected;

    public BottomNav(Kit ui, IntConsumer selectEvent) {
        super(ui.context);
        this.ui = ui;
        setBackgroundColor(ui.surface);

        indicator = new View(ui.context);
        ui.panel(indicator, ui.blush, 99);
        LayoutParams indicatorParams = new LayoutParams(ui.dp(52), ui.dp(27), Gravity.TOP | Gravity.START);
        indicatorParams.topMargin = ui.dp(7);
        addView(indicator, indicatorParams);

        LinearLayout row = ui.row();
        ui.pad(row, 15, 7, 15, 6);
        addView(row, new LayoutParams(Kit.MATCH, Kit.WRAP));
        String[] titles = {"今天", "找菜", "我的"};
        String[] symbols = {"calendar", "search", "user"};
        for (int index = 0; index < symbols.length; index++) {
            LinearLayout button = ui.column();
            button.setGravity(Gravity.CENTER_HORIZONTAL);
            button.setMinimumHeight(ui.dp(49));
            FrameLayout cell = new FrameLayout(ui.context);
            icons[index] = ui.mark(symbols[index], ui.muted);
            cell.addView(icons[index], new LayoutParams(ui.dp(19), ui.dp(19), Gravity.CENTER));
            button.addView(cell, new LinearLayout.LayoutParams(ui.dp(52), ui.dp(27)));
            ui.gap(button, 3);
            labels[index] = ui.text(titles[index], 12, ui.muted, 750);
            labels[index].setGravity(Gravity.CENTER);
            button.addView(labels[index]);
            // Copy of the loop index so each lambda captures its own value rather than the
            // changing loop variable.
            int position = index;
            // The click only reports the tab index; nothing here calls select, so the highlight
            // stays put unless the listener calls it.
            ui.action(button, titles[index], 0, 15, () -> selectEvent.accept(position));
            ui.weight(row, button);
            buttons[index] = button;
        }

        View border = new View(ui.context);
        border.setBackgroundColor(ui.line);
        addView(border, new LayoutParams(Kit.MATCH, ui.dp(1), Gravity.TOP));
        select(0);
    }

    public void select(int position) {
        // Animation is skipped when the position is unchanged, so the constructor's select(0)
        // places the pill without motion.
        boolean animate = selected != position;
        selected = position;
        for (int index = 0; index < labels.length; index++) {
            int color = position == index ? ui.orange : ui.muted;
            icons[index].color(color);
            labels[index].setTextColor(color);
            buttons[index].setSelected(index == selected);
        }
        updateIndicator(animate);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateIndicator(false);
    }

    private void updateIndicator(boolean animate) {
        // The row has 15 dp padding on each side, and the remaining width is split into three
        // equal sections.
        float section = (getWidth() - ui.dp(15) * 2) / 3f;
        // Centres the 52 dp pill on the selected section by subtracting half its width. For
        // example, a 390 dp bar gives 120 dp sections, so tab 1 lands at 15 + 1.5 × 120 − 26 = 169
        // dp.
        float target = ui.dp(15) + (selected + 0.5f) * section - ui.dp(26);
        // In right-to-left layouts, START gravity pins the pill to the right edge and the tabs are
        // mirrored, so the same offset is applied leftward.
        if (getLayoutDirection() == LayoutDirection.RTL) target = -target;
        indicator.animate().cancel();
        // Without a measured width, the target is meaningless. In that case the pill is placed
        // directly, and onSizeChanged repositions it once the size is known.
        if (!animate || !ui.motionEnabled() || getWidth() <= 0) {
            indicator.setTranslationX(target);
        } else {
            indicator.animate()
                    .translationX(target)
                    .setDuration(390)
                    .setInterpolator(Kit.EASE)
                    .start();
        }
    }
}
