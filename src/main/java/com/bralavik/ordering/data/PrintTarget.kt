/*
 * Holds one printer's name, copy count, paper type and print mode.
 */
package com.bralavik.ordering.data

data class PrintTarget(
    val id: Int,
    val printerName: String,
    val copies: Int,
    val paperType: Int,
    val printMode: Int,
)
