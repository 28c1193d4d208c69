package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CondimentItem

/**
 * Fetches all condiments. On failure returns an empty list.
 */
internal class CondimentLoader(
    private val activity: OrderActivity
) {
    /**
     * Any Throwable becomes an empty list, indistinguishable from having no condiments.
     */
    suspend fun run(): List<CondimentItem> = try {
        activity.db.condiments()
    } catch (e: Throwable) {
        emptyList()
    }
}
