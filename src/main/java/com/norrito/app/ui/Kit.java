/*
 * Builds Android views in code from one theme-aware palette, so screens never inflate layouts. The
 * constructor reads night mode once and fixes every colour field. Other methods then use those
 * colours and the context. Small builders (column, row, text, shape, gap) combine into larger
 * ones: button and iconButton lay out content and then call action for background, click and
 * accessibility; recipeGrid pairs recipeTile cards into rows. The enter and pop animations run
 * only when motionEnabled reports system animators on.
 */
package com.norrito.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrito.app.data.Recipe;

import java.util.List;
import java.util.function.Consumer;

public final class Kit {
    /**
     * These are inherited from ViewGroup.LayoutParams, so they also work in the FrameLayout params
     * built here.
     */
    public static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    public static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Neither goes through tone, so both stay the same in light and dark themes; PHOTO_INK is used
     * for text over photos.
     */
    public static final int PHOTO_LABEL = 0xFF2B2017;
    public static final int PHOTO_INK = 0xFFFFF5E5;
    /**
     * Cubic curve with control points (0.22, 0.78) and (0.24, 1): it moves fast at first and eases
     * into the target.
     */
    public static final PathInterpolator EASE = new PathInterpolator(0.22f, 0.78f, 0.24f, 1f);

    public final boolean dark;
    public final int paper, surface, ink, muted, line, soft, orange, orangeInk;
    public final int blush, leaf, green;
    public final Context context;

    public Kit(Context context) {
        this.context = context;
        // Only UI_MODE_NIGHT_YES counts as dark; NIGHT_NO and NIGHT_UNDEFINED both give the light
        // palette.
        dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // dark must already be set here, because tone reads it; each colour is resolved once and
        // stays fixed for this instance.
        paper = tone(0xFFFBF8F1, 0xFF25201C);
        surface = tone(0xFFFFFDF8, 0xFF322B24);
        ink = tone(0xFF28201B, 0xFFFFF1DF);
        muted = tone(0xFF6F6156, 0xFFCFC0B0);
        line = tone(0xFFEDDFD1, 0xFF514236);
        soft = tone(0xFFF6ECDF, 0xFF3F342A);
        orange = tone(0xFFB73827, 0xFFFF9D7F);
        orangeInk = tone(0xFFFFFAF4, 0xFF2B180E);
        blush = tone(0xFFFFE5D7, 0xFF542D24);
        leaf = tone(0xFFEEEEE1, 0xFF363E2B);
        green = tone(0xFF42502F, 0xFFD9E5BC);
    }

    /** Picks the night-mode colour when the dark theme is active. */
    private int tone(int light, int night) {
        if (dark) {
            return night;
        }
        return light;
    }

