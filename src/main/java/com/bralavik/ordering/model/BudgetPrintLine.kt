package com.bralavik.ordering.model

/**
 * 预算单一行数据。
 */
data class BudgetPrintLine(
    val qty: Double,
    val name: String,
    val name2: String? = null,
    val unitPrice: Double,
    val lineTotal: Double,
    val taxRate: Double = 0.0,
    val extra: String? = null,
    val sent: Boolean = false,
)
