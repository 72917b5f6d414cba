package com.norrito.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-ins for the AI services that no package provides: ingredient recognition guesses
 * from the colours of a photo, and recipe generation builds a recipe from the given ingredients,
 * servings, time and tool.
 */
public final class Kitchen {
    private static final double SHOWN = 0.04;   // colour share an ingredient needs to be named
    private static final double CERTAIN = 0.12; // below this share it is marked uncertain

    public record Found(String name, boolean uncertain) {}

    /** Per-serving amount, unit and kcal per unit of a known ingredient. */
    private record Food(double perServing, String unit, double kcalPerUnit) {}

    private static final Map<String, Food> FOODS = new LinkedHashMap<>();

    static {
        FOODS.put("番茄", new Food(150, "克", 0.18));
        FOODS.put("鸡蛋", new Food(1, "个", 72));
        FOODS.put("胡萝卜", new Food(60, "克", 0.41));
        FOODS.put("西兰花", new Food(100, "克", 0.34));
        FOODS.put("青菜", new Food(120, "克", 0.15));
        FOODS.put("豆腐", new Food(120, "克", 0.76));
        FOODS.put("猪肉", new Food(80, "克", 2.42));
        FOODS.put("香菇", new Food(40, "克", 0.26));
        FOODS.put("茄子", new Food(150, "克", 0.25));
        FOODS.put("土豆", new Food(120, "克", 0.77));
        FOODS.put("米饭", new Food(150, "克", 1.16));
        FOODS.put("食用油", new Food(8, "克", 9));
        FOODS.put("盐", new Food(1.5, "克", 0));
    }

    private Kitchen() {}

    /** Names ingredients by colour share, most common first; throws on an undecodable photo. */
    public static List<Found> recognise(byte[] jpeg) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (image == null) throw new IllegalArgumentException("undecodable photo");
        int step = Math.max(1, (int) Math.sqrt((double) image.getWidth() * image.getHeight() / 20000));
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        float[] hsb = new float[3];
        for (int y = 0; y < image.getHeight(); y += step) {
            for (int x = 0; x < image.getWidth(); x += step) {
                int rgb = image.getRGB(x, y);
                Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);
                total++;
                String name = bucket(hsb[0] * 360, hsb[1], hsb[2]);
                if (name != null) counts.merge(name, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        List<Found> found = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ranked) {
            double share = entry.getValue() / (double) total;
            if (share >= SHOWN) found.add(new Found(entry.getKey(), share < CERTAIN));
        }
        return found;
    }

    /** The ingredient a pixel's colour suggests, or null for background (dark, grey, blue). */
    private static String bucket(float hue, float saturation, float brightness) {
        if (brightness < 0.15) return null;
        if (saturation < 0.15) return brightness > 0.8 ? "豆腐" : null;
        if (hue < 12 || hue >= 340) return brightness < 0.35 ? "猪肉" : "番茄";
        if (hue < 40) {
            if (brightness < 0.35) return "香菇";
            if (brightness < 0.6) return "猪肉";
            return "胡萝卜";
        }
        if (hue < 65) return brightness < 0.5 ? "香菇" : "鸡蛋";
        if (hue < 100) return "青菜";
        if (hue < 170) return "西兰花";
        if (hue >= 260) return "茄子";
        return null;
    }

    /** Builds a recipe for the given ingredients; ingredient ids are i1, i2, ... in the given order. */
    public static JSONObject generate(List<String> names, int servings, int minutes, String tool, String id)
            throws JSONException {
        List<String> all = new ArrayList<>(names);
        if (!all.contains("食用油")) all.add("食用油");
        if (!all.contains("盐")) all.add("盐");
        JSONArray ingredients = new JSONArray();
        double kcal = 0;
        for (int i = 0; i < all.size(); i++) {
            String name = all.get(i);
            Food food = FOODS.getOrDefault(name, name.contains("蛋")
                    ? new Food(1, "个", 72) : new Food(80, "克", 1.0));
            int amount = (int) Math.max(1, Math.round(food.perServing() * servings));
            kcal += amount * food.kcalPerUnit();
            ingredients.put(new JSONObject().put("id", "i" + (i + 1)).put("name", name)
                    .put("amount", amount).put("unit", food.unit()));
        }
        String oil = "{i" + (all.indexOf("食用油") + 1) + "} 食用油";
        String salt = "{i" + (all.indexOf("盐") + 1) + "} 盐";
        String main = "{i1} " + names.get(0);
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < names.size(); i++) rest.add("{i" + (i + 1) + "} " + names.get(i));

        String style, verb;
        if (tool.contains("烤")) { style = "烤盘"; verb = "烤"; }
        else if (tool.contains("蒸")) { style = "蒸菜"; verb = "蒸"; }
        else if (tool.contains("煮") || tool.contains("煲") || tool.contains("汤")) { style = "汤"; verb = "煮"; }
        else { style = "小炒"; verb = "翻炒"; }
        String name = names.get(0) + (names.size() > 1 ? names.get(1) : "") + (names.size() > 2 ? "什锦" : "") + style;

        // Timed steps take up to about two thirds of the time; the rest is preparation.
        int total = minutes * 60;
        int first = roundTo15(total * 0.35), second = roundTo15(total * 0.25), last = roundTo15(total * 0.05);
        String everything = String.join("、", concat(main, rest));
        JSONArray steps = new JSONArray();
        steps.put(step("s1", "备料", "将 " + everything + "洗净，切成大小均匀的块，备用。",
                "食材都已切好，大小差不多", 0));
        steps.put(step("s2", "先做主料", "用" + tool + "，加入 " + oil + "，放入 " + main + "，" + verb + "约"
                + duration(first) + "。", "主料变色、散出香味", first));
        steps.put(step("s3", "加入配料", (rest.isEmpty() ? "继续" : "加入 " + String.join("、", rest) + "，")
                + verb + "约" + duration(second) + "，直到全部熟透。", "食材全部熟透，没有生色", second));
        steps.put(step("s4", "调味出锅", "加入 " + salt + "拌匀，再" + verb + "约" + duration(last) + "即可出锅。",
                "尝一口，咸淡合适", last));

        return new JSONObject().put("id", id).put("name", name).put("minutes", minutes).put("tool", tool)
                .put("servings", servings)
                .put("description", "用" + tool + "在 " + minutes + " 分钟内做好的" + name + "，"
                        + servings + " 人份，主料是" + String.join("、", names) + "。")
                .put("kcalPerServing", (int) Math.round(kcal / servings))
                .put("ingredients", ingredients).put("steps", steps);
    }

    private static List<String> concat(String head, List<String> tail) {
        List<String> list = new ArrayList<>();
        list.add(head);
        list.addAll(tail);
        return list;
    }

    private static int roundTo15(double seconds) {
        return Math.max(15, (int) Math.round(seconds / 15) * 15);
    }

    private static String duration(int seconds) {
        if (seconds < 60) return " " + seconds + " 秒";
        return seconds % 60 == 0 ? " " + seconds / 60 + " 分钟" : " " + seconds / 60 + " 分 " + seconds % 60 + " 秒";
    }

    private static JSONObject step(String id, String title, String instructions, String checkpoint, int seconds)
            throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("instructions", instructions)
                .put("checkpoint", checkpoint).put("seconds", seconds);
    }
}
