/*
 * Holds one flat, immutable record of an ordered item together with its print group, product
 * names, desk and zona.
 */
package com.bralavik.ordering.data

import java.sql.Timestamp

/**
 * Only orderTime may be null, and qty is a Double, so quantities can be fractional.
 */
data class PrintRow(
    val holdDetailId: Int,
    val productId: Int,
    val orderNo: Int,
    val qty: Double,
    val printGroupId: Int,
    val groupName: String,
    val orderTime: Timestamp?,
    val userCode: String,
    val productName: String,
    val productName2: String,
    val remark: String,
    val deskName: String,
    val zonaName: String,
)