    /**
     * Rounds to the nearest pixel, e.g. 1 dp at density 2.75 gives 2.75, then 3 px; 0.4 dp at
     * density 1 rounds to 0.
     */
    public int dp(float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * All four values are dp and go through dp, not raw pixels.
     */
    public void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps the default horizontal orientation and centres children vertically.
     */
    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public LinearLayout page() {
        LinearLayout page = column();
        pad(page, 20, 19, 20, 18);
        return page;
    }

    /**
     * The result is in dp, not pixels: screen width capped at 510 and minus the 20 + 20 side
     * padding of page, e.g. 393 gives 353 and 600 gives 470.
     */
    int contentWidth() {
        int width = context.getResources().getConfiguration().screenWidthDp;
        return Math.min(510, width) - 40;
    }

    public ScrollView scrolling(View child) {
        ScrollView scroll = new ScrollView(context);
        // With fillViewport the child is stretched to at least the viewport height when its
        // content is shorter.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(child, new FrameLayout.LayoutParams(MATCH, WRAP));
        return scroll;
    }

    /**
     * The content gets height 0 with weight 1, so it fills whatever the dock leaves; the dock sits
     * at the bottom on surface colour.
     */
    LinearLayout docked(View content, View dock) {
        LinearLayout page = column();
        page.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        LinearLayout wrap = column();
        wrap.setBackgroundColor(surface);
        // Added before the padded dock, so the 1 dp divider lines the top edge of the dock.
        rule(wrap);
        FrameLayout pad = new FrameLayout(context);
        pad(pad, 20, 11, 20, 13);
        pad.addView(dock, new FrameLayout.LayoutParams(MATCH, WRAP));
        wrap.addView(pad);
        page.addView(wrap, new LinearLayout.LayoutParams(MATCH, WRAP));
        return page;
    }

    /**
     * size is in sp (the setTextSize default unit); weight is a font weight on the 1–1000 scale.
     */
    public TextView text(String value, int size, int color, int weight) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        // Without font padding the box hugs the glyphs, so vertical spacing comes only from gap
        // and padding.
        view.setIncludeFontPadding(false);
        Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setTypeface(Typeface.create(base, weight, false));
        } else {
            // Before API 28 only bold or normal exist: 600 and above is bold, e.g. 800 is bold and
            // 550 is normal.
            view.setTypeface(base, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }

    public TextView title(String value) {
        TextView view = text(value, 32, ink, 820);
        // Letter spacing is in ems, so -0.035 tightens by the same share at any text size.
        view.setLetterSpacing(-0.035f);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    public TextView heading(String value) {
        return text(value, 20, ink, 800);
    }

    public void gap(LinearLayout layout, int dp) {
        View view = new View(context);
        // The spacer spans dp along the layout's orientation and 1 px across it, e.g. gap(row, 12)
        // adds a view 12 dp wide and 1 px tall.
        boolean vertical = layout.getOrientation() == LinearLayout.VERTICAL;
        layout.addView(view, new LinearLayout.LayoutParams(
                vertical ? 1 : dp(dp), vertical ? dp(dp) : 1));
    }

    /**
     * Adds a full-width divider 1 dp tall in the line colour.
     */
    public void rule(LinearLayout layout) {
        View view = new View(context);
        view.setBackgroundColor(line);
        layout.addView(view, new LinearLayout.LayoutParams(MATCH, dp(1)));
    }

    public void weight(LinearLayout layout, View view) {
        // Width 0 with weight 1 makes the view take the row's leftover horizontal space; this is
        // meant for horizontal rows.
        layout.addView(view, new LinearLayout.LayoutParams(0, WRAP, 1f));
    }

    /**
     * radius is in dp and applies to all four corners.
     */
    public GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    public void panel(View view, int color, int radius) {
        view.setBackground(shape(color, radius));
    }

    public void outlined(View view, int color, int radius) {
        GradientDrawable drawable = shape(color, radius);
        drawable.setStroke(dp(1), line);
        view.setBackground(drawable);
    }

    public void action(View view, String label, int color, int radius, Runnable click) {
        // Ripple tint differs by theme: translucent white on dark, translucent brown-black on
        // light.
        int ripple = dark ? 0x24FFFFFF : 0x231B0D05;
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                shape(color, radius), shape(0xFFFFFFFF, radius)));
        view.setOnClickListener(value -> click.run());
        view.setFocusable(true);
        // label becomes the spoken description of the whole view.
        view.setContentDescription(label);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo information) {
                super.onInitializeAccessibilityNodeInfo(host, information);
                // Reporting the Button class makes accessibility services announce this view as a
                // button, whatever its real type.
                information.setClassName("android.widget.Button");
            }
        });
    }

    Icons mark(String icon, int color) {
        return new Icons(context, icon, color, false);
    }

    void mark(LinearLayout layout, String icon, int color, int size) {
        // The icon is a square of size dp on each side.
        layout.addView(mark(icon, color), new LinearLayout.LayoutParams(dp(size), dp(size)));
    }

    public LinearLayout button(String label, String icon, boolean leading, int color,
            int textColor, int height, int radius, Runnable click) {
        LinearLayout inner = row();
        inner.setGravity(Gravity.CENTER);
        // height is a minimum, so a long label can still grow the button.
        inner.setMinimumHeight(dp(height));
        pad(inner, 11, 6, 11, 6);
        // A leading icon comes before the label with a 6 dp gap; a trailing one comes after it
        // with 7 dp; a null icon gives a text-only button.
        if (icon != null && leading) {
            mark(inner, icon, textColor, 17);
            gap(inner, 6);
        }
        TextView name = text(label, 14, textColor, 800);
        name.setGravity(Gravity.CENTER);
        inner.addView(name);
        if (icon != null && !leading) {
            gap(inner, 7);
            mark(inner, icon, textColor, 17);
        }
        action(inner, label, color, radius, click);
        return inner;
    }

    public FrameLayout iconButton(String icon, String label, int color, int markColor,
            boolean fill, Runnable click) {
        FrameLayout inner = new FrameLayout(context);
        // The 44 dp minimum keeps the touch target large even though the icon is only 19 dp.
        inner.setMinimumWidth(dp(44));
        inner.setMinimumHeight(dp(44));
        inner.addView(new Icons(context, icon, markColor, fill),
                new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        action(inner, label, color, 14, click);
        return inner;
    }

    public ImageView photo(Recipe recipe) {
        return photo(recipe.artwork());
    }

    ImageView photo(int artwork) {
        ImageView image = new ImageView(context);
        image.setImageResource(artwork);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Screen readers skip the image; the tiles built here carry their label through action
        // instead.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    public FrameLayout photoTile(Recipe recipe, int radius) {
        return photoTile(recipe.artwork(), radius);
    }

    FrameLayout photoTile(int artwork, int radius) {
        FrameLayout tile = new FrameLayout(context);
        panel(tile, soft, radius);
        // Clips the photo to the rounded outline of the soft panel background, so the image
        // corners follow the radius.
        tile.setClipToOutline(true);
        tile.addView(photo(artwork), new FrameLayout.LayoutParams(MATCH, MATCH));
        return tile;
    }

    void recipeGrid(LinearLayout layout, List<Recipe> recipes, Consumer<Recipe> open) {
        // Photo height is 3/8 of one column's share of the width minus the 12 dp gutter, clamped
        // to 84–152 dp, e.g. contentWidth 353 gives 341 * 3 / 8 = 127; 470 gives 171, clamped to
        // 152.
        int photoHeight = Math.max(84, Math.min(152, (contentWidth() - 12) * 3 / 8));
        // Steps two recipes at a time; an empty list adds nothing.
        for (int index = 0; index < recipes.size(); index += 2) {
            // Vertical gaps go only between rows, never before the first.
            if (index > 0) {
                gap(layout, 12);
            }
            LinearLayout rowPair = row();
            rowPair.setGravity(Gravity.TOP);
            // Baseline alignment is off, so the two tiles line up by their tops, not by their text
            // baselines.
            rowPair.setBaselineAligned(false);
            weight(rowPair, recipeTile(recipes.get(index), photoHeight, open));
            gap(rowPair, 12);
            if (index + 1 < recipes.size()) {
                weight(rowPair, recipeTile(recipes.get(index + 1), photoHeight, open));
            } else {
                // With an odd count, a weighted empty spacer fills the second slot so the last
                // tile keeps half the width.
                rowPair.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            }
            layout.addView(rowPair);
        }
    }

    private View recipeTile(Recipe recipe, int photoHeight, Consumer<Recipe> open) {
        LinearLayout tile = column();
        // The spoken label is the name and meta joined by a full-width comma; the click passes
        // this tile's recipe to open.
        action(tile, recipe.name() + "，" + recipe.meta(), surface, 18, () -> open.accept(recipe));
        // Clips the photo's top corners to the tile's 18 dp radius.
        tile.setClipToOutline(true);
        tile.addView(photo(recipe), new LinearLayout.LayoutParams(MATCH, dp(photoHeight)));
        LinearLayout body = column();
        pad(body, 11, 10, 10, 12);
        body.addView(text(recipe.name(), 16, ink, 780));
        gap(body, 5);
        LinearLayout meta = row();
        mark(meta, "clock", muted, 13);
        gap(meta, 4);
        weight(meta, text(recipe.meta(), 11, muted, 550));
        body.addView(meta);
        tile.addView(body);
        return tile;
    }

    public boolean motionEnabled() {
        // False when the system animator duration scale is zero, e.g. with animations turned off
        // in settings.
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** One settle animation; skipped when animators are disabled. */
    public void enter(View view, float xDp, float yDp, int duration) {
        // When motion is off the view keeps its current alpha and translation, with no offset and
        // no animation.
        if (!motionEnabled()) return;
        // Cancelling first means a repeat call restarts from the offset rather than running
        // alongside the old animation.
        view.animate().cancel();
        view.setAlpha(0.55f);
        view.setTranslationX(dp(xDp));
        view.setTranslationY(dp(yDp));
        view.animate()
                .alpha(1f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(duration)
                .setInterpolator(EASE)
                .start();
    }

    /** Scale and rotation overshoot that settles back to the given rotation. */
    void pop(View view, float rotation) {
        if (!motionEnabled()) return;
        // Starts 14° behind the target at 77% size, overshoots to +6° and 107% in 270 ms, then the
        // end action settles to the exact rotation and full size in 220 ms, about 490 ms in all.
        view.setRotation(rotation - 14f);
        view.setScaleX(0.77f);
        view.setScaleY(0.77f);
        view.animate()
                .rotation(rotation + 6f)
                .scaleX(1.07f)
                .scaleY(1.07f)
                .setDuration(270)
                .setInterpolator(EASE)
                .withEndAction(() -> view.animate()
                        .rotation(rotation)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(220)
                        .setInterpolator(EASE)
                        .start())
                .start();
    }
}
