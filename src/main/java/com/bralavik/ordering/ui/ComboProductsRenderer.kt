/*
 * Fills the combo list with the options of the group at currentIndex, refreshes the category bar
 * and updates the header counter. It sends each tap either straight to chooseOption or through a
 * condiment dialog. The selected map, currentIndex and the renderProducts reference are held by
 * reference and passed on to ComboCondimentCallback, so a selection made later is recorded in the
 * same state this renderer reads when it runs again.
 */
package com.bralavik.ordering.ui

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ArrayAdapter
import com.bralavik.ordering.model.ComboGroup
import com.bralavik.ordering.model.ComboOption
import com.bralavik.ordering.model.CondimentSelection
import com.bralavik.ordering.ui.adapter.ProductListAdapter
import kotlin.jvm.internal.Ref

internal class ComboProductsRenderer(
    private val options: Map<Int, List<ComboOption>>,
    private val comboProducts: ListView,
    private val activity: OrderActivity,
    private val btnInfo: Button,
    private val selected: LinkedHashMap<Int, MutableList<Pair<ComboOption, CondimentSelection?>>>,
    private val groups: List<ComboGroup>,
    private val currentIndex: Ref.IntRef,
    private val categoryBar: LinearLayout,
    private val renderProducts: Ref.ObjectRef<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        val group = currentGroup(groups, currentIndex)
        updateCategoryButtons(categoryBar, groups, selected, currentIndex, activity, renderProducts)
        // A group with no entry in the options map gets an empty list, so the placeholder row is
        // shown instead of products.
        val opts = options[group.id] ?: emptyList()
        // Combo options are listed at their extra price, or free when there is none
        val virtualProducts = opts.map {
            // The copy changes only the price shown, and the options in opts are left as they are.
            // A negative extraPrice, such as -1.0, also displays as 0.0.
            it.product.copy(
                price = if (it.extraPrice > 0.0) it.extraPrice else 0.0,
            )
        }
        comboProducts.adapter = if (virtualProducts.isEmpty()) {
            ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf(Lang.noProductInCategory(activity.prefs)))
        } else {
            ProductListAdapter(
                activity, virtualProducts,
                Lang.needRemarkTag(activity.prefs),
                activity.prefs.showProductId(), activity.prefs.showName1(), activity.prefs.showName2(), activity.prefs.showImages(),
            )
        }
        // Rows map one to one onto opts because virtualProducts keeps their order. When opts is
        // empty, the placeholder row at index 0 fails this range check, so tapping it does
        // nothing.
        comboProducts.setOnItemClickListener { _, _, i, _ ->
            if (i in opts.indices) {
                val opt = opts[i]
                // Options that need a remark wait for the dialog's CondimentSelection before
                // calling chooseOption, while the others are chosen at once with no condiments.
                if (opt.product.requireRemark) {
                    activity.showCondimentDialog(null, ComboCondimentCallback(group, opt, selected, activity, renderProducts, currentIndex, groups))
                } else {
                    chooseOption(selected, activity, renderProducts, currentIndex, groups, group, opt, null)
                }
            }
        }
        // With one pick out of a maximum of two, the header reads "Drinks  1/2". A group not yet
        // in selected counts as 0.
        btnInfo.text = "${group.groupName}  ${selected[group.id]?.size ?: 0}/${group.maxSelect}"
    }
}
