package com.bralavik.ordering.model

/** Una opción dentro de un grupo de combo. */
data class ComboOption(
    val id: Int,
    val comboGroupId: Int,
    val product: Product,
    val extraPrice: Double,
    val sortNo: Int,
)
