/*
 * Replaces the pending item at a fixed list position with a copy carrying the chosen condiment
 * text and amount, then persists the pending list.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CondimentSelection
import com.bralavik.ordering.model.PendingCartItem

internal class PendingCondimentHandler(
    private val activity: CartActivity,
    private val index: Int,
    private val line: PendingCartItem,
) : (CondimentSelection) -> Unit {
    override fun invoke(sel: CondimentSelection) {
        activity.pendingList[index] = line.copy(condimentText = sel.text, condimentAmount = sel.amount)
        activity.savePending()
    }
}
