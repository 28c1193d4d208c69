/*
 * Turns a condiment choice into a call to chooseOption, carrying the combo group, the picked
 * option and the selection state shared by reference with the renderer. This lets a dialog that
 * only reports a CondimentSelection finish the pick.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.ComboGroup
import com.bralavik.ordering.model.ComboOption
import com.bralavik.ordering.model.CondimentSelection
import kotlin.jvm.internal.Ref

internal class ComboCondimentCallback(
    private val group: ComboGroup,
    private val opt: ComboOption,
    private val selected: LinkedHashMap<Int, MutableList<Pair<ComboOption, CondimentSelection?>>>,
    private val activity: OrderActivity,
    private val renderProducts: Ref.ObjectRef<() -> Unit>,
    private val currentIndex: Ref.IntRef,
    private val groups: List<ComboGroup>,
) : (CondimentSelection) -> Unit {
    override fun invoke(sel: CondimentSelection) {
        chooseOption(selected, activity, renderProducts, currentIndex, groups, group, opt, sel)
    }
}
