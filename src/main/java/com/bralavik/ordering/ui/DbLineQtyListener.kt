package com.bralavik.ordering.ui

import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.model.CartLine
import kotlinx.coroutines.launch

/**
 * Sets the quantity of a cart line on the server, then reloads the cart.
 */
internal fun CartActivity.dbLineQtyListener(line: CartLine): (Double) -> Unit = { newQty ->
    lifecycleScope.launch { setDbLineQty(line, newQty) }
}
