package com.bralavik.ordering.ui

import com.bralavik.ordering.model.Product

/**
 * Fetches products for the given category + search keyword, using the desk's
 * price level.
 */
internal class ProductLoader(
    private val activity: OrderActivity,
    private val categoryId: Int,
    private val keyword: String
) {
    /**
     * Uses the price level held when called; unlike the other loaders, errors come back as a
     * failed Result.
     */
    suspend fun run(): Result<List<Product>> = runCatching {
        activity.db.products(
            categoryId = categoryId,
            priceLevel = activity.deskPriceLevel,
            keyword = keyword
        )
    }
}
