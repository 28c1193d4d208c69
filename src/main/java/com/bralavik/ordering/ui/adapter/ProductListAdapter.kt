/*
 * Turns a list of products into ListView rows built in code, with no layout file. Each row is a
 * horizontal LinearLayout, and getView finds its parts by child position: 0 is the image, 1 the
 * name text and 2 the price, all created in that order by createItemView. Rows are recycled
 * whenever convertView is a LinearLayout, so getView sets every part on each bind, including
 * hiding the image. Item ids are the product ids.
 */
package com.bralavik.ordering.ui.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bralavik.ordering.model.Product
import java.util.Locale

/**
 * Product rows of the order screen: optional photo, the names the settings ask for (with the remark
 * tag for products that require one) and the price.
 */
class ProductListAdapter(
    private val context: Context,
    private val items: List<Product>,
    private val needRemarkTag: String,
    private val showProductId: Boolean,
    private val showName1: Boolean,
    private val showName2: Boolean,
    private val showImages: Boolean
) : BaseAdapter() {

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Product = items[position]
    override fun getItemId(position: Int): Long = items[position].productId.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val product = items[position]
        // Reuse depends on the child order from createItemView; changing that order breaks the
        // casts below.
        val root = (convertView as? LinearLayout) ?: createItemView()
        val img = root.getChildAt(0) as ImageView
        if (showImages) {
            img.visibility = View.VISIBLE
            val bytes = product.imageBytes
            // Null or empty bytes skip decoding; bytes that cannot be decoded give a null bitmap,
            // and either way the row falls back to the platform gallery icon.
            val bmp = if (bytes != null && bytes.isNotEmpty()) {
                runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
            } else null
            if (bmp != null) img.setImageBitmap(bmp) else img.setImageResource(android.R.drawable.ic_menu_gallery)
        } else {
            img.visibility = View.GONE
        }
        (root.getChildAt(1) as TextView).text = buildString {
            val parts = mutableListOf<String>()
            // A blank user code falls back to the numeric product id.
            if (showProductId) parts.add(product.userCode.ifBlank { product.productId.toString() })
            if (showName1) parts.add(product.productName)
            if (showName2 && !product.productName2.isNullOrBlank()) parts.add(product.productName2)
            // For example, with the id and first name enabled a row reads "10 / Cerveza". When
            // every part is off or blank the product name is used alone, so no row is left empty.
            append(parts.joinToString(" / ").ifBlank { product.productName })
            if (product.requireRemark) append(needRemarkTag)
        }
        (root.getChildAt(2) as TextView).text = "€" + String.format(Locale.US, "%.2f", product.price)
        return root
    }

    private fun createItemView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dp(10), dp(7), dp(10), dp(7))
            minimumHeight = dp(56)
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(52), dp(52)).apply { rightMargin = dp(10) }
                scaleType = ImageView.ScaleType.CENTER_CROP
            })
            addView(TextView(context).apply {
                // Zero width with weight 1 lets the name take all the space the image and price
                // leave over.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                textSize = 16f
                maxLines = 3
            })
            addView(TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            })
        }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, 10 dp becomes 27 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
