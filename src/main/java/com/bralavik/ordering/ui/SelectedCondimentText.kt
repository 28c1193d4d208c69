/*
 * Shows a condiment's bare name when its amount is zero, otherwise appends the amount with two
 * decimals, such as Salt(+0.50).
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.CondimentItem
import java.util.Locale

private object SelectedCondimentText : (CondimentItem) -> CharSequence {
    override fun invoke(it: CondimentItem): CharSequence = when {
        it.amount == 0.0 -> it.name
        else -> "${it.name}(+${String.format(Locale.US, "%.2f", it.amount)})"
    }
}
