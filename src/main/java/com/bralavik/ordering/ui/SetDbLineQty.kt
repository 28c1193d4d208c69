/*
 * Updates a line's quantity on the IO dispatcher, toasts any error, and reloads the cart whether
 * or not the update worked.
 */
package com.bralavik.ordering.ui

import android.widget.Toast
import com.bralavik.ordering.model.CartLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CartActivity.setDbLineQty(line: CartLine, newQty: Double) {
    val msg = withContext(Dispatchers.IO) { setDbLineQtyMsg(line, newQty) }
    // "ok" is the success sentinel returned by setDbLineQtyMsg.
    if (msg != "ok") Toast.makeText(this@setDbLineQty, msg, Toast.LENGTH_SHORT).show()
    loadCart()
}
