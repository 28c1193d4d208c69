/*
 * Immutable pair of text and amount; data class equality compares both fields.
 */
package com.bralavik.ordering.model

data class CondimentSelection(
    val text: String,
    val amount: Double,
)
