package com.bralavik.ordering.model

// ============================================================
//  Printing
// ============================================================

data class PrinterConfig(
    val type: PrinterType = PrinterType.NONE,
    val address: String = "",   // printer address
    val paperWidth: Int = 80    // 80mm
)
