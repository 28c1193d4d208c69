/*
 * Moves the desk's locally held pending items to the server, then sends the desk to the kitchen,
 * turning every outcome into a user-facing message.
 */
package com.bralavik.ordering.ui

internal fun CartActivity.confirmSendKitchenMsg(): String =
    runCatching {
        val pending = prefs.pendingCart(deskId)
        db.addPendingItemsToDesk(deskId, prefs.userId(), prefs.loginName(), pending)
        // Cleared only after the server accepted the items, so a failure keeps them stored
        // locally.
        if (pending.isNotEmpty()) prefs.clearPendingCart(deskId)
        db.sendKitchen(deskId, prefs.loginName())
        Lang.sendSuccess(prefs)
    }.getOrElse { it.message ?: Lang.connectionFailed(prefs) }
