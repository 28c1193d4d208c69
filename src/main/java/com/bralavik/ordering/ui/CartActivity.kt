/*
 * Shows one desk's cart, combining the pending items kept in AppPrefs with the order lines read
 * through SqlServerHelper, as grouped rows in lvCart. onCreate reads the desk from the intent and
 * loads the condiment list on the IO dispatcher before the first loadCart. loadCart rebuilds the
 * display rows and the parallel viewRows list in the same order, so a clicked position can be
 * mapped back to its data. Edits to pending items are written back through savePending, which
 * reloads the view. Database lines are passed to handler objects that receive this activity, and
 * lines already sent only show a toast.
 */
package com.bralavik.ordering.ui

import android.app.AlertDialog
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.databinding.ActivityCartBinding
import com.bralavik.ordering.model.CartLine
import com.bralavik.ordering.model.CondimentItem
import com.bralavik.ordering.model.CondimentSelection
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.ui.adapter.CartDisplayRow
import com.bralavik.ordering.ui.adapter.CartRowAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCartBinding
    /**
     * Internal rather than private, so code elsewhere in the module can use them through the
     * activity instance passed to the handler objects.
     */
    internal lateinit var db: SqlServerHelper
    internal lateinit var prefs: AppPrefs

    /**
     * Defaults to 0 when the intent has no "deskId" extra; it is the key used to read and save the
     * pending cart in prefs.
     */
    internal var deskId: Int = 0
    private var deskNo: String = ""

    private var dbLineList: List<CartLine> = emptyList()
    /**
     * Replaced as a whole on every loadCart. The ViewRow.Pending indices point into this list, so
     * it must not be reordered between a reload and a click.
     */
    internal var pendingList: MutableList<PendingCartItem> = mutableListOf()

    /**
     * Empty until the loading coroutine in onCreate finishes; until then the condiment dialog
     * shows only the free-text field.
     */
    private var condimentItems: List<CondimentItem> = emptyList()

    // lvCart 클릭 위치와 행 데이터 매핑
    private sealed class ViewRow {
        data object Section : ViewRow()
        data class Pending(val index: Int)  : ViewRow()
        data class DbRow(val line: CartLine) : ViewRow()
    }
    /**
     * Cleared and refilled by loadCart in step with the adapter rows; a mismatch would open the
     * wrong item on click.
     */
    private val viewRows = mutableListOf<ViewRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullscreenHelper.apply(this)

        prefs = AppPrefs(this)
        db    = SqlServerHelper(prefs.loadDbConfig())

        deskId = intent.getIntExtra("deskId", 0)
        deskNo = intent.getStringExtra("deskNo") ?: ""

        applyUiText()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnSend.setOnClickListener { showConfirmSendKitchen() }

        // getOrNull returns null for a position past the end, which falls to the else branch and
        // is ignored.
        binding.lvCart.setOnItemClickListener { _, _, pos, _ ->
            when (val row = viewRows.getOrNull(pos)) {
                is ViewRow.Pending -> showPendingActions(row.index)
                is ViewRow.DbRow   -> {
                    if (row.line.sent) {
                        Toast.makeText(this, Lang.cannotEditSent(prefs), Toast.LENGTH_SHORT).show()
                    } else {
                        showDbLineActions(row.line)
                    }
                }
                else -> Unit   // Section 선택 무시
            }
        }

        // 재료 목록 로드 후 장바구니 로드
        lifecycleScope.launch {
            // Condiments are loaded before the cart so that the first condiment dialog already has
            // its options.
            condimentItems = withContext(Dispatchers.IO) { loadCondiments() }
            loadCart()
        }
    }

    override fun onResume() { super.onResume(); FullscreenHelper.apply(this) }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) FullscreenHelper.apply(this)
    }

    // ── UI 텍스트 적용 ─────────────────────────────────────────────
    private fun applyUiText() {
        binding.tvCartTitle.text = Lang.cartTitle(prefs, deskNo)
        binding.btnBack.text     = Lang.back(prefs)
        binding.btnSend.text     = Lang.sendKitchen(prefs)
    }

    // ── 주방 전송 확인 ─────────────────────────────────────────────
    private fun showConfirmSendKitchen() {
        AlertDialog.Builder(this)
            .setTitle(Lang.confirmSendKitchenTitle(prefs))
            .setMessage(Lang.confirmSendKitchenMsg(prefs))
            .setNegativeButton(Lang.cancel(prefs), null)
            .setPositiveButton(Lang.confirm(prefs)) { _, _ ->
                lifecycleScope.launch { confirmSendKitchen() }
            }
            .show()
    }

    // ── 임시주문 메뉴 ─────────────────────────────────────────────
    private fun showPendingActions(index: Int) {
        // A stale index, for example after a deletion, returns without opening the menu.
        val item = pendingList.getOrNull(index) ?: return
        val actions = Lang.modifyActions(prefs)
        AlertDialog.Builder(this)
            .setTitle(item.productName)
            .setItems(actions) { _, which ->
                when (which) {
                    // which is the position in Lang.modifyActions: 0 edits the quantity, 1 edits
                    // condiments, 2 deletes.
                    0 -> showQtyInputDialog(item.qty, item.productName, PendingQuantityHandler(this, index, item))
                    1 -> showCondimentDialog(item.condimentText, PendingCondimentHandler(this, index, item))
                    2 -> AlertDialog.Builder(this)
                        .setTitle(Lang.deleteConfirmTitle(prefs))
                        .setMessage(Lang.deleteConfirmMsg(prefs, item.productName))
                        .setNegativeButton(Lang.cancel(prefs), null)
                        .setPositiveButton(Lang.deleteAction(prefs)) { _, _ ->
                            pendingList.removeAt(index)
                            savePending()
                        }.show()
                }
            }.show()
    }

    // ── DB 라인 메뉴 (미전송 항목) ────────────────────────────────
    private fun showDbLineActions(line: CartLine) {
        val actions = Lang.modifyActions(prefs)
        AlertDialog.Builder(this)
            .setTitle(line.productName)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> showQtyInputDialog(line.qty, line.productName, dbLineQtyListener(line))
                    1 -> showCondimentDialog(line.condimentText, CondimentSelectionHandler(this, line))
                    // The action object is invoked inside a coroutine, so it can suspend for
                    // database work.
                    2 -> lifecycleScope.launch { DeleteCartLineAction(this@CartActivity, line)() }
                }
            }.show()
    }

    // ── 수량 입력 다이얼로그 ──────────────────────────────────────
    private fun showQtyInputDialog(
        currentQty: Double,
        title: String,
        onDone: (Double) -> Unit
    ) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Prefilled with the current quantity and the cursor placed at its end.
            setText(trimQty(currentQty))
            setSelection(text.length)
            hint = Lang.editQuantityHint(prefs)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("${Lang.editQuantityTitle(prefs)} - $title")
            .setView(input)
            .setNegativeButton(Lang.cancel(prefs), null)
            .setPositiveButton(Lang.confirm(prefs), null)
            .create()

        // The positive button gets its listener only once the dialog is shown. Clicking it
        // therefore no longer closes the dialog by itself, and invalid input keeps the dialog
        // open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A comma is read as the decimal separator, so "1,5" becomes 1.5. Zero is
                // accepted; blank, non-numeric and negative input are rejected.
                val qty = input.text?.toString()
                    ?.trim()
                    ?.replace(',', '.')
                    ?.toDoubleOrNull()
                if (qty == null || qty < 0.0) {
                    Toast.makeText(this, Lang.invalidQuantity(prefs), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                onDone(qty)
            }
        }
        dialog.show()
    }

    // ── 장바구니 저장 ──────────────────────────────────────────────
    internal fun savePending() {
        // The list is persisted first, so that loadCart reads the same data back from prefs.
        prefs.savePendingCart(deskId, pendingList)
        loadCart()
    }

    // ── 장바구니 로드 & UI 업데이트 ───────────────────────────────
    internal fun loadCart() {
        lifecycleScope.launch {
            // Reread from prefs, which replaces any unsaved in-memory changes.
            pendingList = prefs.pendingCart(deskId)
            dbLineList  = withContext(Dispatchers.IO) { loadCartLines() }

            viewRows.clear()
            val rows = mutableListOf<CartDisplayRow>()

            if (pendingList.isNotEmpty()) {
                viewRows.add(ViewRow.Section)
                rows += CartDisplayRow.Section(Lang.pendingHeader(prefs))
                // Pending items are listed newest first: with three items the rows show indices 2,
                // 1, 0, while each Pending entry keeps the original index.
                for (i in pendingList.indices.reversed()) {
                    val item = pendingList[i]
                    viewRows.add(ViewRow.Pending(i))
                    rows += CartDisplayRow.Item(
                        qty      = trimQty(item.qty),
                        detail   = buildDetailText(
                            item.productName, item.productName2, item.condimentText
                        ),
                        total    = formatMoney((item.unitPrice + item.condimentAmount) * item.qty),
                        imageBytes = item.imageBase64?.let {
                            // Bad Base64 gives a null image instead of throwing.
                            runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
                        }
                    )
                }
            }

            // Lines are walked newest first. A new section header is added only when the stamp
            // differs from the previous line's, so consecutive lines with the same stamp share one
            // header.
            val newestFirst = dbLineList.reversed()
            var curStamp = ""
            for (line in newestFirst) {
                val stamp = Lang.orderStamp(line.camarero, line.orderTimeText)
                if (stamp != curStamp) {
                    curStamp = stamp
                    viewRows.add(ViewRow.Section)
                    rows += CartDisplayRow.Section(stamp)
                }
                viewRows.add(ViewRow.DbRow(line))
                rows += CartDisplayRow.Item(
                    qty        = trimQty(line.qty),
                    detail     = buildDetailText(
                        line.productName, line.productName2, line.itemRemark
                    ),
                    total      = formatMoney(line.lineTotal),
                    imageBytes = line.imageBytes
                )
            }

            binding.lvCart.adapter = CartRowAdapter(
                this@CartActivity, rows, showImages = prefs.showImages()
            )

            // The grand total uses the same per-item formula as the pending rows, plus each
            // database line's lineTotal.
            val total = pendingList.sumOf { (it.unitPrice + it.condimentAmount) * it.qty } +
                    dbLineList.sumOf { it.lineTotal }
            binding.tvTotal.text = Lang.cartTotal(prefs, total)
        }
    }

    // ── 조미료 선택 다이얼로그 ──────────────────────────────
    private fun showCondimentDialog(
        currentText: String?,
        onDone: (CondimentSelection) -> Unit
    ) {
        val options = condimentItems.map { item ->
            buildString {
                append("[${item.categoryName}] ${item.name}")
                // An extra price is shown with two decimals only when it is nonzero: an amount of
                // 0.5 appends "(+0.50)".
                if (item.amount != 0.0) append("(+${"%.2f".format(Locale.US, item.amount)})")
            }
        }.toTypedArray()

        // The existing text is split on commas into trimmed, non-blank tokens. With null text the
        // token list is empty.
        val tokens = currentText
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        // An item starts checked when any token contains its name as a substring.
        val checked = BooleanArray(condimentItems.size) { index ->
            val name = condimentItems[index].name
            tokens.any { it.contains(name) }
        }

        // Tokens that match no item are placed back into the free-text field, so custom notes
        // survive re-editing.
        val initialCustom = tokens
            .filterNot { token ->
                condimentItems.any { item -> token.contains(item.name) }
            }
            .joinToString(", ")

        val customInput = EditText(this).apply {
            hint = Lang.customCondimentHint(prefs)
            setText(initialCustom)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), 0)
            addView(
                customInput,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(Lang.selectCondiment(prefs))
            .setNegativeButton(Lang.cancel(prefs), null)
            .setPositiveButton(Lang.confirm(prefs)) { _, _ ->
                val selectedItems = condimentItems.filterIndexed { i, _ -> checked[i] }
                val selectedText = selectedItems.joinToString(", ") { it.name }

                val customText = customInput.text?.toString()?.trim()

                // The text joins the checked names and then the custom text with ", ", dropping
                // blank parts. The amount adds up only the checked items, so custom text costs
                // nothing.
                onDone(
                    CondimentSelection(
                        text = listOf(selectedText, customText ?: "")
                            .filter { it.isNotBlank() }
                            .joinToString(", "),
                        amount = selectedItems.sumOf { it.amount }
                    )
                )
            }

        // With no condiments loaded, only the custom text field is shown.
        if (options.isNotEmpty()) {
            builder.setMultiChoiceItems(options, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
        }

        builder
            .setView(container)
            .show()
    }

    // ── 이름 표시 헬퍼 ───────────────────────────────────────────
    private fun buildDetailText(name1: String, name2: String?, extra: String?): String {
        // With both names shown, name1 "A", name2 "B" and extra "x" give "A / B (x)". With both
        // names hidden, the result is just "(x)".
        val parts = mutableListOf<String>()
        if (prefs.showName1()) parts.add(name1)
        if (prefs.showName2() && !name2.isNullOrBlank()) parts.add(name2)
        val base = parts.joinToString(" / ")
        return buildString {
            append(base)
            if (!extra.isNullOrBlank()) {
                if (base.isNotBlank()) append(" ")
                append("($extra)")
            }
        }
    }

    /**
     * Locale.US keeps a period as the decimal mark, whatever the device locale.
     */
    private fun formatMoney(v: Double): String = "€%.2f".format(Locale.US, v)
    private fun trimQty(v: Double): String =
        if (v == v.toInt().toDouble()) v.toInt().toString() else "%.3f".format(Locale.US, v)
    /**
     * Converts dp to pixels using the screen density, truncating the fractional part.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
