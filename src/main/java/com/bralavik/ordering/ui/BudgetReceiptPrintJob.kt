/*
 * Builds one desk's budget from its pending cart and its database cart lines, then prints it as a
 * bitmap. BudgetReceiptPrintJob reads all state through the activity. It turns both sources into
 * BudgetPrintLine rows and wraps them with shop header and desk info in BudgetPrintData.
 * BudgetReceiptRenderer draws that, and BudgetPrinterHelper prints it. Because everything runs
 * inside runCatching, any thrown exception, including the empty-cart and printer cases, returns as
 * a failed Result.
 */
package com.bralavik.ordering.ui

import com.bralavik.ordering.model.BudgetPrintData
import com.bralavik.ordering.model.BudgetPrintLine
import com.bralavik.ordering.model.PrinterConfig
import com.bralavik.ordering.printing.BudgetPrinterHelper
import com.bralavik.ordering.printing.BudgetReceiptRenderer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receipt-style budget print job. Renders the desk's pending cart items plus
 * its DB cart lines into a bitmap and sends it to the configured printer.
 */
internal class BudgetReceiptPrintJob(
    private val activity: OrderActivity,
    private val printerCfg: PrinterConfig
) {
    /**
     * Build and print the budget. Any error is returned as a failed [Result].
     */
    suspend fun run(): Result<Unit> = runCatching {
        val cart = activity.prefs.pendingCart(activity.deskId)
        val dbCart = activity.db.cartByDesk(activity.deskId)
        val deskInfo = activity.db.deskInfo(activity.deskId)
        val shopHeader = activity.db.shopHeaderInfo()

        // Pending (unsent) items first, then the desk's DB cart lines.
        val lines = ArrayList<BudgetPrintLine>()
        // Pending lines add the condiment amount to the unit price before multiplying, so
        // unitPrice 2.0, condimentAmount 0.5 and qty 2 give unit 2.5 and total 5.0; they are
        // always marked unsent.
        for (item in cart) {
            lines.add(
                BudgetPrintLine(
                    qty = item.qty,
                    name = item.productName,
                    name2 = item.productName2,
                    unitPrice = item.unitPrice + item.condimentAmount,
                    lineTotal = (item.unitPrice + item.condimentAmount) * item.qty,
                    taxRate = item.tax,
                    extra = item.condimentText,
                    sent = false
                )
            )
        }
        // The unit price is derived as lineTotal / qty, with the stored unitPrice used when qty is
        // 0 to avoid dividing by zero; lineTotal 7.5 with qty 3 gives 2.5. A non-blank remark
        // replaces the condiment text.
        for (item in dbCart) {
            lines.add(
                BudgetPrintLine(
                    qty = item.qty,
                    name = item.productName,
                    name2 = item.productName2,
                    unitPrice = if (item.qty == 0.0) item.unitPrice else item.lineTotal / item.qty,
                    lineTotal = item.lineTotal,
                    taxRate = item.taxRate,
                    extra = if (item.itemRemark.isNullOrBlank()) item.condimentText
                             else item.itemRemark,
                    sent = item.sent
                )
            )
        }
        // Throwing here makes run return a failure carrying the localized message, and nothing is
        // rendered or printed.
        if (lines.isEmpty()) {
            throw IllegalStateException(Lang.budgetNothingToPrint(activity.prefs))
        }

        // The desk number falls back to the activity's value when desk info is missing or blank.
        // Both totals are summed over pending and database lines together.
        val data = BudgetPrintData(
            shopName = shopHeader.shopName,
            shopName2 = shopHeader.shopName2,
            cif = shopHeader.cif,
            address = shopHeader.address,
            address2 = shopHeader.address2,
            contact = shopHeader.contact,
            footer = shopHeader.footerQuotation,
            logoBytes = shopHeader.logo,
            deskNo = deskInfo?.deskNo?.takeIf { it.isNotBlank() } ?: activity.deskNo,
            zonaName = deskInfo?.zonaName ?: "",
            cashier = activity.prefs.fullName()
                .ifBlank { activity.prefs.loginName() },
            printTimeText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date()),
            items = lines,
            totalQty = lines.sumOf { it.qty },
            totalAmount = lines.sumOf { it.lineTotal }
        )

        val bmp = BudgetReceiptRenderer.render(
            context = activity,
            data = data,
            paperWidth = printerCfg.paperWidth
        )
        // getOrThrow turns a failed print result into an exception, so it becomes this job's
        // failed Result.
        BudgetPrinterHelper.printBitmap(activity, printerCfg, bmp).getOrThrow()
    }
}
