/*
 * Reads the recipes.json asset once, in the constructor, and parses each array entry into a Recipe
 * with unmodifiable lists. The recipes are kept in a map keyed by recipe id, so get reads it
 * directly and search passes its values to RecipeSearch.filter in asset order. Drawable ids for
 * each dish and each step come from a fixed table in artwork. That table is keyed by recipe id or
 * by "recipeId/stepId", so any recipe or step in the asset without a table entry makes loading
 * fail.
 */
package com.norrito.app.data;

import android.content.Context;

import com.norrito.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BundledRecipes implements RecipeSource {
    /**
     * Insertion order keeps search results in asset order. A repeated id replaces the earlier
     * recipe's value but keeps that entry's original position.
     */
    private final Map<String, Recipe> recipes = new LinkedHashMap<>();

    public BundledRecipes(Context context) {
        // try-with-resources closes the asset stream whether parsing succeeds or throws.
        try (InputStream stream = context.getAssets().open("recipes.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream gives no length up front, so the asset is copied in 4096-byte blocks
            // until read returns -1. The whole text is then decoded at once as UTF-8.
            byte[] block = new byte[4096];
            int read;
            while ((read = stream.read(block)) != -1) bytes.write(block, 0, read);
            JSONArray data = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int index = 0; index < data.length(); index++) {
                Recipe recipe = parse(data.getJSONObject(index));
                recipes.put(recipe.id(), recipe);
            }
        } catch (IOException | JSONException exception) {
            // Any read or parse failure, including an artwork key missing from the table, turns
            // into an unchecked exception. Construction then fails instead of producing a partial
            // catalog.
            throw new IllegalStateException("无法读取随包菜谱", exception);
        }
    }

    /**
     * Returns null for an id that no recipe has.
     */
    @Override public Recipe get(String id) { return recipes.get(id); }
    @Override public List<Recipe> search(String query, String group) { return RecipeSearch.filter(recipes.values(), query, group); }

    /**
     * Required fields use getString, getInt and getJSONArray, which throw JSONException when the
     * field is absent. Optional fields fall back to defaults: seasoning to false, timerLabel to an
     * empty string and kcalPerServing to 0. A kcalPerServing of 0 makes Recipe.energyLabel show
     * its fallback text.
     */
    private Recipe parse(JSONObject root) throws JSONException {
        String id = root.getString("id");
        List<String> keywords = new ArrayList<>();
        JSONArray keywordArray = root.getJSONArray("keywords");
        for (int item = 0; item < keywordArray.length(); item++) keywords.add(keywordArray.getString(item));

        List<Recipe.Ingredient> ingredients = new ArrayList<>();
        JSONArray ingredientArray = root.getJSONArray("ingredients");
        for (int item = 0; item < ingredientArray.length(); item++) {
            JSONObject ingredient = ingredientArray.getJSONObject(item);
            ingredients.add(new Recipe.Ingredient(ingredient.getString("id"), ingredient.getString("name"),
                    ingredient.getString("preparation"), ingredient.getInt("amount"), ingredient.getString("unit"),
                    ingredient.optBoolean("seasoning")));
        }

        List<Recipe.Step> steps = new ArrayList<>();
        JSONArray stepArray = root.getJSONArray("steps");
        for (int item = 0; item < stepArray.length(); item++) {
            JSONObject step = stepArray.getJSONObject(item);
            String stepId = step.getString("id");
            steps.add(new Recipe.Step(stepId, step.getString("title"), step.getString("instructions"), step.getString("checkpoint"),
                    artwork(id + "/" + stepId), step.getInt("seconds"), step.optString("timerLabel")));
        }
        return new Recipe(id, root.getString("name"), artwork(id), root.getInt("minutes"), root.getString("tool"),
                root.getString("group"), root.getString("slot"), root.getInt("servings"),
                Collections.unmodifiableList(keywords), Collections.unmodifiableList(ingredients),
                Collections.unmodifiableList(steps), root.getString("description"), root.optInt("kcalPerServing"));
    }

    /**
     * Throws JSONException rather than an unchecked exception, so an unknown key goes through the
     * constructor's catch like any other parse error.
     */
    private int artwork(String key) throws JSONException {
        switch (key) {
            case "rice": return R.drawable.dish_rice;
            case "broccoli": return R.drawable.dish_broccoli;
            case "tofu": return R.drawable.dish_tofu;
            case "oats": return R.drawable.dish_oats;
            case "noodles": return R.drawable.dish_noodles;
            case "pork": return R.drawable.dish_pork;
            case "rice/prep": return R.drawable.step_rice_prep;
            case "rice/cook-chicken": return R.drawable.step_rice_chicken;
            case "rice/plate": return R.drawable.step_rice_plate;
            case "broccoli/prep": return R.drawable.step_broccoli_prep;
            case "broccoli/blanch": return R.drawable.step_broccoli_blanch;
            case "broccoli/toss": return R.drawable.step_broccoli_toss;
            case "tofu/prep": return R.drawable.step_tofu_prep;
            case "tofu/sear": return R.drawable.step_tofu_sear;
            case "tofu/glaze": return R.drawable.step_tofu_glaze;
            case "oats/cook-oats": return R.drawable.step_oats_cook;
            case "oats/boil-egg": return R.drawable.step_oats_egg;
            case "oats/plate": return R.drawable.step_oats_plate;
            case "noodles/prep": return R.drawable.step_noodles_prep;
            case "noodles/fry-tomato": return R.drawable.step_noodles_fry;
            case "noodles/cook-noodles": return R.drawable.step_noodles_cook;
            case "noodles/add-egg": return R.drawable.step_noodles_egg;
            case "pork/prep": return R.drawable.step_pork_prep;
            case "pork/stir-fry-pork": return R.drawable.step_pork_sear;
            case "pork/finish": return R.drawable.step_pork_finish;
            default: throw new JSONException("找不到菜谱图片 " + key);
        }
    }
}
