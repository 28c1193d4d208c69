/*
 * Sends a bitmap to a receipt printer chosen by the configured printer type. For a LAN printer,
 * the address is split into host and port and the image is scaled down to the paper's dot width.
 * The image is then packed into 1-bit ESC/POS raster bands and written over a TCP socket after a
 * printer reset. Sunmi printing is passed to SunmiPrinterHelper, and NONE fails.
 */
package com.bralavik.ordering.printing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.bralavik.ordering.model.PrinterConfig
import com.bralavik.ordering.model.PrinterType
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

object BudgetPrinterHelper {

    fun printBitmap(context: Context, config: PrinterConfig, bitmap: Bitmap): Result<Unit> {
        // The failed require, the NONE exception and socket errors all become Result.failure
        // instead of being thrown.
        return runCatching {
            when (config.type) {
                PrinterType.LAN -> {
                    require(config.address.isNotBlank()) { "Add a LAN printer IP before printing." }
                    printLanBitmap(config, bitmap)
                }
                PrinterType.SUNMI -> SunmiPrinterHelper.printBitmap58(context, bitmap)
                PrinterType.NONE -> throw IllegalArgumentException("No printer configured.")
            }
        }
    }

    private fun printLanBitmap(config: PrinterConfig, bitmap: Bitmap) {
        val (host, port) = parseHostPort(config.address)
        // 58 mm paper maps to 384 dots per line; any other width uses 576.
        val targetWidth = if (config.paperWidth == 58) 384 else 576
        val data = buildEscPosImageData(prepareBitmap(bitmap, targetWidth))

        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5_000)
            // Connect waits up to 5 s; soTimeout limits later reads to 5 s.
            socket.soTimeout = 5_000
            socket.getOutputStream().use { out ->
                out.write(byteArrayOf(0x1B, 0x40)) // ESC @
                out.write(byteArrayOf(0x1B, 0x61, 0x00)) // Left align
                out.write(data)
                out.write(byteArrayOf(0x0A, 0x0A))
                out.flush()
            }
        }
    }

    /**
     * A comma separator wins over a colon, and a missing or non-numeric port falls back to 9100,
     * so "printer:abc" gives port 9100.
     */
    private fun parseHostPort(address: String): Pair<String, Int> {
        val clean = address.trim()
        val separator = when {
            clean.contains(",") -> ","
            clean.contains(":") -> ":"
            else -> ""
        }
        return if (separator.isNotEmpty()) {
            val parts = clean.split(separator, limit = 2)
            parts[0].trim() to (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 9100)
        } else {
            clean to 9100
        }
    }

    private fun prepareBitmap(src: Bitmap, targetWidth: Int): Bitmap {
        val scaled = if (src.width > targetWidth) {
            // Only wider images shrink, keeping aspect ratio: 1000x500 at 576 gives 576x288.
            val height = (src.height.toFloat() * targetWidth / src.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, targetWidth, height, true)
        } else {
            src
        }
        return scaled.copy(Bitmap.Config.ARGB_8888, false)
    }

    private fun buildEscPosImageData(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        val width = bitmap.width
        val height = bitmap.height
        // Eight pixels per byte, rounded up: width 385 needs 49 bytes.
        val xBytes = (width + 7) / 8
        var y = 0

        while (y < height) {
            // Each GS v 0 block covers at most 255 rows, so 600 rows print as 255, 255 and 90.
            val heightPart = minOf(255, height - y)
            output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00)) // GS v 0 normal density
            output.write(byteArrayOf((xBytes and 0xFF).toByte(), ((xBytes shr 8) and 0xFF).toByte()))
            output.write(byteArrayOf((heightPart and 0xFF).toByte(), ((heightPart shr 8) and 0xFF).toByte()))
            for (row in y until y + heightPart) {
                for (xByte in 0 until xBytes) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val x = xByte * 8 + bit
                        // Shifting before setting puts the leftmost pixel in the high bit, and
                        // padding past the width stays 0 (white).
                        value = value shl 1
                        if (x < width) {
                            val pixel = bitmap.getPixel(x, row)
                            if (isBlack(pixel)) value = value or 1
                        }
                    }
                    output.write(value)
                }
            }
            y += heightPart
        }
        return output.toByteArray()
    }

    private fun isBlack(color: Int): Boolean {
        // A weighted luminance from 0 to 255 is compared with 180: pure red gives 76 and prints
        // black.
        val luminance = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100
        return luminance < 180
    }
}
