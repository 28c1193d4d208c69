/*
 * Fetches the desk's cart lines, yielding an empty list on any failure.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CartLine

internal fun CartActivity.loadCartLines(): List<CartLine> =
    runCatching { db.cartByDesk(deskId) }.getOrDefault(emptyList())
