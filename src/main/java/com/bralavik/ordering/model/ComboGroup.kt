/*
 * Immutable group belonging to a combo product, with selection limits and sort position.
 */
package com.bralavik.ordering.model

data class ComboGroup(
    val id: Int,
    val comboProductId: Int,
    val groupName: String,
    val minSelect: Int,
    val maxSelect: Int,
    val sortNo: Int,
)
