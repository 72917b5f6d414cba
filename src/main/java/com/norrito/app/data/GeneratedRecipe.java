/*
 * Builds a Recipe from a JSON object that has fewer fields than the bundled asset, and fills every
 * other field with a fixed value. Artwork and step photos are 0, preparation is empty, seasoning
 * is false, each step gets the same timer label, keywords are empty, the group is "personal" and
 * the slot is fixed. Input with no steps or with fewer than one serving is rejected, because
 * ingredient scaling divides by the serving count.
 */
package com.norrito.app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts generated recipe JSON into the same Recipe shape used by bundled recipes. */
public final class GeneratedRecipe {
    private GeneratedRecipe() {}

    public static Recipe read(JSONObject root) throws JSONException {
        List<Recipe.Ingredient> ingredients = new ArrayList<>();
        JSONArray ingredientArray = root.getJSONArray("ingredients");
        for (int item = 0; item < ingredientArray.length(); item++) {
            JSONObject value = ingredientArray.getJSONObject(item);
            ingredients.add(new Recipe.Ingredient(value.getString("id"), value.getString("name"),
                    "", value.getInt("amount"), value.getString("unit"), false));
        }
        List<Recipe.Step> steps = new ArrayList<>();
        JSONArray stepArray = root.getJSONArray("steps");
        for (int item = 0; item < stepArray.length(); item++) {
            JSONObject value = stepArray.getJSONObject(item);
            // seconds is optional and defaults to 0.
            steps.add(new Recipe.Step(value.getString("id"), value.getString("title"), value.getString("instructions"),
                    value.getString("checkpoint"), 0, value.optInt("seconds"), "本步计时"));
        }
        // This check runs after both arrays are parsed, so a missing field inside an ingredient or
        // step throws before it is reached. A missing servings field also throws, from getInt.
        if (steps.isEmpty() || root.getInt("servings") < 1) throw new JSONException("Invalid recipe");
        // description defaults to an empty string and kcalPerServing to 0, which makes energyLabel
        // show its fallback text.
        return new Recipe(root.getString("id"), root.getString("name"), 0, root.getInt("minutes"),
                root.getString("tool"), "personal", "晚餐", root.getInt("servings"), Collections.emptyList(),
                Collections.unmodifiableList(ingredients), Collections.unmodifiableList(steps),
                root.optString("description"), root.optInt("kcalPerServing"));
    }
}
