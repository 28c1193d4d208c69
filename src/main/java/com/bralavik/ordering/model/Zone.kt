package com.bralavik.ordering.model

data class Zone(
    val zonaId: Int,
    val zonaName: String,
    val priceLevel: Int = 1   // Default to level 1
)
