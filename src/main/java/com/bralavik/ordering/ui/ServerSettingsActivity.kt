/*
 * Edits and stores the database connection, product display, printer and budget-printing settings,
 * and can test the connection before saving. Startup fills the views from AppPrefs first and
 * attaches listeners afterwards, so the printer widgets are refreshed once by hand. After that,
 * the three printer radio buttons keep the address field and the paper-width choice in step.
 * Testing uses the unsaved field values on an IO thread. Saving writes every value back to
 * AppPrefs, schedules a relaunch and ends the process.
 */
package com.bralavik.ordering.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.R
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.model.DbConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerSettingsActivity : ComponentActivity() {
    private lateinit var prefs: AppPrefs

    private lateinit var etHost: EditText
    private lateinit var etDb: EditText
    private lateinit var etUser: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnTest: Button
    private lateinit var tvResult: TextView

    private lateinit var cbShowId: CheckBox
    private lateinit var cbShowName1: CheckBox
    private lateinit var cbShowName2: CheckBox
    private lateinit var cbShowImages: CheckBox

    private lateinit var rbPrinterNone: RadioButton
    private lateinit var rbPrinterLan: RadioButton
    private lateinit var rbPrinterSunmi: RadioButton
    private lateinit var etPrinterAddr: EditText
    private lateinit var tvPrinterAddrLabel: TextView
    private lateinit var rb58mm: RadioButton
    private lateinit var rb80mm: RadioButton

    private lateinit var cbBudgetPrintName2: CheckBox
    private lateinit var cbBudgetPrintZeroPrice: CheckBox

    private lateinit var btnSave: Button

    /**
     * bindViews must run first because every later step reads the lateinit view fields. Listeners
     * are attached after loadValues, so checking radio buttons during loading triggers nothing,
     * and refreshPrinterUi is called explicitly instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_settings)
        FullscreenHelper.apply(this)

        prefs = AppPrefs(this)
        bindViews()
        loadValues()
        bindEvents()
        refreshPrinterUi()
    }

    override fun onResume() {
        super.onResume()
        FullscreenHelper.apply(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            FullscreenHelper.apply(this)
        }
    }

    private fun bindViews() {
        etHost = findViewById(R.id.etHost)
        etDb = findViewById(R.id.etDb)
        etUser = findViewById(R.id.etUser)
        etPassword = findViewById(R.id.etPassword)
        btnTest = findViewById(R.id.btnTest)
        tvResult = findViewById(R.id.tvResult)

        cbShowId = findViewById(R.id.cbShowId)
        cbShowName1 = findViewById(R.id.cbShowName1)
        cbShowName2 = findViewById(R.id.cbShowName2)
        cbShowImages = findViewById(R.id.cbShowImages)

        rbPrinterNone = findViewById(R.id.rbPrinterNone)
        rbPrinterLan = findViewById(R.id.rbPrinterLan)
        rbPrinterSunmi = findViewById(R.id.rbPrinterSunmi)
        etPrinterAddr = findViewById(R.id.etPrinterAddr)
        tvPrinterAddrLabel = findViewById(R.id.tvPrinterAddrLabel)
        rb58mm = findViewById(R.id.rb58mm)
        rb80mm = findViewById(R.id.rb80mm)

        cbBudgetPrintName2 = findViewById(R.id.cbBudgetPrintName2)
        cbBudgetPrintZeroPrice = findViewById(R.id.cbBudgetPrintZeroPrice)

        btnSave = findViewById(R.id.btnSave)
    }

    /**
     * The printer type is upper-cased before matching, so a stored "lan" still selects LAN. An
     * empty or unrecognised value falls back to None.
     */
    private fun loadValues() {
        etHost.setText(prefs.dbHost())
        etDb.setText(prefs.dbName())
        etUser.setText(prefs.dbUser())
        etPassword.setText(prefs.dbPassword())

        cbShowId.isChecked = prefs.showProductId()
        cbShowName1.isChecked = prefs.showName1()
        cbShowName2.isChecked = prefs.showName2()
        cbShowImages.isChecked = prefs.showImages()

        cbBudgetPrintName2.isChecked = prefs.budgetPrintName2()
        cbBudgetPrintZeroPrice.isChecked = prefs.budgetPrintZeroPrice()

        // Older Bluetooth settings map onto the built-in Sunmi printer
        when (prefs.printerType().uppercase()) {
            "LAN" -> rbPrinterLan.isChecked = true
            "SUNMI", "BT", "BLUETOOTH" -> rbPrinterSunmi.isChecked = true
            else -> rbPrinterNone.isChecked = true
        }
        etPrinterAddr.setText(prefs.printerAddress())
        // Any stored width of 58 or less selects 58mm and anything larger selects 80mm, so a
        // stored 76 shows as 80mm.
        if (prefs.paperWidthMm() <= 58) rb58mm.isChecked = true else rb80mm.isChecked = true
    }

    private fun bindEvents() {
        // One listener serves all three buttons. refreshPrinterUi reads the current checked state
        // rather than the event, so it makes no difference which button fired or whether it was
        // checked or unchecked.
        val printerListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            refreshPrinterUi()
        }
        rbPrinterNone.setOnCheckedChangeListener(printerListener)
        rbPrinterLan.setOnCheckedChangeListener(printerListener)
        rbPrinterSunmi.setOnCheckedChangeListener(printerListener)

        btnTest.setOnClickListener { testConnection() }
        btnSave.setOnClickListener {
            saveAllSettings()
            Toast.makeText(this, "已保存，正在重启", Toast.LENGTH_SHORT).show()
            restartApp()
        }
    }

    /**
     * The address field is shown only for LAN. Choosing Sunmi disables both width buttons and
     * forces 58mm. Switching away enables them again but leaves 58mm checked.
     */
    private fun refreshPrinterUi() {
        val showAddr = rbPrinterLan.isChecked
        val isSunmi = rbPrinterSunmi.isChecked

        tvPrinterAddrLabel.visibility = if (showAddr) View.VISIBLE else View.GONE
        etPrinterAddr.visibility = if (showAddr) View.VISIBLE else View.GONE

        // The Sunmi printer is fixed to 58mm paper
        rb58mm.isEnabled = !isSunmi
        rb80mm.isEnabled = !isSunmi
        if (isSunmi) rb58mm.isChecked = true
    }

    private fun testConnection() {
        tvResult.text = "测试中..."
        // Host, database and user are trimmed but the password is not, matching saveAllSettings.
        // Nothing is saved by a test.
        val cfg = DbConfig(
            host = etHost.text.toString().trim(),
            database = etDb.text.toString().trim(),
            user = etUser.text.toString().trim(),
            password = etPassword.text.toString()
        )

        // The coroutine is tied to the activity lifecycle. Any exception from the connection
        // attempt is caught by runCatching on the IO thread, and the result is shown on the main
        // thread.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { SqlServerHelper(cfg).testConnection() }
            }
            result.onSuccess { tvResult.text = it }
                .onFailure { tvResult.text = "连接失败：${extractErrorMessage(it)}" }
        }
    }

    /**
     * Walks the cause chain and keeps each distinct non-blank message in order. For example, an
     * outer "Login failed" wrapping "Connection refused" gives "Login failed | Connection
     * refused", and a message repeated by a wrapper appears only once. If no message exists, it
     * falls back to toString(), then to the class name.
     */
    private fun extractErrorMessage(ex: Throwable): String {
        val parts = mutableListOf<String>()
        var cur: Throwable? = ex
        while (cur != null) {
            val m = cur.message?.trim().orEmpty()
            if (m.isNotEmpty() && !parts.contains(m)) parts.add(m)
            cur = cur.cause
        }
        return if (parts.isNotEmpty()) parts.joinToString(" | ") else ex.toString().ifBlank { ex.javaClass.name }
    }

    private fun saveAllSettings() {
        prefs.setDbHost(etHost.text.toString().trim())
        prefs.setDbName(etDb.text.toString().trim())
        prefs.setDbUser(etUser.text.toString().trim())
        prefs.setDbPassword(etPassword.text.toString())

        prefs.setShowProductId(cbShowId.isChecked)
        prefs.setShowName1(cbShowName1.isChecked)
        prefs.setShowName2(cbShowName2.isChecked)
        prefs.setShowImages(cbShowImages.isChecked)

        val type = when {
            rbPrinterLan.isChecked -> "LAN"
            rbPrinterSunmi.isChecked -> "SUNMI"
            else -> "NONE"
        }
        prefs.setPrinterType(type)
        // Any stored address is cleared unless the type is LAN.
        prefs.setPrinterAddress(if (type == "LAN") etPrinterAddr.text.toString().trim() else "")
        // Sunmi always stores 58, whatever width button is checked.
        prefs.setPaperWidthMm(if (type == "SUNMI") 58 else if (rb58mm.isChecked) 58 else 80)

        prefs.setBudgetPrintName2(cbBudgetPrintName2.isChecked)
        prefs.setBudgetPrintZeroPrice(cbBudgetPrintZeroPrice.isChecked)
    }

    private fun restartApp() {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // Without a launch intent the app just closes and nothing relaunches it.
        if (launch == null) {
            finishAffinity()
            System.exit(0)
            return
        }

        // CLEAR_TASK together with NEW_TASK starts the relaunched activity in a fresh task, with
        // no old activities left behind it.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pending = PendingIntent.getActivity(
            this,
            1001,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Relaunch shortly after the process is killed
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is held by AlarmManager, so it outlives the process ended below and fires
        // about 500 ms from now. ELAPSED_REALTIME does not wake the device, so if the device is
        // asleep the relaunch waits until it wakes.
        am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pending)
        finishAffinity()
        System.exit(0)
    }
}
