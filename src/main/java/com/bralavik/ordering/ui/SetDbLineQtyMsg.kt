/*
 * Sets the quantity for the line's hold detail on the server, returning "ok" or the error message.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CartLine

internal fun CartActivity.setDbLineQtyMsg(line: CartLine, newQty: Double): String =
    runCatching { db.setCartLineQty(line.holdDetailId, newQty) }.fold(
        onSuccess = { "ok" },
        onFailure = { it.message ?: Lang.connectionFailed(prefs) },
    )
