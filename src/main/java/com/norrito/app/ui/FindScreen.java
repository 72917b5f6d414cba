/*
 * Builds a recipe search page: a text field, a camera button, a row of category chips and a result
 * grid. The grid is rebuilt on every keystroke and every chip tap. Both triggers go through
 * refresh, which reports the current text and group to onSearchChange, queries the RecipeSource,
 * then redraws the count and grid. group is the only mutable state; searchText and startGroup seed
 * it, while camera and openRecipe are passed on to the camera button and the result grid.
 */
package com.norrito.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrito.app.R;
import com.norrito.app.data.Recipe;
import com.norrito.app.data.RecipeSource;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class FindScreen {

    /**
     * Display labels, paired by index with GROUPS. Both arrays must keep the same length and
     * order, because renderFilters reads LABELS[i] for GROUPS[i].
     */
    private static final String[] LABELS = {
            "\u5168\u90e8", "\u7c89\u9762", "\u5bb6\u5e38\u83dc", "\u65e9\u9910"
    };

    /**
     * Keys passed to source.search and onSearchChange. A startGroup that matches none of them
     * leaves every chip unselected.
     */
    private static final String[] GROUPS = {
            "all", "noodle", "home", "breakfast"
    };

    public final View view;

    private final Kit ui;
    private final RecipeSource source;
    private final EditText query;
    private final LinearLayout filters;
    private final TextView count;
    private final LinearLayout results;
    private final BiConsumer<String, String> onSearchChange;
    private final Consumer<Recipe> openRecipe;
    /**
     * The current group key; after construction, only chip taps change it.
     */
    private String group;

    public FindScreen(Kit ui, RecipeSource source, String searchText, String startGroup,
                      BiConsumer<String, String> onSearchChange, Consumer<Recipe> openRecipe,
                      Runnable camera) {
        this.ui = ui;
        this.source = source;
        this.group = startGroup;
        this.onSearchChange = onSearchChange;
        this.openRecipe = openRecipe;

        LinearLayout page = ui.page();
        // Lets the page itself hold focus; together with requestFocus below, this keeps the search
        // field from starting out focused.
        page.setFocusableInTouchMode(true);
        page.addView(ui.title("\u627e\u83dc"));
        ui.gap(page, 17);

        LinearLayout search = ui.row();
        ui.outlined(search, ui.surface, 17);
        ui.pad(search, 13, 0, 10, 0);
        ui.mark(search, "search", ui.muted, 19);
        ui.gap(search, 8);
        query = new EditText(ui.context);
        query.setBackground(null);
        query.setSingleLine();
        query.setTextColor(ui.ink);
        query.setHintTextColor(ui.muted);
        query.setTextSize(16);
        query.setHint("\u641c\u83dc\u540d\u6216\u98df\u6750");
        query.setMinimumHeight(ui.dp(51));
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Set before the TextWatcher is attached, so it triggers no refresh; the explicit refresh
        // at the end of the constructor covers the initial text.
        query.setText(searchText);
        ui.weight(search, query);
        page.addView(search);
        ui.gap(page, 12);

        page.addView(ui.button("\u62cd\u98df\u6750 \u00b7 AI \u98df\u8c31", "camera", true,
                ui.leaf, ui.green, 48, 15, camera));
        ui.gap(page, 12);

        filters = ui.row();
        HorizontalScrollView scroller = new HorizontalScrollView(ui.context);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(filters);
        page.addView(scroller, new LinearLayout.LayoutParams(Kit.MATCH, Kit.WRAP));
        ui.gap(page, 19);

        LinearLayout heading = ui.row();
        ui.weight(heading, ui.heading("\u968f\u5305\u83dc\u8c31"));
        count = ui.text("", 13, ui.muted, 500);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        heading.addView(count);
        page.addView(heading);
        ui.gap(page, 10);

        results = ui.column();
        page.addView(results);

        view = ui.scrolling(page);
        page.requestFocus();
        // Only the search key is handled: it hides the keyboard, drops focus and returns true to
        // consume the action. Any other action returns false and gets default handling.
        query.setOnEditorActionListener((field, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            InputMethodManager input = (InputMethodManager)
                    ui.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(query.getWindowToken(), 0);
            query.clearFocus();
            return true;
        });
        // Attached only after count and results exist, because refresh writes to both.
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Every edit reruns the search, without animation.
                refresh(false);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });

        // Chips are drawn before the first search, and that first refresh runs without animation.
        renderFilters();
        refresh(false);
    }

    private void renderFilters() {
        // Rebuilds every chip so the selected styling moves to the new group. A gap precedes each
        // chip except the first.
        filters.removeAllViews();
        for (int i = 0; i < GROUPS.length; i++) {
            String item = GROUPS[i];
            boolean selected = item.equals(group);
            if (i > 0) {
                ui.gap(filters, 7);
            }
            View button = ui.button(LABELS[i], null, false,
                    selected ? ui.orange : ui.soft, selected ? ui.orangeInk : ui.ink,
                    44, 24, () -> {
                        // Tapping any chip, including the selected one, sets the group, redraws
                        // the chips and refreshes with animation.
                        group = item;
                        renderFilters();
                        refresh(true);
                    });
            button.setSelected(selected);
            filters.addView(button);
        }
    }

    private void refresh(boolean animate) {
        // Reads the live field text, so keystrokes and chip taps search the same input.
        String text = query.getText().toString();
        // Reported before searching, so the caller sees every text and group combination that is
        // searched.
        onSearchChange.accept(text, group);
        List<Recipe> matches = source.search(text, group);
        count.setText(ui.context.getString(R.string.recipe_count, matches.size()));
        results.removeAllViews();
        // With no matches, a message is shown and recipeGrid is still called with the empty list.
        if (matches.isEmpty()) {
            ui.gap(results, 13);
            results.addView(ui.text("\u6ca1\u6709\u5339\u914d\u7684\u83dc\u8c31\uff0c\u8bd5\u8bd5\u5176\u4ed6\u98df\u6750\u3002",
                    14, ui.muted, 500));
        }
        ui.recipeGrid(results, matches, openRecipe);
        // Only chip taps pass true, so typing never animates the results.
        if (animate) {
            ui.enter(results, 0f, 7f, 230);
        }
    }
}
