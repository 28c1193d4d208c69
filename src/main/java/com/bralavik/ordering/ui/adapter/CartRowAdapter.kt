/*
 * Renders a flat list of CartDisplayRow values for a list view, building every view in code
 * instead of inflating layouts. Section rows become a bold full-width TextView. Item rows become a
 * horizontal row holding an optional photo and three weighted text columns for qty, detail and
 * total. getItemViewType keeps the two shapes in separate recycle pools, which lets getView reuse
 * convertView with a simple cast. The item branch of getView relies on the child order that
 * createItemView builds. The showImages flag is fixed for the adapter's life and decides whether
 * every item row shows or collapses its photo.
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

class CartRowAdapter(
    private val context: Context,
    private val items: List<CartDisplayRow>,
    private val showImages: Boolean
) : BaseAdapter() {

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): CartDisplayRow = items[position]
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Section rows use type 0 and item rows use type 1. Both must stay below getViewTypeCount (2),
     * so that a recycled view always comes back with the same shape.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is CartDisplayRow.Section -> 0
            is CartDisplayRow.Item -> 1
        }
    }

    override fun getViewTypeCount(): Int = 2
    /**
     * Only item rows can be clicked or selected; section headers cannot.
     */
    override fun isEnabled(position: Int): Boolean = items[position] is CartDisplayRow.Item

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return when (val row = items[position]) {
            is CartDisplayRow.Section -> {
                // The safe cast falls back to building a new view when convertView is null or is
                // not a TextView.
                val tv = (convertView as? TextView) ?: createSectionView()
                tv.text = row.text
                tv
            }
            is CartDisplayRow.Item -> {
                val root = (convertView as? LinearLayout) ?: createItemView()
                // These child indices depend on createItemView adding the image first and the text
                // container second. Reordering that method breaks these casts.
                val img = root.getChildAt(0) as ImageView
                if (showImages) {
                    img.visibility = View.VISIBLE
                    // The photo's size and margin are set on every bind, as well as in
                    // createItemView, so the row looks the same whichever branch last changed the
                    // params.
                    val p = img.layoutParams as LinearLayout.LayoutParams
                    p.width = dp(52); p.height = dp(52); p.rightMargin = dp(10)
                    img.layoutParams = p
                    bindImage(img, row.imageBytes)
                } else {
                    // No photo and no blank space — the text fills the full width.
                    val p = img.layoutParams as LinearLayout.LayoutParams
                    p.width = 0; p.height = 0; p.rightMargin = 0
                    img.layoutParams = p
                    img.visibility = View.GONE
                }
                val texts = root.getChildAt(1) as LinearLayout
                (texts.getChildAt(0) as TextView).text = row.qty
                (texts.getChildAt(1) as TextView).text = row.detail
                (texts.getChildAt(2) as TextView).text = row.total
                root
            }
        }
    }

    private fun bindImage(img: ImageView, bytes: ByteArray?) {
        // Null or empty bytes skip decoding. decodeByteArray returns null for data it cannot
        // decode, and runCatching turns a thrown error into null, so every case ends on the
        // gallery placeholder.
        val bmp = if (bytes != null && bytes.isNotEmpty()) {
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        } else null
        // The image is always reset, so a recycled ImageView never keeps the previous row's
        // bitmap.
        if (bmp != null) img.setImageBitmap(bmp)
        else img.setImageResource(android.R.drawable.ic_menu_gallery)
    }

    private fun createSectionView(): TextView {
        return TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    private fun createItemView(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dp(10), dp(7), dp(10), dp(7))
            minimumHeight = dp(56)
            gravity = android.view.Gravity.CENTER_VERTICAL

            // Product photo (optional). When images are off it collapses to 0
            // so the text beside it uses the full width — no empty left gap.
            val img = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(52), dp(52)).apply { rightMargin = dp(10) }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            addView(img)

            // Weights 1:7:2 split the width left after the photo. For example, with 300 px free,
            // qty gets 30 px, detail 210 px and total 60 px.
            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(makeText(1f, android.view.Gravity.START, true))
                addView(makeText(7f, android.view.Gravity.START, false))
                addView(makeText(2f, android.view.Gravity.END, true))
            }
            addView(texts)
        }
    }

    private fun makeText(weight: Float, gravity: Int, bold: Boolean): TextView {
        return TextView(context).apply {
            // A zero width combined with a weight lets the parent share out the space by weight
            // alone.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            this.gravity = gravity or android.view.Gravity.CENTER_VERTICAL
            textSize = 15f
            maxLines = 3
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * Converts dp to pixels using the screen density and truncates the result. For example, 52 dp
     * at density 2.75 gives 143 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
