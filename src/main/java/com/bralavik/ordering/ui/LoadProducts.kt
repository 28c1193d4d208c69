/*
 * Loads products on the IO dispatcher and treats a failed load as an empty list. It then filters
 * the result by the trimmed keyword, case-insensitively, and stores it in activity.productList.
 * The adapter is bound after withContext returns, in the caller's coroutine context.
 */
package com.bralavik.ordering.ui

import android.widget.ArrayAdapter
import com.bralavik.ordering.ui.adapter.ProductListAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadProducts(private val activity: OrderActivity, private val categoryId: Int, private val keyword: String) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) { ProductLoader(activity, categoryId, keyword).run() }
        val list = result.getOrElse { emptyList() }
        // Trimming means a keyword made only of spaces skips filtering and keeps the whole list.
        val norm = keyword.trim()
        // Match the keyword against the user code and both product names
        activity.productList = if (norm.isBlank()) {
            list
        } else {
            list.filter { p ->
                p.userCode.contains(norm, ignoreCase = true) ||
                    p.productName.contains(norm, ignoreCase = true) ||
                    (p.productName2?.contains(norm, ignoreCase = true) == true)
            }
        }
        // An empty result, from a failure or from no matches, shows a single placeholder row.
        if (activity.productList.isEmpty()) {
            activity.binding.lvProducts.adapter = ArrayAdapter(
                activity, android.R.layout.simple_list_item_1,
                listOf(Lang.noProductInCategory(activity.prefs)),
            )
        } else {
            activity.binding.lvProducts.adapter = ProductListAdapter(
                activity, activity.productList,
                Lang.needRemarkTag(activity.prefs),
                activity.prefs.showProductId(),
                activity.prefs.showName1(),
                activity.prefs.showName2(),
                activity.prefs.showImages(),
            )
        }
    }
}
