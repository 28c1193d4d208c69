/*
 * Models the two kinds of rows a cart list shows: a section heading, or an item line with an
 * optional image.
 */
package com.bralavik.ordering.ui.adapter

sealed class CartDisplayRow {
    data class Section(val text: String) : CartDisplayRow()
    data class Item(
        val qty: String,
        val detail: String,
        val total: String,
        val imageBytes: ByteArray? = null
    ) : CartDisplayRow()
}
