package com.bralavik.ordering.model

// ============================================================
//  Desk / Order Data Models
// ============================================================

data class Desk(
    val deskId: Int,
    val zonaId: Int?,
    val deskNo: String,
    val status: Int,
    val currentHoldId: Int?,
    // Optional summary fields
    val currentTotal: Double = 0.0,
    val openTimeText: String = "",
    val zonaName: String = "",
    /** true when the desk is occupied */
    val isBusy: Boolean = false
)
