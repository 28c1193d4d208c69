/*
 * Robolectric tests of the server settings screen against a database server that startDatabase
 * starts for each test instance and stop() closes after each test. The first test types the
 * connection fields with a wrong password and then a right one, clicks the test button each time,
 * and waits for the result label to show the failure text and then the success text. The second
 * test seeds a printer type and changes the printer choices. It then saves and checks the stored
 * preferences and a scheduled alarm. During the save click, a security manager turns the process
 * exit into an exception.
 */
package com.bralavik.ordering.ui

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.bralavik.ordering.R
import com.bralavik.ordering.appContext
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.model.PrinterType
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerSettingsActivityTest {
    private val server = startDatabase(exampleData = false)

    @After
    fun stop() = server.close()

    private fun typeDatabase(activity: ServerSettingsActivity, password: String) {
        // The spaces around the host are deliberate: the save test expects the host to be stored
        // without them. The comma separates host and port, as in SQL Server addresses.
        activity.findViewById<EditText>(R.id.etHost).setText(" 127.0.0.1,${server.port()} ")
        activity.findViewById<EditText>(R.id.etDb).setText("Bralavik_Restaurante")
        activity.findViewById<EditText>(R.id.etUser).setText("sa")
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
    }

    @Test
    fun testsTheConnectionAndReportsTheCauses() {
        val activity = Robolectric.buildActivity(ServerSettingsActivity::class.java).setup().get()
        val result = activity.findViewById<TextView>(R.id.tvResult)
        typeDatabase(activity, "wrong")
        activity.findViewById<View>(R.id.btnTest).performClick()
        // The result is awaited because the label may change only after performClick returns; the
        // cause text that follows the prefix comes from the server's login error.
        waitFor { result.text.startsWith("连接失败：") }
        assertTrue(result.text.contains("Login failed"))
        typeDatabase(activity, "secret")
        activity.findViewById<View>(R.id.btnTest).performClick()
        waitFor { result.text.startsWith("连接成功") }
        assertEquals("连接成功：Bralavik_Restaurante", result.text.toString())
    }

    @Test
    fun savesEverySettingAndSchedulesTheRestart() {
        // The type is stored before the activity is built so that setup reads it. The assertions
        // below expect a stored BT type to show as the Sunmi option, with the 80 mm width
        // disabled.
        AppPrefs(appContext()).setPrinterType("BT")
        val activity = Robolectric.buildActivity(ServerSettingsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<RadioButton>(R.id.rbPrinterSunmi).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.rb80mm).isEnabled)
        // Choosing LAN is expected to reveal the address field and enable the 80 mm width.
        activity.findViewById<RadioButton>(R.id.rbPrinterLan).isChecked = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.etPrinterAddr).visibility)
        assertTrue(activity.findViewById<RadioButton>(R.id.rb80mm).isEnabled)
        activity.findViewById<EditText>(R.id.etPrinterAddr).setText(" 127.0.0.1:9100 ")
        activity.findViewById<RadioButton>(R.id.rb80mm).isChecked = true
        // The leading space in the password must survive: the save test expects it to be stored
        // unchanged, unlike the trimmed host.
        typeDatabase(activity, " secret")

        // The restart ends the process; the host keeps this JVM alive by refusing the exit.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw ExitCalled()
            // Every other permission is allowed, since the default manager could refuse later
            // actions, including the reset to null below.
            override fun checkPermission(perm: java.security.Permission?) = Unit
        })
        val exit = try {
            runCatching { activity.findViewById<View>(R.id.btnSave).performClick() }.exceptionOrNull()
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        val prefs = AppPrefs(appContext())
        assertEquals("127.0.0.1,${server.port()}", prefs.dbHost())
        assertEquals(" secret", prefs.dbPassword())
        val printer = prefs.budgetPrinterConfig()
        assertEquals(Triple(PrinterType.LAN, "127.0.0.1:9100", 80), Triple(printer.type, printer.address, printer.paperWidth))
        // A pending alarm shows that the restart was scheduled before the exit was attempted.
        assertNotNull(shadowOf(appContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm)
        assertTrue(exit is ExitCalled)
    }

    class ExitCalled : SecurityException()
}
