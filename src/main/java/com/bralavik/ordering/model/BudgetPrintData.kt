package com.bralavik.ordering.model

/**
 * 预算单打印数据：包含标题、桌号、员工、日期、各行品项(数量/品名/金额)、合计等。
 */
data class BudgetPrintData(
    val shopName: String,
    val shopName2: String = "",
    val cif: String = "",
    val address: String = "",
    val address2: String = "",
    val contact: String = "",
    val footer: String = "",
    val logoBytes: ByteArray? = null,
    val deskNo: String,
    val zonaName: String,
    val cashier: String,
    val printTimeText: String,
    val items: List<BudgetPrintLine>,
    val totalQty: Double,
    val totalAmount: Double
)
