package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CondimentItem

/**
 * Failures return an empty list, so no condiments are offered.
 */
internal fun CartActivity.loadCondiments(): List<CondimentItem> =
    runCatching { db.condiments() }.getOrDefault(emptyList())
