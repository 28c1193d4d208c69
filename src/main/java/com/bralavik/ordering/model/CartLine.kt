/*
 * Immutable record of one cart line, carrying quantity, unit price, line total, tax rate, a sent
 * flag and optional display texts.
 */
package com.bralavik.ordering.model

/**
 * Callers may omit taxRate and imageBytes, which default to 0.0 and null.
 */
data class CartLine(
    val holdDetailId: Int,
    val holdId: Int,
    val productName: String,
    val productName2: String?,
    val qty: Double,
    val unitPrice: Double,
    val lineTotal: Double,
    val taxRate: Double = 0.0,
    val sent: Boolean,
    val condimentText: String?,
    val itemRemark: String?,
    val camarero: String?,
    val orderTimeText: String?,
    val imageBytes: ByteArray? = null,
)
