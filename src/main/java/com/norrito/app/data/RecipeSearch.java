package com.norrito.app.data;

import java.util.ArrayList;
import java.util.List;

final class RecipeSearch {
    /**
     * The group "all" disables group filtering. A blank query matches every recipe in the group.
     */
    static List<Recipe> filter(
            Iterable<Recipe> recipes, String query, String group) {
        String needle = query.trim();
        List<String[]> concepts = new ArrayList<>();
        // Collects each alias group that the query mentions through any of its names.
        for (String[] names : ALIASES) {
            if (containsAlias(needle, names)) concepts.add(names);
        }
        // Words left once the recognised names are removed are ingredients outside the table, so
        // then only the literal match can succeed.
        String rest = needle;
        for (String[] names : concepts) for (String name : names) rest = rest.replace(name, "");
        if (!rest.replaceAll("[\\s\\p{P}]", "").isEmpty()) concepts.clear();

        List<Recipe> result = new ArrayList<>();
        for (Recipe recipe : recipes) {
            if (!"all".equals(group) && !group.equals(recipe.group())) continue;
            String searchable = recipe.name() + " " + String.join(" ", recipe.keywords());
            // A recipe matches if its name and keywords contain the query literally, or if the query
            // names only known ingredients and they contain every one under some alias. For example,
            // "番茄鸡蛋" matches keywords "西红柿 鸡蛋".
            if (needle.isEmpty()
                    || searchable.contains(needle)
                    || matchesIngredients(searchable, concepts)) {
                result.add(recipe);
            }
        }
        return result;
    }

    private static boolean matchesIngredients(String searchable, List<String[]> concepts) {
        // With no recognised ingredients, only the literal match can succeed.
        if (concepts.isEmpty()) return false;
        for (String[] names : concepts) {
            if (!containsAlias(searchable, names)) return false;
        }
        return true;
    }

    private static boolean containsAlias(String text, String[] names) {
        for (String name : names) if (text.contains(name)) return true;
        return false;
    }

    private static final String[][] ALIASES = {
            {"西红柿", "番茄"}, {"鸡蛋"}, {"鸡肉", "鸡胸肉", "鸡丝"}, {"猪肉", "里脊"},
            {"香菇"}, {"米粉"}, {"挂面", "面条"}, {"燕麦"}, {"牛奶"}, {"香蕉"},
            {"生菜"}, {"香菜"}, {"生抽"}, {"食用油"}, {"豆腐"},
            {"西兰花", "西蓝花"}, {"大蒜", "蒜"}, {"小葱", "葱花"}, {"生姜", "姜片"}
    };
}
