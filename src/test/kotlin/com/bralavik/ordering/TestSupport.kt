package com.bralavik.ordering

import android.content.Context
import android.os.Looper
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.DeviceIdUtil
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; coroutines on Dispatchers.IO finish on their own threads. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $timeoutMs ms (latest toast: ${latestToast()})")
}

fun appContext(): Context = RuntimeEnvironment.getApplication()

/** Points the app at this machine: the database at [dbPort] on 127.0.0.1 (a closed port when none runs). */
fun useLocalDatabase(dbPort: Int = 1, database: String = "Bralavik_Restaurante", user: String = "sa", password: String = "secret"): AppPrefs {
    val prefs = AppPrefs(appContext())
    prefs.setDbHost("127.0.0.1,$dbPort")
    prefs.setDbName(database)
    prefs.setDbUser(user)
    prefs.setDbPassword(password)
    return prefs
}

/** A device registered locally, as an activated device is. */
fun registerDevice(prefs: AppPrefs) = prefs.saveRegistrationRegistered(DeviceIdUtil.getDeviceId(appContext()))

fun latestDialog(): android.app.AlertDialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog

fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

/** Taps row [index] of a dialog's item list (plain or multi-choice). */
fun android.app.AlertDialog.tapItem(index: Int) {
    val list = listView
    list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types [text] into the dialog's [n]-th EditText and presses its positive button. */
fun android.app.AlertDialog.enter(vararg texts: String) {
    val edits = mutableListOf<android.widget.EditText>()
    fun collect(v: android.view.View) {
        if (v is android.widget.EditText) edits += v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(window!!.decorView)
    texts.forEachIndexed { i, t -> edits[i].setText(t) }
    getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
