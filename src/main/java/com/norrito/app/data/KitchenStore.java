/*
 * Stores a user's cooking state in a private SharedPreferences file. The state covers a set of
 * favorite recipe ids, a portion count per recipe, the id of the current step per recipe, timer
 * state per step, and a set of finished meal slots per day. Keys are built from recipe and step
 * ids, so changing an id leaves its old values unreachable. Every write uses apply(), which
 * commits in the background.
 */
package com.norrito.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

public final class KitchenStore {
    private static final String PREF = "norrito_kitchen";
    private static final String FAVORITES = "favorites";
    private final SharedPreferences prefs;

    public KitchenStore(Context context) {
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public Set<String> favorites() {
        // Returns a copy, because the set from getStringSet must not be modified. The caller gets
        // an independent mutable set.
        return new HashSet<>(prefs.getStringSet(FAVORITES, new HashSet<>()));
    }

    /**
     * Returns true when the id was added and false when it was removed. A fresh set is written
     * back each time.
     */
    public boolean toggleFavorite(String recipeId) {
        Set<String> ids = favorites();
        boolean added = ids.add(recipeId);
        if (!added) ids.remove(recipeId);
        prefs.edit().putStringSet(FAVORITES, ids).apply();
        return added;
    }

    public int portions(Recipe recipe) {
        // When nothing is stored, this falls back to the recipe's base servings without clamping.
        // A base of 6 is therefore returned as 6 until setPortions is called.
        return prefs.getInt("portions." + recipe.id(), recipe.servings());
    }

    public void setPortions(Recipe recipe, int value) {
        // Clamps the value to the range 1 to 4, so 0 is stored as 1 and 7 as 4.
        prefs.edit().putInt("portions." + recipe.id(), Math.max(1, Math.min(4, value))).apply();
    }

    public String progress(Recipe recipe) { return prefs.getString("step." + recipe.id(), ""); }

    /**
     * Returns 0 when the saved id matches no step, for example after finish removes it or after a
     * step id changes.
     */
    public int currentStep(Recipe recipe) {
        String id = progress(recipe);
        for (int index = 0; index < recipe.steps().size(); index++) {
            if (recipe.steps().get(index).id().equals(id)) return index;
        }
        return 0;
    }

    public void setProgress(Recipe recipe, Recipe.Step step) {
        prefs.edit().putString("step." + recipe.id(), step.id()).apply();
    }

    public StepTimer timer(Recipe recipe, Recipe.Step step) {
        String base = timerKey(recipe, step);
        // With nothing stored, the deadline is 0 and the remaining time is the full step length in
        // milliseconds, so 90 seconds gives 90000. The 1000L keeps the multiplication in long.
        return new StepTimer(prefs.getLong(base + ".deadline", 0), prefs.getLong(base + ".remaining", step.seconds() * 1000L));
    }

    public void saveTimer(Recipe recipe, Recipe.Step step, StepTimer timer) {
        String base = timerKey(recipe, step);
        prefs.edit().putLong(base + ".deadline", timer.deadlineMillis()).putLong(base + ".remaining", timer.pausedMillis()).apply();
    }

    public void resetTimer(Recipe recipe, Recipe.Step step) {
        String base = timerKey(recipe, step);
        prefs.edit().remove(base + ".deadline").remove(base + ".remaining").apply();
    }

    /**
     * Adds the recipe's slot, not its id, to the day's set. Two recipes with the same slot on one
     * day therefore count once in completedMeals. The same edit also clears the saved step and
     * every step timer of the recipe.
     */
    public void finish(Recipe recipe, LocalDate date) {
        String dayKey = dateKey(date);
        Set<String> finished = new HashSet<>(prefs.getStringSet(dayKey, new HashSet<>()));
        finished.add(recipe.slot());
        SharedPreferences.Editor editor = prefs.edit().putStringSet(dayKey, finished).remove("step." + recipe.id());
        for (Recipe.Step step : recipe.steps()) {
            String base = timerKey(recipe, step);
            editor.remove(base + ".deadline").remove(base + ".remaining");
        }
        editor.apply();
    }

    public int completedMeals(LocalDate date) {
        return prefs.getStringSet(dateKey(date), new HashSet<>()).size();
    }

    /**
     * LocalDate.toString gives the ISO form yyyy-MM-dd, so each calendar day has its own key.
     */
    private String dateKey(LocalDate date) { return "completed." + date; }
    private String timerKey(Recipe recipe, Recipe.Step step) { return "timer." + recipe.id() + "." + step.id(); }
}
