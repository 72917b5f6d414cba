/*
 * Looks up one recipe by id and searches a catalog by query and group.
 */
package com.norrito.app.data;

import java.util.List;

public interface RecipeSource {
    Recipe get(String id);
    List<Recipe> search(String query, String group);
}
