/*
 * Turns a proforma budget receipt into a bitmap for a thermal printer. render first builds a list
 * of plain text lines sized to a character budget per paper width. While doing so it records which
 * lines are centred or emphasised and adds up totals per tax rate. It then sizes a bitmap from the
 * line count and draws the lines top to bottom, choosing a paint for each line by its text. The
 * private helpers wrap, pad and format strings by a display width that counts characters above
 * code 255 as two columns, and a marker line stands for the logo that drawLogo draws in its place.
 */
package com.bralavik.ordering.printing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.model.BudgetPrintData
import com.bralavik.ordering.model.BudgetPrintLine
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

object BudgetReceiptRenderer {
  /**
   * Any Throwable from loading the asset yields the given fallback, so a missing font file does
   * not stop rendering.
   */
  private fun loadTypeface(context: Context, assetPath: String, fallback: Typeface): Typeface = try {
    Typeface.createFromAsset(context.assets, assetPath)
  } catch (_: Throwable) {
    fallback
  }

  /**
   * A paperWidth of 58 selects the narrow layout and any other value selects the wide one; the
   * returned bitmap is cropped to the drawn height.
   */
  fun render(context: Context, data: BudgetPrintData, paperWidth: Int): Bitmap {
    val width = if (paperWidth == 58) 404 else 576
    // The wide layout keeps 20 pixels of margin, so left becomes 10; at 58 the content fills all
    // 404 pixels and left is 0.
    val contentWidth = if (paperWidth == 58) 404 else 576 - 20
    val left = ((width - contentWidth) / 2f)
    // This character budget drives the divider length, the wrapping and the left/right padding
    // below.
    val charsPerLine = if (paperWidth == 58) 28 else 38
    val prefs = AppPrefs(context)
    val printName2 = prefs.budgetPrintName2()
    val printZeroPrice = prefs.budgetPrintZeroPrice()
    // Unless the preference allows zero prices, items whose unit price is within 0.0001 of zero
    // are dropped, and the quantity and amount totals count only the kept items.
    val items = data.items.filter { printZeroPrice || abs(it.unitPrice) > 0.0001 }
    val totalQty = items.sumOf { it.qty }
    val totalAmount = items.sumOf { it.lineTotal }

    val fallbackRegular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    loadTypeface(context, "fonts/cour.ttf", fallbackRegular)
    val fallbackBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    val fontTypeface = loadTypeface(
      context = context,
      assetPath = "fonts/courbd.ttf",
      fallback = fallbackBold
    )
    val textSize = if (paperWidth == 58) 21f else 24f
    val titleSize = if (paperWidth == 58) 28f else 34f
    val headerSize = if (paperWidth == 58) 24f else 30f
    val smallCenterSize = if (paperWidth == 58) 18f else 22f
    val mainCenterSize = if (paperWidth == 58) 22f else 26f
    val lineHeight = if (paperWidth == 58) 29f else 34f

    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = titleSize
      typeface = fontTypeface
      textAlign = Paint.Align.CENTER
    }
    val smallCenterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = smallCenterSize
      typeface = fontTypeface
      textAlign = Paint.Align.CENTER
    }
    val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = mainCenterSize
      typeface = fontTypeface
      textAlign = Paint.Align.CENTER
    }
    val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = headerSize
      typeface = fontTypeface
      textAlign = Paint.Align.CENTER
    }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = textSize
      typeface = fontTypeface
      textAlign = Paint.Align.LEFT
    }
    val boldPaint = Paint(textPaint).apply { typeface = fontTypeface }
    val totalLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      this.textSize = if (paperWidth == 58) 24f else 30f
      typeface = fontTypeface
      textAlign = Paint.Align.LEFT
    }
    val totalValuePaint = Paint(totalLabelPaint).apply {
      textAlign = Paint.Align.RIGHT
    }

    val divider = "-".repeat(charsPerLine)
    val lines = mutableListOf<String>()
    val centeredLines = mutableSetOf<String>()
    val strongCenterLines = mutableSetOf<String>()
    // There is one accumulator per distinct raw tax rate, filled inside the item loop and later
    // printed sorted by rate.
    val taxRows = linkedMapOf<Double, TaxRow>()
    val logoMarker = if (data.logoBytes != null && data.logoBytes.isNotEmpty()) "__LOGO__" else ""

    // Centring and strength are decided later by looking up the text in these sets, so text that
    // repeats is drawn the same way each time.
    fun addCentered(text: String, strong: Boolean = false) {
      if (text.isBlank()) return
      lines.add(text)
      centeredLines.add(text)
      if (strong) strongCenterLines.add(text)
    }

    if (logoMarker.isNotEmpty()) {
      lines.add(logoMarker)
      centeredLines.add(logoMarker)
    }

    // A blank shop name falls back to the default and is upper-cased with the device locale; the
    // draw loop later compares against this exact string to pick headerPaint.
    val shopName = data.shopName.ifBlank { "BRALAVIK" }.uppercase(Locale.getDefault())
    addCentered(shopName, strong = true)
    data.shopName2?.takeIf { it.isNotBlank() }?.let { addCentered(it, strong = true) }
    data.cif?.takeIf { it.isNotBlank() }?.let { addCentered(it, strong = true) }
    data.address?.takeIf { it.isNotBlank() }?.let { wrapText(it, charsPerLine).forEach { l -> addCentered(l, strong = true) } }
    data.address2?.takeIf { it.isNotBlank() }?.let { wrapText(it, charsPerLine).forEach { l -> addCentered(l, strong = true) } }
    data.contact?.takeIf { it.isNotBlank() }?.let { wrapText(it, charsPerLine).forEach { l -> addCentered(l, strong = true) } }

    // An empty entry is drawn as a blank gap of one lineHeight.
    lines.add("")
    addCentered("FACTURA PROFORMA")
    lines.add(divider)

    val zona = data.zonaName.ifBlank { "-" }
    val mesa = data.deskNo.ifBlank { "-" }
    // The " | " separator is what the draw loop uses to give this line headerPaint.
    addCentered("$zona | $mesa")
    lines.add(divider)

    val cajero = data.cashier.ifBlank { "-" }
    lines.add(leftRight("Cajero:", cajero, charsPerLine))
    lines.add(leftRight("Fecha:", data.printTimeText, charsPerLine))
    lines.add(divider)

    // For each kept item this adds the wrapped name, adding name2 when that preference is on, then
    // any bracketed extra text, then the quantity, price, IVA and line total.
    items.forEach { line ->
      val nameText = listOfNotNull(
        line.name.takeIf { it.isNotBlank() },
        line.name2?.takeIf { printName2 && it.isNotBlank() }
      ).joinToString(" ")
      wrapText(nameText, charsPerLine).forEach { lines.add(it) }

      line.extra?.takeIf { it.isNotBlank() }?.let { extra ->
        wrapText("[$extra]", charsPerLine).forEach { lines.add(it) }
      }

      val qtyTxt = trimQty(line.qty)
      val priceTxt = String.format(Locale.US, "%.2f", line.unitPrice)
      val leftTxt = "$qtyTxt x $priceTxt"
      val rightTxt = buildRightText(line.taxRate, line.lineTotal)
      // Example at 58 mm: "2 x 3.50" is 8 columns and "IVA:10% 7.00" is 12, so 8+1+12=21≤28 fits
      // on one line; a pair that is too long puts the right part on its own right-aligned line.
      val qtyLineOk = displayWidth(leftTxt) + 1 + displayWidth(rightTxt) <= charsPerLine
      if (qtyLineOk) {
        lines.add(leftRight(leftTxt, rightTxt, charsPerLine))
      } else {
        lines.add(leftTxt)
        lines.add(alignRight(rightTxt, charsPerLine))
      }

      val row = taxRows.getOrPut(line.taxRate) { TaxRow(rateSafe(line)) }
      // lineTotal is treated as tax-inclusive: 12.10 at 21% gives a base of 10.00 and tax of 2.10.
      // A rate of 0 skips the division, so the whole amount counts as base.
      val base = if (line.taxRate == 0.0) line.lineTotal else line.lineTotal / (1.0 + line.taxRate / 100.0)
      val tax = line.lineTotal - base
      row.base += base
      row.tax += tax
      row.total += line.lineTotal
    }

    lines.add(divider)
    // Subtotal and Total both show the same sum over the kept items.
    lines.add(leftRight("Subtotal:", money(totalAmount), charsPerLine))
    lines.add(leftRight("Cantidad:", trimQty(totalQty), charsPerLine))
    // The "Total:" prefix is what the draw loop detects to redraw this row with the larger total
    // paints.
    lines.add(leftRight("Total:", money(totalAmount), charsPerLine))
    lines.add(divider)
    lines.add("Impuesto incluido")
    lines.add(taxHeaderLine(paperWidth))
    taxRows.values.sortedBy { it.rate }.forEach { row ->
      lines.add(taxSummaryLine(row, paperWidth))
    }
    lines.add(divider)

    data.footer?.takeIf { it.isNotBlank() }?.let { footer ->
      wrapText(footer.trimEnd(), charsPerLine).forEach { lines.add(it) }
      lines.add("")
    }

    // The height is estimated from the line count plus margins, with a floor of 1000 pixels,
    // because the logo is not measured here; the final crop trims it.
    val height = maxOf((lines.size * lineHeight + 24f + 160f).toInt(), 1000)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    // y is a text baseline, starting 24 pixels plus the title size from the top.
    var y = 24f + titlePaint.textSize

    lines.forEachIndexed { idx, line ->
      if (logoMarker.isNotEmpty() && line == logoMarker) {
        // The logo takes the place of its marker line, and drawLogo returns the baseline for the
        // next line.
        y = drawLogo(canvas, data.logoBytes, width, left, contentWidth, y, lineHeight, paperWidth)
        return@forEachIndexed
      }

      if (line.isEmpty()) {
        y += lineHeight
        return@forEachIndexed
      }

      if (line in centeredLines) {
        // The checks run in order: the shop name and the zone/table line get headerPaint, the
        // other strong lines get smallCenterPaint, and the rest get centerPaint.
        val paint = when {
          line == shopName || " | " in line -> headerPaint
          line in strongCenterLines -> smallCenterPaint
          idx == 0 && line != logoMarker -> titlePaint
          else -> centerPaint
        }
        canvas.drawText(line, width / 2f, y, paint)
        y += lineHeight
        return@forEachIndexed
      }

      if (line.startsWith("Total:")) {
        // The value is taken back out of the padded text and drawn right-aligned one digit's width
        // inside the content edge with the larger paint.
        val value = line.substringAfter("Total:").trim()
        canvas.drawText("Total:", left, y, totalLabelPaint)
        canvas.drawText(value, left + contentWidth - totalValuePaint.measureText("0"), y, totalValuePaint)
      } else {
        canvas.drawText(line, left, y, textPaint)
      }
      y += lineHeight
    }

    // The crop ends 8 pixels below the last baseline and never exceeds the allocated height.
    return Bitmap.createBitmap(bitmap, 0, 0, width, minOf(ceil(y + 8f).toInt(), bitmap.height))
  }

  /**
   * Returns the baseline for the next line, or y unchanged when the bytes are empty or cannot be
   * decoded, or when an exception is thrown.
   */
  private fun drawLogo(
    canvas: Canvas,
    logoBytes: ByteArray?,
    totalWidth: Int,
    left: Float,
    contentWidth: Int,
    y: Float,
    lineHeight: Float,
    paperMm: Int
  ): Float {
    if (logoBytes == null || logoBytes.isEmpty()) return y
    return try {
      val logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size) ?: return y
      val maxWidth = totalWidth.coerceAtLeast(1)
      val maxHeight = if (paperMm == 58) 110 else 140
      // The smaller ratio keeps the aspect ratio within both limits and can enlarge small images.
      // For example, an 800x200 logo at 58 mm uses min(0.505, 0.55), which gives 404x101.
      val scale = minOf(maxWidth.toFloat() / logo.width.toFloat(), maxHeight.toFloat() / logo.height.toFloat())
      val targetWidth = (logo.width * scale).toInt().coerceAtLeast(1)
      val targetHeight = (logo.height * scale).toInt().coerceAtLeast(1)
      val scaled = if (targetWidth != logo.width || targetHeight != logo.height) {
        Bitmap.createScaledBitmap(logo, targetWidth, targetHeight, true)
      } else logo
      val x = (totalWidth - scaled.width) / 2f
      // The image starts 0.65 of a line above the baseline, and the next baseline lands 0.35 of a
      // line below the image, so together the image takes one line's slot plus its own height.
      val top = y - (lineHeight * 0.65f)
      canvas.drawBitmap(scaled, x, top, null)
      // Both bitmaps are released after drawing, and the scaled copy only when it is a separate
      // instance.
      if (scaled !== logo) scaled.recycle()
      logo.recycle()
      y + targetHeight + (lineHeight * 0.35f)
    } catch (_: Exception) {
      y
    }
  }

  /**
   * A mutable accumulator for one tax rate, updated in place by render's item loop.
   */
  private data class TaxRow(
    val rate: Double,
    var base: Double = 0.0,
    var tax: Double = 0.0,
    var total: Double = 0.0
  )

  /**
   * The column widths are 5/7/7/7 for 58 mm and 6/9/8/8 otherwise, matching taxSummaryLine so that
   * headers line up with the values.
   */
  private fun taxHeaderLine(paperMm: Int): String =
    if (paperMm == 58) {
      "Tipo".padEnd(5) + "Base".padStart(7) + "Cuota".padStart(7) + "Suma".padStart(7)
    } else {
      "Tipo".padEnd(6) + "Base".padStart(9) + "Cuota".padStart(8) + "Suma".padStart(8)
    }

  private fun buildRightText(taxRate: Double, lineTotal: Double): String {
    val iva = "IVA:${trimQty(taxRate)}%"
    val price = money(lineTotal)
    return "$iva $price"
  }

  /**
   * padStart only pads, so a value wider than its column pushes the later columns to the right.
   */
  private fun taxSummaryLine(row: TaxRow, paperMm: Int): String =
    if (paperMm == 58) {
      "${trimQty(row.rate)}%".padEnd(5) +
        money(row.base).padStart(7) +
        money(row.tax).padStart(7) +
        money(row.total).padStart(7)
    } else {
      "${trimQty(row.rate)}%".padEnd(6) +
        money(row.base).padStart(9) +
        money(row.tax).padStart(8) +
        money(row.total).padStart(8)
    }

  private fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

  /**
   * Greedy character-by-character wrap that can break inside a word; a character wider than the
   * limit still gets its own line because cur is empty at that point.
   */
  private fun wrapText(text: String, width: Int): List<String> {
    if (text.isBlank()) return emptyList()
    val out = mutableListOf<String>()
    var cur = ""
    text.forEach { ch ->
      val next = cur + ch
      if (displayWidth(next) > width && cur.isNotEmpty()) {
        out += cur
        cur = ch.toString()
      } else {
        cur = next
      }
    }
    if (cur.isNotEmpty()) out += cur
    return out
  }

  private fun leftRight(left: String, right: String, width: Int): String {
    // At least one space is always kept, so a pair that is too long overruns the width rather than
    // merging.
    val spaces = (width - displayWidth(left) - displayWidth(right)).coerceAtLeast(1)
    return left + " ".repeat(spaces) + right
  }

  private fun alignRight(text: String, width: Int): String {
    val spaces = (width - displayWidth(text)).coerceAtLeast(0)
    return " ".repeat(spaces) + text
  }

  private fun displayWidth(v: String): Int = v.sumOf { ch -> if (ch.code > 255) 2 else 1 }
  /**
   * Near-whole values print without decimals, and others use three decimals with trailing zeros
   * removed: 2.0 gives "2", 1.5 gives "1.5" and 0.125 gives "0.125".
   */
  private fun trimQty(q: Double): String {
    val rounded = q.roundToInt().toDouble()
    return if (abs(q - rounded) < 0.0001) rounded.toInt().toString() else String.format(Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')
  }
  private fun rateSafe(line: BudgetPrintLine): Double = line.taxRate
}
