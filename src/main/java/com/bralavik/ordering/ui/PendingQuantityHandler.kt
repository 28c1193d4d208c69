/*
 * Sets the quantity of the pending item at a fixed list position, or removes that item, then
 * persists the whole pending list.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.PendingCartItem

internal class PendingQuantityHandler(
    private val activity: CartActivity,
    private val index: Int,
    private val line: PendingCartItem,
) : (Double) -> Unit {
    override fun invoke(d: Double) {
        // A quantity of (nearly) zero removes the pending line.
        if (d <= 0.0001) activity.pendingList.removeAt(index)
        else activity.pendingList[index] = line.copy(qty = d)
        activity.savePending()
    }
}
