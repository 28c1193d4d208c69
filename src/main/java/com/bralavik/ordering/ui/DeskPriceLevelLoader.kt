package com.bralavik.ordering.ui

/**
 * Fetches the desk's price level, defaulting to 1 on failure.
 */
internal class DeskPriceLevelLoader(
    private val activity: OrderActivity
) {
    /**
     * Any Throwable yields level 1, indistinguishable from a real level 1.
     */
    suspend fun run(): Int = try {
        activity.db.deskPriceLevel(activity.deskId)
    } catch (e: Throwable) {
        1
    }
}
