/*
 * Runs the whole app inside one activity: a centered column holds a content frame and a bottom tab
 * bar, and the frame's single child is swapped according to the current Page. show is the only
 * place screens are built; each screen receives callbacks (openRecipe, resumeRecipe,
 * openCommunity, followGenerated, back) that set the active recipe and return pages before calling
 * show again. The navigation fields are written to the saved-state bundle and read back in
 * onCreate, which falls back to a safe page when a restored page cannot be drawn. Lifecycle
 * callbacks start and stop the cooking clock and forward results and shutdown to the updater and
 * the community screen.
 */
package com.norrito.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.norrito.app.data.BundledRecipes;
import com.norrito.app.data.GeneratedRecipe;
import com.norrito.app.data.KitchenStore;
import com.norrito.app.data.Recipe;
import com.norrito.app.data.RecipeSource;
import com.norrito.app.ui.BottomNav;
import com.norrito.app.ui.CommunityScreen;
import com.norrito.app.ui.CookScreen;
import com.norrito.app.ui.DetailScreen;
import com.norrito.app.ui.FindScreen;
import com.norrito.app.ui.Kit;
import com.norrito.app.ui.ProfileScreen;
import com.norrito.app.ui.TodayScreen;
import com.norrito.app.update.AppUpdater;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * The three tab pages must stay first in declaration order, because show treats an ordinal below
   * TABS.length as the bottom-bar index.
   */
  private enum Page { TODAY, FIND, MINE, DETAIL, COOK, FINISHED, SOCIAL }
  private static final Page[] TABS = {Page.TODAY, Page.FIND, Page.MINE};
  /**
   * Recipe ids looked up in source for Today's recommendation; recommendationIndex cycles through
   * them.
   */
  private static final String[] RECOMMENDATIONS = {"noodles", "pork", "rice", "tofu", "broccoli"};
  private Kit ui;
  private RecipeSource source;
  private KitchenStore store;
  private FrameLayout content;
  private BottomNav nav;
  private TodayScreen today;
  private CookScreen cooking;
  private AppUpdater updates;
  private CommunityScreen community;
  private boolean resumed;
  private Page page = Page.TODAY;
  /**
   * returnPage is where DETAIL goes back to, and socialReturn is where SOCIAL goes when the
   * community screen closes.
   */
  private Page returnPage = Page.TODAY;
  private Page socialReturn = Page.MINE;
  private Recipe activeRecipe;
  /**
   * JSON of a recipe followed from the community screen; while non-null, back from COOK leads to
   * SOCIAL, and the JSON is saved so the recipe can be rebuilt after restore.
   */
  private JSONObject generatedRecipe;
  private int recommendationIndex;
  private String query = "";
  private String category = "all";

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    ui = new Kit(this);
    source = new BundledRecipes(this);
    store = new KitchenStore(this);
    updates = new AppUpdater(this, state);
    community = new CommunityScreen(this, ui, source, state, this::openCommunity,
      () -> show(socialReturn, true), this::followGenerated);
    if (state != null) {
      page = Page.valueOf(state.getString("page", Page.TODAY.name()));
      returnPage = Page.valueOf(state.getString("returnPage", Page.TODAY.name()));
      socialReturn = Page.valueOf(state.getString("socialReturn", Page.MINE.name()));
      activeRecipe = source.get(state.getString("recipe", ""));
      String generated = state.getString("generatedRecipe", "");
      // When the saved id matches no bundled recipe, the recipe is rebuilt from the saved JSON,
      // but only while the community screen reports a signed-in user.
      if (activeRecipe == null && !generated.isEmpty() && community.signedIn()) {
        try {
          generatedRecipe = new JSONObject(generated);
          activeRecipe = GeneratedRecipe.read(generatedRecipe);
        } catch (JSONException invalid) {
          generatedRecipe = null;
        }
      }
      recommendationIndex = state.getInt("recommendation");
      query = state.getString("query", "");
      category = state.getString("category", "all");
      // Recipe pages cannot be built without a recipe, so restoring one of them without a recipe
      // shows TODAY instead.
      if ((page == Page.DETAIL || page == Page.COOK || page == Page.FINISHED) && activeRecipe == null) {
        page = Page.TODAY;
      }
      // A restored SOCIAL page with nothing for the community screen to show returns to the page
      // that opened it.
      if (page == Page.SOCIAL && !community.hasPage()) page = socialReturn;
    }
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(ui.paper);
    LinearLayout screen = ui.column();
    screen.setBackgroundColor(ui.paper);
    // On screens wider than 510dp the column is capped at 510dp and centered; narrower screens use
    // the full width.
    int width = getResources().getConfiguration().screenWidthDp > 510 ? ui.dp(510) : ViewGroup.LayoutParams.MATCH_PARENT;
    root.addView(screen, new FrameLayout.LayoutParams(width, Kit.MATCH, Gravity.CENTER_HORIZONTAL));
    content = new FrameLayout(this);
    // Zero height with weight 1 makes the content take all the height left above the tab bar.
    screen.addView(content, new LinearLayout.LayoutParams(Kit.MATCH, 0, 1));
    // Tapping the tab that is already shown does nothing, so its screen is not rebuilt.
    nav = new BottomNav(ui, index -> { if (page != TABS[index]) show(TABS[index], true); });
    screen.addView(nav, new LinearLayout.LayoutParams(Kit.MATCH, Kit.WRAP));
    // The window is drawn edge to edge (see setUpWindow), so the root pads itself by the bar
    // insets. On API 30+ the bottom padding is the larger of the bar and keyboard insets, e.g. 48
    // px and 800 px gives 800, which keeps input fields above the keyboard.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    setContentView(root);
    setUpWindow();
    // Asks for insets again after the window setup, so the listener runs with the new layout
    // flags.
    root.requestApplyInsets();
    // On API 33+ the system back callback goes to back; older versions reach it through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
    show(page, false);
  }

  private void setUpWindow() {
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= 29) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        int lightBars = ui.dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Both light flags are in the mask, so a dark theme clears them while a light theme sets
        // them.
        controller.setSystemBarsAppearance(lightBars,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
      }
    } else {
      int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      if (!ui.dark) {
        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
          | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
      getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // cooking is non-null only while the COOK page is shown.
    if (cooking != null) cooking.resumeClock();
    // Runs on every resume, not only the first one.
    updates.checkOnLaunch();
  }

  @Override protected void onPause() {
    resumed = false;
    if (cooking != null) cooking.stopClock();
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("page", page.name());
    state.putString("returnPage", returnPage.name());
    state.putString("socialReturn", socialReturn.name());
    state.putString("recipe", activeRecipe == null ? "" : activeRecipe.id());
    // Saved only when present; restore reads a missing key as an empty string and skips it.
    if (generatedRecipe != null) state.putString("generatedRecipe", generatedRecipe.toString());
    state.putInt("recommendation", recommendationIndex);
    state.putString("query", query);
    state.putString("category", category);
    updates.saveState(state);
    community.saveState(state);
  }

  @Override protected void onActivityResult(int request, int result, Intent value) {
    super.onActivityResult(request, result, value);
    // The community screen sees the result first; the updater gets the request code only when the
    // community screen does not consume it.
    if (!community.photoResult(request, result, value))
      updates.handleActivityResult(request);
  }

  @Override protected void onDestroy() {
    updates.close();
    community.close();
    super.onDestroy();
  }

  @Override public void onBackPressed() { back(); }

  /**
   * TODAY closes the activity, tabs and FINISHED go to TODAY, DETAIL goes back to its opener, COOK
   * goes to SOCIAL for a followed recipe and otherwise to DETAIL, and SOCIAL is handled by the
   * community screen.
   */
  private void back() {
    switch (page) {
      case TODAY -> finish();
      case FIND, MINE, FINISHED -> show(Page.TODAY, true);
      case DETAIL -> show(returnPage, true);
      case COOK -> show(generatedRecipe == null ? Page.DETAIL : Page.SOCIAL, true);
      case SOCIAL -> community.back();
    }
  }

  private void show(Page next, boolean animate) {
    // The old cook screen's clock is stopped before the screen is dropped; a new one starts its
    // clock only while the activity is resumed.
    if (cooking != null) cooking.stopClock();
    // Hides the keyboard when leaving the pages that take text input.
    if ((page == Page.FIND || page == Page.SOCIAL) && next != page) {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(content.getWindowToken(), 0);
    }
    // Both are cleared so lifecycle calls and swap never reach a screen that is no longer shown;
    // each is set again only by its own case.
    cooking = null;
    today = null;
    page = next;
    View screen = switch (page) {
      case TODAY -> {
        today = new TodayScreen(ui, LocalDate.now(), recommendation(),
          Arrays.asList(source.get("oats"), source.get("rice"), source.get("pork")),
          this::swap, this::openRecipe, () -> show(Page.FIND, true));
        yield today.view;
      }
      // Query and category are kept so a later visit to FIND, or a restore, shows the same filter.
      case FIND -> new FindScreen(ui, source, query, category, (value, type) -> {
        query = value;
        category = type;
      }, this::openRecipe,
        () -> openCommunity(new CommunityScreen.Route(
          CommunityScreen.Mode.AI, "", "拍食材做食谱"))).view;
      case MINE -> new ProfileScreen(ui, source.search("", "all"), store, updates.version(),
        updates::check, this::openRecipe, this::resumeRecipe,
        () -> show(Page.FIND, true), community, this::openCommunity).view;
      case DETAIL -> new DetailScreen(ui, activeRecipe, store, this::back, () -> {
        // Cooking starts at the stored current step, and that step is saved as progress first.
        store.setProgress(activeRecipe, activeRecipe.steps().get(store.currentStep(activeRecipe)));
        show(Page.COOK, true);
      }, () -> openCommunity(new CommunityScreen.Route(
        CommunityScreen.Mode.COMMENTS, activeRecipe.id(), activeRecipe.name() + " · 评论"))).view;
      case COOK -> {
        cooking = new CookScreen(ui, activeRecipe, store, this::back, () -> show(Page.FINISHED, true));
        if (resumed) cooking.resumeClock();
        yield cooking.view;
      }
      case FINISHED -> CookScreen.finished(ui, activeRecipe, () -> show(Page.TODAY, true),
        () -> community.capture(activeRecipe));
      case SOCIAL -> {
        community.repaint();
        yield community.view();
      }
    };
    // The tab bar is visible and selected only for TODAY, FIND and MINE.
    boolean showTab = page.ordinal() < TABS.length;
    nav.setVisibility(showTab ? View.VISIBLE : View.GONE);
    if (showTab) nav.select(page.ordinal());
    content.removeAllViews();
    content.addView(screen, new FrameLayout.LayoutParams(Kit.MATCH, Kit.MATCH));
    // onCreate passes false, so the first screen appears without the enter animation.
    if (animate) ui.enter(screen, 0, 10, 350);
  }

  private Recipe recommendation() {
    return source.get(RECOMMENDATIONS[recommendationIndex]);
  }

  private void swap(int direction) {
    // floorMod wraps in both directions: index 0 with -1 gives 4, and index 4 with +1 gives 0.
    recommendationIndex = Math.floorMod(recommendationIndex + direction, RECOMMENDATIONS.length);
    // swap is passed only to TodayScreen, whose instance is held in today while TODAY is shown.
    today.select(recommendation(), direction);
  }

  private void openRecipe(Recipe recipe) {
    returnPage = page;
    // Clearing the followed JSON makes back from COOK return to DETAIL and keeps the stale JSON
    // out of the saved state.
    generatedRecipe = null;
    activeRecipe = recipe;
    show(Page.DETAIL, true);
  }

  /**
   * Goes straight to COOK at the stored progress; back from there then shows DETAIL.
   */
  private void resumeRecipe(Recipe recipe) {
    returnPage = page;
    generatedRecipe = null;
    activeRecipe = recipe;
    show(Page.COOK, true);
  }

  private void openCommunity(CommunityScreen.Route route) {
    // socialReturn is left alone while already on SOCIAL; otherwise it would point at SOCIAL
    // itself and closing the community screen would not leave it.
    if (page != Page.SOCIAL) socialReturn = page;
    community.open(route);
    // When SOCIAL is already shown, the new route is repainted in place instead of rebuilding the
    // page.
    if (page == Page.SOCIAL) community.repaint();
    else show(Page.SOCIAL, true);
  }

  private void followGenerated(JSONObject value) {
    try {
      // The JSON is parsed before any field is set, so a parse failure leaves the current recipe
      // and followed JSON unchanged.
      Recipe recipe = GeneratedRecipe.read(value);
      generatedRecipe = value;
      activeRecipe = recipe;
      store.setProgress(recipe, recipe.steps().get(store.currentStep(recipe)));
      show(Page.COOK, true);
    } catch (JSONException invalid) {
      Toast.makeText(this, "食谱暂不可用", Toast.LENGTH_SHORT).show();
    }
  }
}
