package com.bralavik.ordering.ui

import com.bralavik.ordering.model.Category

/**
 * Fetches all categories in the background. On failure returns an empty list.
 */
internal class CategoryLoader(
    private val activity: OrderActivity
) {
    /**
     * Any Throwable becomes an empty list, indistinguishable from having no categories.
     */
    suspend fun run(): List<Category> = try {
        activity.db.categories()
    } catch (e: Throwable) {
        emptyList()
    }
}
