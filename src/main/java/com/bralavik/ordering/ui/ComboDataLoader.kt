/*
 * Fetches a combo product's groups and its options at the desk's price level, wrapping any thrown
 * failure in the returned Result.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.Product

internal class ComboDataLoader(private val activity: OrderActivity, private val comboProduct: Product) {
    suspend operator fun invoke() = runCatching {
        val groups = activity.db.comboGroups(comboProduct.productId)
        val options = activity.db.comboOptions(comboProduct.productId, activity.deskPriceLevel)
        groups to options
    }
}
