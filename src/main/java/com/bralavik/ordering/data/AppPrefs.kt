/*
 * Persists device-local settings in one private SharedPreferences file: database connection
 * details, the signed-in user, display switches, budget printer setup, remembered passwords, local
 * activation state and per-desk pending carts. Reads return fixed defaults when a key is absent.
 * Writes go through save* and clear* methods using apply, or set* methods using commit, which
 * blocks until the value is written. Several methods share keys, so DbConfig and the single-field
 * accessors see the same values. budgetPrinterConfig and printerType normalise the same stored
 * type string. Each desk's cart is a JSON array string under its own key, round-tripped field by
 * field.
 */
package com.bralavik.ordering.data

import android.content.Context
import android.content.SharedPreferences
import com.bralavik.ordering.model.DbConfig
import com.bralavik.ordering.model.PendingCartItem
import com.bralavik.ordering.model.PrinterConfig
import com.bralavik.ordering.model.PrinterType
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AppPrefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("bralavik_ordering", Context.MODE_PRIVATE)

    fun saveDbConfig(cfg: DbConfig) {
        sp.edit()
            .putString("host", cfg.host)
            .putString("db", cfg.database)
            .putString("user", cfg.user)
            .putString("pwd", cfg.password)
            .apply()
    }

    /**
     * Defaults here match those in dbHost, dbName, dbUser and dbPassword, so both read paths agree
     * when nothing has been saved.
     */
    fun loadDbConfig(): DbConfig {
        return DbConfig(
            host = sp.getString("host", "192.168.1.200,1433") ?: "192.168.1.200,1433",
            database = sp.getString("db", "Bralavik_Restaurante") ?: "Bralavik_Restaurante",
            user = sp.getString("user", "sa") ?: "sa",
            password = sp.getString("pwd", "DB_PASSWORD_PLACEHOLDER") ?: "DB_PASSWORD_PLACEHOLDER"
        )
    }

    /**
     * Single-field accessors over the same keys as saveDbConfig and loadDbConfig; a change through
     * either path is visible to the other.
     */
    fun dbHost(): String = sp.getString("host", "192.168.1.200,1433") ?: "192.168.1.200,1433"
    fun dbName(): String = sp.getString("db", "Bralavik_Restaurante") ?: "Bralavik_Restaurante"
    fun dbUser(): String = sp.getString("user", "sa") ?: "sa"
    fun dbPassword(): String = sp.getString("pwd", "DB_PASSWORD_PLACEHOLDER") ?: "DB_PASSWORD_PLACEHOLDER"
    fun setDbHost(v: String) { sp.edit().putString("host", v).commit() }
    fun setDbName(v: String) { sp.edit().putString("db", v).commit() }
    fun setDbUser(v: String) { sp.edit().putString("user", v).commit() }
    fun setDbPassword(v: String) { sp.edit().putString("pwd", v).commit() }

    fun saveUser(id: Int, loginName: String, fullName: String) {
        sp.edit()
            .putInt("userId", id)
            .putString("loginName", loginName)
            .putString("fullName", fullName)
            .apply()
    }

    fun clearUser() {
        sp.edit()
            .remove("userId")
            .remove("loginName")
            .remove("fullName")
            .apply()
    }

    /**
     * Returns 0 and empty strings when no user is stored, for example after clearUser.
     */
    fun userId(): Int = sp.getInt("userId", 0)
    fun loginName(): String = sp.getString("loginName", "") ?: ""
    fun fullName(): String = sp.getString("fullName", "") ?: ""
    fun saveSelectedLoginName(loginName: String) {
        sp.edit().putString("selectedLoginName", loginName).apply()
    }

    fun selectedLoginName(): String {
        return sp.getString("selectedLoginName", "") ?: ""
    }

    fun saveRememberPasswordEnabled(enabled: Boolean) {
        sp.edit().putBoolean("rememberPasswordEnabled", enabled).apply()
    }

    fun rememberPasswordEnabled(): Boolean {
        return sp.getBoolean("rememberPasswordEnabled", false)
    }

    fun saveLanguage(lang: String) {
        sp.edit().putString("ui_language", lang).apply()
    }

    fun language(): String = sp.getString("ui_language", "zh") ?: "zh"

    fun saveShowProductId(enabled: Boolean) {
        sp.edit().putBoolean("show_product_id", enabled).apply()
    }

    fun showProductId(): Boolean = sp.getBoolean("show_product_id", false)

    /**
     * Same key as saveShowProductId; this variant uses commit, so the value is on disk when it
     * returns.
     */
    fun setShowProductId(v: Boolean) { sp.edit().putBoolean("show_product_id", v).commit() }

    fun saveShowName1(enabled: Boolean) {
        sp.edit().putBoolean("show_name1", enabled).apply()
    }

    fun showName1(): Boolean = sp.getBoolean("show_name1", true)
    fun setShowName1(v: Boolean) { sp.edit().putBoolean("show_name1", v).commit() }

    fun saveShowName2(enabled: Boolean) {
        sp.edit().putBoolean("show_name2", enabled).apply()
    }

    fun showName2(): Boolean = sp.getBoolean("show_name2", false)
    fun setShowName2(v: Boolean) { sp.edit().putBoolean("show_name2", v).commit() }

    fun showImages(): Boolean = sp.getBoolean("show_images", true)
    fun setShowImages(v: Boolean) { sp.edit().putBoolean("show_images", v).commit() }

    fun budgetPrintName2(): Boolean = sp.getBoolean("budget_print_name2", true)
    fun setBudgetPrintName2(v: Boolean) { sp.edit().putBoolean("budget_print_name2", v).commit() }

    fun budgetPrintZeroPrice(): Boolean = sp.getBoolean("budget_print_zero_price", true)
    fun setBudgetPrintZeroPrice(v: Boolean) { sp.edit().putBoolean("budget_print_zero_price", v).commit() }

    fun saveBudgetPrinterConfig(cfg: PrinterConfig) {
        sp.edit()
            .putString("budget_printer_type", cfg.type.name)
            .putString("budget_printer_address", cfg.address)
            .putInt("budget_printer_paper", cfg.paperWidth)
            .apply()
    }

    /**
     * Accepts "BT", "BLUETOOTH" and "SUNMI" in any case as SUNMI, and "LAN" as LAN; anything else,
     * including an unset key, becomes NONE.
     */
    fun budgetPrinterConfig(): PrinterConfig {
        val rawType = sp.getString("budget_printer_type", PrinterType.NONE.name) ?: PrinterType.NONE.name
        val mappedType = when (rawType.uppercase(Locale.ROOT)) {
            "BT", "BLUETOOTH", "SUNMI" -> PrinterType.SUNMI
            "LAN" -> PrinterType.LAN
            else -> PrinterType.NONE
        }

        // SUNMI always reports 58 mm whatever width is stored; other types use paperWidthMm, so a
        // LAN setup with nothing stored gets 80.
        val paperWidth = if (mappedType == PrinterType.SUNMI) 58 else paperWidthMm()

        return PrinterConfig(
            type = mappedType,
            address = printerAddress(),
            paperWidth = paperWidth
        )
    }

    /**
     * Same normalisation as budgetPrinterConfig but returns the name as a string, so a stored "bt"
     * reads back as "SUNMI".
     */
    fun printerType(): String {
        val raw = sp.getString("budget_printer_type", PrinterType.NONE.name) ?: PrinterType.NONE.name
        return when (raw.uppercase(Locale.ROOT)) {
            "BT", "BLUETOOTH", "SUNMI" -> "SUNMI"
            "LAN" -> PrinterType.LAN.name
            else -> PrinterType.NONE.name
        }
    }
    /**
     * Stores the string exactly as given; normalisation happens only when reading.
     */
    fun setPrinterType(v: String) { sp.edit().putString("budget_printer_type", v).commit() }

    fun printerAddress(): String = sp.getString("budget_printer_address", "") ?: ""
    fun setPrinterAddress(v: String) { sp.edit().putString("budget_printer_address", v).commit() }

    /**
     * Only 58 and 80 are accepted; any other stored int, e.g. 76, reads as 80.
     */
    fun paperWidthMm(): Int = sp.getInt("budget_printer_paper", 80).let { if (it == 58 || it == 80) it else 80 }
    /**
     * Clamps on write: values up to 58, including 0 or negatives, store 58, and anything larger
     * stores 80, e.g. 60 becomes 80.
     */
    fun setPaperWidthMm(v: Int) { sp.edit().putInt("budget_printer_paper", if (v <= 58) 58 else 80).commit() }

    // Saved password is keyed by the login name.
    fun saveRememberedPassword(loginName: String, password: String) {
        // Each login name gets its own key, so remembering one user's password leaves the others
        // untouched.
        sp.edit().putString("remember_pwd_$loginName", password).apply()
    }

    fun rememberedPassword(loginName: String): String =
        sp.getString("remember_pwd_$loginName", "") ?: ""

    fun clearRememberedPassword(loginName: String) {
        sp.edit().remove("remember_pwd_$loginName").apply()
    }

    /**
     * Stores the device id and the registration time alongside the flag, so isRegisteredLocally
     * can later reject a different device.
     */
    fun saveRegistrationRegistered(deviceId: String) {
        sp.edit()
            .putBoolean("license_registered", true)
            .putString("license_device_id", deviceId)
            .putLong("license_registered_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes the flag as false instead of removing it; isRegisteredLocally treats false and absent
     * the same.
     */
    fun clearRegistration() {
        sp.edit()
            .putBoolean("license_registered", false)
            .remove("license_device_id")
            .remove("license_registered_time")
            .apply()
    }

    /**
     * True only when the flag is set, a non-blank id was saved, and that id equals the caller's
     * exactly; e.g. saved "abc" against current "ABC" gives false.
     */
    fun isRegisteredLocally(currentDeviceId: String): Boolean {
        val registered = sp.getBoolean("license_registered", false)
        val savedDeviceId = sp.getString("license_device_id", "") ?: ""
        return registered && savedDeviceId.isNotBlank() && savedDeviceId == currentDeviceId
    }

    fun registeredDeviceId(): String {
        return sp.getString("license_device_id", "") ?: ""
    }

    /**
     * A desk with no saved cart reads the "[]" default and returns an empty list.
     */
    fun pendingCart(deskId: Int): MutableList<PendingCartItem> {
        val raw = sp.getString("pending_cart_$deskId", "[]") ?: "[]"
        // A stored string that is not a valid JSON array makes this throw, and the exception is
        // not caught here.
        val arr = JSONArray(raw)
        val items = mutableListOf<PendingCartItem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Blank optional strings come back as null, mirroring savePendingCart; unitPrice and
            // tax have no fallback, so a missing value reads as NaN, and a missing productId as 0.
            items += PendingCartItem(
                productId = o.optInt("productId"),
                productName = o.optString("productName"),
                productName2 = o.optString("productName2").ifBlank { null },
                userCode = o.optString("userCode"),
                unitPrice = o.optDouble("unitPrice"),
                tax = o.optDouble("tax"),
                printer = o.optString("printer").ifBlank { null },
                qty = o.optDouble("qty", 1.0),
                condimentText = o.optString("condimentText").ifBlank { null },
                condimentAmount = o.optDouble("condimentAmount", 0.0),
                requireRemark = o.optBoolean("requireRemark", false),
                imageBase64 = o.optString("imageBase64").ifBlank { null },
                isComboMain = o.optBoolean("isComboMain", false),
                comboLocalId = o.optString("comboLocalId").ifBlank { null },
                comboParentLocalId = o.optString("comboParentLocalId").ifBlank { null },
                comboGroupName = o.optString("comboGroupName").ifBlank { null },
                comboExtraPrice = o.optDouble("comboExtraPrice", 0.0)
            )
        }
        return items
    }

    /**
     * Replaces the desk's whole cart; an empty list stores "[]".
     */
    fun savePendingCart(deskId: Int, items: List<PendingCartItem>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().apply {
                put("productId", it.productId)
                put("productName", it.productName)
                // Nulls are written as empty strings, which pendingCart turns back into null, so a
                // value that was blank rather than null also reads back as null.
                put("productName2", it.productName2 ?: "")
                put("userCode", it.userCode)
                put("unitPrice", it.unitPrice)
                put("tax", it.tax)
                put("printer", it.printer ?: "")
                put("qty", it.qty)
                put("condimentText", it.condimentText ?: "")
                put("condimentAmount", it.condimentAmount)
                put("requireRemark", it.requireRemark)
                put("imageBase64", it.imageBase64 ?: "")
                put("isComboMain", it.isComboMain)
                put("comboLocalId", it.comboLocalId ?: "")
                put("comboParentLocalId", it.comboParentLocalId ?: "")
                put("comboGroupName", it.comboGroupName ?: "")
                put("comboExtraPrice", it.comboExtraPrice)
            })
        }
        // apply updates the in-memory preferences at once, so a following pendingCart sees the new
        // cart even before the disk write finishes.
        sp.edit().putString("pending_cart_$deskId", arr.toString()).apply()
    }

    /**
     * Removing the key makes the next pendingCart for this desk return an empty list.
     */
    fun clearPendingCart(deskId: Int) {
        sp.edit().remove("pending_cart_$deskId").apply()
    }
}
