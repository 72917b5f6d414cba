/*
 * Holds one recipe's values and helpers for display text: a minutes-and-tool line, an energy
 * label, and step instructions whose ingredient placeholders are replaced by quantities scaled to
 * a chosen portion count.
 */
package com.norrito.app.data;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public record Recipe(
        String id,
        String name,
        int artwork,
        int minutes,
        String tool,
        String group,
        String slot,
        int servings,
        List<String> keywords,
        List<Ingredient> ingredients,
        List<Step> steps,
        String description,
        int kcalPerServing) {

    public String meta() {
        return minutes + " 分钟 · " + tool;
    }

    public String energyLabel() {
        return kcalPerServing > 0 ? "约 " + kcalPerServing + " 千卡 / 人份" : "热量待估算";
    }

    /**
     * Each "{ingredientId}" placeholder is replaced by that ingredient's scaled quantity, and
     * placeholders without a matching ingredient stay as written. With amount 150, unit g,
     * servings 2 and portions 3, the text becomes "225 g".
     */
    public String stepInstructions(Step step, int portions) {
        String instruction = step.instructions();
        for (Ingredient ingredient : ingredients) {
            instruction = instruction.replace("{" + ingredient.id() + "}", ingredient.quantity(portions, servings));
        }
        return instruction;
    }

    public record Ingredient(String id, String name, String preparation, int amount, String unit, boolean seasoning) {
        public String quantity(int portions, int baseServings) {
            // The division is done in double, and the result is formatted with at most one
            // decimal. With amount 100, portions 1 and base 3, the value is 33.33…, shown as
            // "33.3".
            double value = amount * (double) portions / baseServings;
            NumberFormat format = NumberFormat.getNumberInstance(Locale.CHINA);
            format.setMaximumFractionDigits(1);
            return format.format(value) + " " + unit;
        }
    }

    public record Step(String id, String title, String instructions, String checkpoint, int photo, int seconds, String timerLabel) {}
}
