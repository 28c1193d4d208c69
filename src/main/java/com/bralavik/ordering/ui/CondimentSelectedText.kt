/*
 * Gives a condiment's name alone at amount 0.0, else e.g. "Salt(+0.50)" with US two-decimal
 * formatting.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CondimentItem
import java.util.Locale

internal fun condimentSelectedText(it: CondimentItem): CharSequence =
    if (it.amount == 0.0) it.name else it.name + "(+" + String.format(Locale.US, "%.2f", it.amount) + ")"
