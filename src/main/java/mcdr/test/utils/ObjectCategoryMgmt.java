/*
 * Keeps one Category per id, created on first request, so later requests for that id return the
 * same object.
 */
package mcdr.test.utils;

import java.util.HashMap;

/**
 * One category object an id.
 */
public class ObjectCategoryMgmt {
	private final HashMap<String, Category> categories = new HashMap<>();

	public static class Category {
		public final String id;

		private Category(String id) {
			this.id = id;
		}
	}

	public Category getOrCreateObjectCategory(String id) {
		// Runs the private constructor only when the id is new.
		return categories.computeIfAbsent(id, Category::new);
	}
}
