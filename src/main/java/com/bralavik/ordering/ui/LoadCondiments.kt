package com.bralavik.ordering.ui

import android.widget.Toast
import com.bralavik.ordering.model.CondimentItem

/**
 * Failures are shown as a toast and return an empty list, so no condiments are offered.
 */
internal fun CartActivity.loadCondiments(): List<CondimentItem> =
    runCatching { db.condiments() }.getOrElse {
        runOnUiThread { Toast.makeText(this, it.message ?: Lang.connectionFailed(prefs), Toast.LENGTH_SHORT).show() }
        emptyList()
    }
