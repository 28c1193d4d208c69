package com.bralavik.ordering.model

/**
 * A single item sitting in the CART (pending, not yet sent to server).
 */
data class PendingCartItem(
    val productId: Int,
    val productName: String,
    val productName2: String? = null,   // secondary name
    val userCode: String,
    val unitPrice: Double,
    val tax: Double,
    val printer: String?,
    val qty: Double = 1.0,
    val condimentText: String? = null,
    val condimentAmount: Double = 0.0,
    val requireRemark: Boolean = false,
    val imageBase64: String? = null,   // base64 image (may be null)
    // ── Combo / Modifier Group support ────────────────────────
    /** true for the "main" item that may have combo modifiers */
    val isComboMain: Boolean = false,
    /** Unique local ID for this cart entry (used to link sub-items to their parent) */
    val comboLocalId: String? = null,
    /** If this is a sub-item (modifier), this holds the parent's comboLocalId */
    val comboParentLocalId: String? = null,
    /** Group name of this sub-item */
    val comboGroupName: String? = null,
    /** Extra price for this sub-item */
    val comboExtraPrice: Double = 0.0
)
