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
    fail("condition not met in $timeoutMs ms")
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
