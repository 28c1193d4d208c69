/*
 * Runs a desk's order screen: it loads the desk price level, the condiment list and the
 * categories, shows one category's products, and adds tapped products to the desk's pending cart
 * kept in AppPrefs rather than writing them to the database. A tap branches by product kind:
 * combos open a picker with one tab per group, products priced at zero ask for a name and price,
 * products needing a remark go through the condiment dialog, and the rest are added at once.
 * Inside the combo picker, ComboProductsRenderer, updateCategoryButtons and chooseOption share one
 * selection map, one current-group index and one reference to the renderer. Each pick updates the
 * map and then redraws through that reference. A RESULT_OK from the cart screen, or a successful
 * desk transfer, closes this screen with RESULT_OK.
 */
package com.bralavik.ordering.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.databinding.ActivityOrderBinding
import com.bralavik.ordering.model.ComboGroup
import com.bralavik.ordering.model.ComboOption
import com.bralavik.ordering.model.CondimentItem
import com.bralavik.ordering.model.CondimentSelection
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.model.PrinterType
import com.bralavik.ordering.model.Product
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityOrderBinding
    internal lateinit var prefs: AppPrefs
    internal lateinit var db: SqlServerHelper
    /**
     * Stays 0 when the intent carries no "deskId" extra; the pending cart, the cart screen and
     * transfers are all keyed by this value.
     */
    internal var deskId: Int = 0
    internal var deskNo: String = ""
    /**
     * Stays at 1 until DeskPriceLevelLoader returns in onCreate; ComboDataLoader reads it to price
     * combo options.
     */
    internal var deskPriceLevel: Int = 1
    /**
     * Set by LoadProducts to the filtered list, so row positions in lvProducts match indexes here;
     * while the no-product placeholder is shown the list is empty, and getOrNull turns a tap on it
     * into nothing.
     */
    internal var productList: List<Product> = emptyList()
    private var condimentItems: List<CondimentItem> = emptyList()
    /**
     * Stays null until categories load, or for good if there are none, and showProducts does
     * nothing while it is null.
     */
    private var currentCategoryId: Int? = null

    // A successful send to the kitchen returns to the desk hall.
    private val cartLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullscreenHelper.apply(this)
        prefs = AppPrefs(this)
        // The connection settings are read once, when the screen is created; changes made later
        // only take effect on a new screen.
        db = SqlServerHelper(prefs.loadDbConfig())
        deskId = intent.getIntExtra("deskId", 0)
        deskNo = intent.getStringExtra("deskNo") ?: ""

        binding.tvDeskInfo.text = Lang.deskTitle(prefs, deskNo)
        binding.btnBack.text = Lang.back(prefs)
        binding.btnCart.text = Lang.ordered(prefs)
        binding.btnTransfer.text = Lang.transferDesk(prefs)
        binding.btnBudget.text = Lang.printBudget(prefs)
        binding.etSearch.hint = Lang.searchHint(prefs)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnCart.setOnClickListener {
            // Launched through cartLauncher so that the cart screen's result reaches the callback
            // above.
            cartLauncher.launch(Intent(this, CartActivity::class.java).putExtra("deskId", deskId).putExtra("deskNo", deskNo))
        }
        binding.btnSearch.setOnClickListener { showProducts() }
        binding.btnTransfer.setOnClickListener { showTransferDeskDialog() }
        binding.btnBudget.setOnClickListener { printBudget() }
        binding.lvProducts.setOnItemClickListener { _, _, position, _ ->
            productList.getOrNull(position)?.let { onProductClick(it) }
        }

        // The three loads run one after another on the IO dispatcher and the UI is built on the
        // main thread afterwards, so the first product list is only drawn once the price level and
        // condiments are in place.
        lifecycleScope.launch {
            deskPriceLevel = withContext(Dispatchers.IO) { DeskPriceLevelLoader(this@OrderActivity).run() }
            condimentItems = withContext(Dispatchers.IO) { CondimentLoader(this@OrderActivity).run() }
            val categories = withContext(Dispatchers.IO) { CategoryLoader(this@OrderActivity).run() }
            binding.categoryContainer.removeAllViews()
            for (category in categories) {
                binding.categoryContainer.addView(Button(this@OrderActivity).apply {
                    text = category.claseName
                    // A category tap changes the current category first, so the reload picks it up
                    // together with whatever is in the search box.
                    setOnClickListener { currentCategoryId = category.claseId; showProducts() }
                })
            }
            // The first category is selected by default; with no categories this leaves null and
            // the call below loads nothing.
            currentCategoryId = categories.firstOrNull()?.claseId
            showProducts()
        }
    }

    override fun onResume() {
        super.onResume()
        FullscreenHelper.apply(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) FullscreenHelper.apply(this)
    }

    private fun showProducts() {
        val categoryId = currentCategoryId ?: return
        // The search text is read when the call is made, so both a category tap and the search
        // button filter by the current keyword.
        lifecycleScope.launch { LoadProducts(this@OrderActivity, categoryId, binding.etSearch.text.toString())() }
    }

    private fun onProductClick(product: Product) {
        // Branch order decides overlaps: a combo always opens the combo dialog whatever its price
        // or remark flag, and a zero-priced product that also needs a remark gets the name and
        // price dialog, not the condiment dialog.
        when {
            product.isCombo -> showComboDialog(product)
            product.price == 0.0 -> showProductNameDialog(product)
            product.requireRemark -> showCondimentDialog(null) { addProductLocally(product, it, product.price) }
            else -> addProductLocally(product, null, product.price)
        }
    }

    internal fun addProductLocally(product: Product, condiments: CondimentSelection?, price: Double) {
        // Read, append, save: the desk's whole pending list is loaded, grows by one item and is
        // written back.
        val cart = prefs.pendingCart(deskId)
        cart += pendingItem(product, condiments, price)
        prefs.savePendingCart(deskId, cart)
        Toast.makeText(this, Lang.addedPending(prefs, product.productName), Toast.LENGTH_SHORT).show()
    }

    /**
     * A blank condiment text is stored as null and no selection gives an amount of 0.0; the image
     * goes in as one unwrapped Base64 line.
     */
    private fun pendingItem(product: Product, condiments: CondimentSelection?, price: Double) = PendingCartItem(
        productId = product.productId,
        productName = product.productName,
        productName2 = product.productName2,
        userCode = product.userCode,
        unitPrice = price,
        tax = product.tax,
        printer = product.printer,
        condimentText = condiments?.text?.takeIf { it.isNotBlank() },
        condimentAmount = condiments?.amount ?: 0.0,
        requireRemark = product.requireRemark,
        imageBase64 = product.imageBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    )

    // A product with no price of its own is added under the name and price the waiter enters.
    private fun showProductNameDialog(product: Product) {
        val nameInput = EditText(this).apply { setText(product.productName) }
        val priceInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "€"
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameInput)
            addView(priceInput)
        }
        // The positive button is given no listener here and gets one in the show listener, because
        // a builder-set button always dismisses the dialog, while this one must stay open when
        // input is invalid.
        val dialog = AlertDialog.Builder(this)
            .setTitle(product.productName)
            .setView(container)
            .setNegativeButton(Lang.cancel(prefs), null)
            .setPositiveButton(Lang.confirm(prefs), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()
                // A comma is accepted as the decimal mark, so "2,50" becomes 2.5. A blank name,
                // text that does not parse, or a negative number is refused, while 0 is accepted.
                val price = priceInput.text.toString().trim().replace(',', '.').toDoubleOrNull()
                if (name.isBlank() || price == null || price < 0.0) {
                    Toast.makeText(this, Lang.invalidQuantity(prefs), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                AddProductNameCallback(this, product)(name, price)
            }
        }
        dialog.show()
    }

    internal fun showCondimentDialog(currentText: String?, onDone: (CondimentSelection) -> Unit) {
        // One flag per condiment, in the same order as the list shown below; the item listener
        // writes it and the confirm handler reads it.
        val checked = BooleanArray(condimentItems.size)
        val customInput = EditText(this).apply {
            hint = Lang.customCondimentHint(prefs)
            setText(currentText.orEmpty())
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(Lang.selectCondiment(prefs))
            .setView(customInput)
            .setNegativeButton(Lang.cancel(prefs), null)
            .setPositiveButton(Lang.confirm(prefs)) { _, _ ->
                val selectedItems = condimentItems.filterIndexed { i, _ -> checked[i] }
                // Checked names and the custom text are joined with commas and blanks are dropped.
                // For example, checked "Queso" and "Bacon" plus a typed "sin sal" give "Queso,
                // Bacon, sin sal", while nothing checked and an empty field give "". Only checked
                // items add to the amount.
                val text = listOf(selectedItems.joinToString(", ") { it.name }, customInput.text.toString().trim())
                    .filter { it.isNotBlank() }
                    .joinToString(", ")
                onDone(CondimentSelection(text, selectedItems.sumOf { it.amount }))
            }
        // With no condiment items loaded, the dialog offers only the free text field.
        if (condimentItems.isNotEmpty()) {
            builder.setMultiChoiceItems(condimentItems.map { condimentSelectedText(it) }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
        }
        builder.show()
    }

    private fun showComboDialog(product: Product) {
        lifecycleScope.launch {
            // If either combo query fails, the error message is toasted, or the connection-failed
            // text when there is none, and no dialog opens.
            val (groups, options) = withContext(Dispatchers.IO) { ComboDataLoader(this@OrderActivity, product)() }
                .getOrElse {
                    Toast.makeText(this@OrderActivity, it.message ?: Lang.connectionFailed(prefs), Toast.LENGTH_SHORT).show()
                    return@launch
                }
            if (groups.isEmpty()) {
                Toast.makeText(this@OrderActivity, Lang.comboNoGroup(prefs), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Picks are keyed by group id; currentIndex starts at 0, so the first group is shown
            // first; renderProducts is a mutable holder so that the renderer can be stored after
            // it is built and later called by group buttons and chooseOption.
            val selected = LinkedHashMap<Int, MutableList<Pair<ComboOption, CondimentSelection?>>>()
            val currentIndex = Ref.IntRef()
            val renderProducts = Ref.ObjectRef<() -> Unit>()
            val categoryBar = LinearLayout(this@OrderActivity).apply { orientation = LinearLayout.HORIZONTAL }
            val btnInfo = Button(this@OrderActivity)
            val comboProducts = ListView(this@OrderActivity)
            val container = LinearLayout(this@OrderActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(HorizontalScrollView(this@OrderActivity).apply { addView(categoryBar) })
                addView(btnInfo)
                // The option list has a fixed height of 320 dp, converted to pixels with the
                // screen density.
                addView(comboProducts, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (320 * resources.displayMetrics.density).toInt()))
            }
            // The renderer receives the same holder it is stored in, which lets its group buttons
            // and picks trigger the next redraw.
            renderProducts.element = ComboProductsRenderer(options, comboProducts, this@OrderActivity, btnInfo, selected, groups, currentIndex, categoryBar, renderProducts)
            // This must come after the assignment above; it draws the first group before the
            // dialog is shown.
            renderProducts.element()
            val dialog = AlertDialog.Builder(this@OrderActivity)
                .setTitle("${Lang.comboSelectContent(prefs)} - ${product.productName}")
                .setView(container)
                .setNegativeButton(Lang.cancel(prefs), null)
                .setPositiveButton(Lang.confirm(prefs), null)
                .create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // The first group whose pick count falls outside minSelect..maxSelect blocks
                    // confirmation. A group never opened counts 0, so with minSelect 1 and
                    // maxSelect 2 it fails until one pick is made.
                    val missing = groups.firstOrNull { (selected[it.id]?.size ?: 0) !in it.minSelect..it.maxSelect }
                    if (missing != null) {
                        Toast.makeText(this@OrderActivity, Lang.comboNeedSelect(prefs, missing.groupName, missing.minSelect, missing.maxSelect), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    dialog.dismiss()
                    addComboLocally(product, groups, selected)
                }
            }
            dialog.show()
        }
    }

    // The main item and each pick go to the pending cart linked by a new local id, so sending them
    // stores the picks under their main line.
    private fun addComboLocally(product: Product, groups: List<ComboGroup>, selected: Map<Int, List<Pair<ComboOption, CondimentSelection?>>>) {
        val localId = UUID.randomUUID().toString()
        val cart = prefs.pendingCart(deskId)
        // The combo's own line carries its full price and no condiments; the picks follow it in
        // group order, not in the order they were tapped.
        cart += pendingItem(product, null, product.price).copy(isComboMain = true, comboLocalId = localId)
        for (group in groups) {
            for ((opt, sel) in selected[group.id].orEmpty()) {
                // Each pick's unit price is its extra price, so a free option adds a 0.0 line.
                cart += pendingItem(opt.product, sel, opt.extraPrice).copy(
                    comboParentLocalId = localId,
                    comboGroupName = group.groupName,
                    comboExtraPrice = opt.extraPrice
                )
            }
        }
        prefs.savePendingCart(deskId, cart)
        Toast.makeText(this, Lang.addedPending(prefs, product.productName), Toast.LENGTH_SHORT).show()
    }

    private fun showTransferDeskDialog() {
        lifecycleScope.launch {
            // The loader turns a failed lookup into an empty list, so a connection error also
            // shows the no-free-desk message.
            val desks = withContext(Dispatchers.IO) { TransferableDesksLoader(this@OrderActivity)() }
            if (desks.isEmpty()) {
                Toast.makeText(this@OrderActivity, Lang.noEmptyDeskForTransfer(prefs), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Each row reads "zone desk"; a blank desk number falls back to the desk id and blank
            // parts are dropped.
            AlertDialog.Builder(this@OrderActivity)
                .setTitle(Lang.transferDesk(prefs))
                .setItems(desks.map { listOf(it.zonaName, it.deskNo.ifBlank { it.deskId.toString() }).filter { s -> s.isNotBlank() }.joinToString(" ") }.toTypedArray()) { _, which ->
                    val target = desks[which]
                    lifecycleScope.launch {
                        val ok = withContext(Dispatchers.IO) { transferToDeskResult(deskId, target) }
                        if (ok) {
                            Toast.makeText(this@OrderActivity, Lang.transferSuccess(prefs, target.deskNo), Toast.LENGTH_SHORT).show()
                            // Like a successful send from the cart, a transfer closes this screen
                            // with RESULT_OK.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            Toast.makeText(this@OrderActivity, Lang.transferFailed(prefs), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .setNegativeButton(Lang.cancel(prefs), null)
                .show()
        }
    }

    private fun printBudget() {
        val cfg = prefs.budgetPrinterConfig()
        // With no budget printer configured, the method toasts and returns before any print job
        // starts.
        if (cfg.type == PrinterType.NONE) {
            Toast.makeText(this, Lang.budgetPrinterNotSet(prefs), Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, Lang.printingBudget(prefs), Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { BudgetReceiptPrintJob(this@OrderActivity, cfg).run() }
            // A failure whose message equals the nothing-to-print text is shown as it is, while
            // every other failure is wrapped in the print-failed text; the match is by exact
            // string.
            val msg = result.fold(
                onSuccess = { Lang.budgetPrintDone(prefs) },
                onFailure = {
                    val text = it.message ?: it.javaClass.simpleName
                    if (text == Lang.budgetNothingToPrint(prefs)) text else Lang.budgetPrintFailed(prefs, text)
                }
            )
            Toast.makeText(this@OrderActivity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * This indexes without a check; showComboDialog returns before building the picker when groups is
 * empty, and chooseOption sets the index from the picked group.
 */
internal fun currentGroup(groups: List<ComboGroup>, currentIndex: Ref.IntRef): ComboGroup = groups[currentIndex.element]

// One button per combo group with its pick count; tapping one shows that group's options.
internal fun updateCategoryButtons(
    categoryBar: LinearLayout,
    groups: List<ComboGroup>,
    selected: LinkedHashMap<Int, MutableList<Pair<ComboOption, CondimentSelection?>>>,
    currentIndex: Ref.IntRef,
    activity: OrderActivity,
    renderProducts: Ref.ObjectRef<() -> Unit>,
) {
    // The bar is rebuilt on every render so that counts and highlighting stay current; the shown
    // group is drawn opaque and the others at 0.6 alpha.
    categoryBar.removeAllViews()
    groups.forEachIndexed { index, group ->
        categoryBar.addView(Button(activity).apply {
            text = "${group.groupName} (${selected[group.id]?.size ?: 0})"
            alpha = if (index == currentIndex.element) 1f else 0.6f
            setOnClickListener {
                currentIndex.element = index
                renderProducts.element()
            }
        })
    }
}

// Records a pick for the group unless it already holds maxSelect picks, then redraws the dialog.
internal fun chooseOption(
    selected: LinkedHashMap<Int, MutableList<Pair<ComboOption, CondimentSelection?>>>,
    activity: OrderActivity,
    renderProducts: Ref.ObjectRef<() -> Unit>,
    currentIndex: Ref.IntRef,
    groups: List<ComboGroup>,
    group: ComboGroup,
    opt: ComboOption,
    sel: CondimentSelection?,
) {
    // The first pick in a group creates its list; a refused pick can leave an empty list behind,
    // which still counts as 0.
    val picks = selected.getOrPut(group.id) { mutableListOf() }
    // With maxSelect 2 and two picks already made, a third tap only toasts and changes nothing.
    if (picks.size >= group.maxSelect) {
        Toast.makeText(activity, Lang.comboMaxSelect(activity.prefs, group.maxSelect), Toast.LENGTH_SHORT).show()
        return
    }
    picks += opt to sel
    // The view jumps to the group of this pick before redrawing, so the counter shown is the one
    // that changed.
    currentIndex.element = groups.indexOf(group)
    renderProducts.element()
}
