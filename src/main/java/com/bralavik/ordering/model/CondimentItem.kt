/*
 * Immutable condiment entry holding its id, its category's id and name, and an amount.
 */
package com.bralavik.ordering.model

data class CondimentItem(
    val itemId: Int,
    val categoryId: Int,
    val categoryName: String,
    val name: String,
    val amount: Double,
)
