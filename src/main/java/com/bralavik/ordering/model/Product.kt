/*
 * Holds one product's catalogue data: price, tax, category, optional printer name, remark
 * requirement, image bytes and combo flag.
 */
package com.bralavik.ordering.model

data class Product(
    val productId: Int,
    val userCode: String,
    val productName: String,
    val productName2: String? = null,
    val price: Double,
    val tax: Double,
    val categoryId: Int,
    val printer: String?,
    val requireRemark: Boolean,
    val imageBytes: ByteArray? = null,
    val isCombo: Boolean = false  // True if the product is a combo
)
