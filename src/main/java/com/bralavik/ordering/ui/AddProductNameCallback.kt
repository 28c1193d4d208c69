package com.bralavik.ordering.ui

import com.bralavik.ordering.model.Product

/**
 * Adds a product to the desk cart using the name and price the waiter entered.
 * Honors `product.requireRemark` by chaining a condiment dialog before adding locally.
 */
internal class AddProductNameCallback(
    private val activity: OrderActivity,
    private val product: Product
) : (String, Double) -> Unit {

    override fun invoke(enteredName: String, enteredPrice: Double) {
        // The entered price is passed separately and overrides the product's own price.
        val renamedProduct = product.copy(productName = enteredName)
        if (product.requireRemark) {
            // The item is added only when the dialog calls back with a selection.
            activity.showCondimentDialog(null) { selectedCond ->
                activity.addProductLocally(renamedProduct, selectedCond, enteredPrice)
            }
        } else {
            activity.addProductLocally(renamedProduct, null, enteredPrice)
        }
    }
}
