/*
 * Runs the login and activation screens against WebStandIns, which the HTTPS licence and update
 * calls reach. The web object is built per test and closed in stop. Its versionCode and force
 * fields are set before a LoginActivity is built and decide which update check result that screen
 * sees. One test follows login to activation and a refused activation. The others cover an offered
 * update that downloads and launches the installer, the up-to-date toast and a forced update
 * dialog.
 */
package com.bralavik.ordering.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bralavik.ordering.R
import com.bralavik.ordering.data.DeviceIdUtil
import com.bralavik.ordering.latestDialog
import com.bralavik.ordering.latestToast
import com.bralavik.ordering.registerDevice
import com.bralavik.ordering.useLocalDatabase
import com.bralavik.ordering.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.web.WebStandIns

/** Through the licence and update stand-ins that the code's https hosts reach on this machine. */
@RunWith(RobolectricTestRunner::class)
class LicenceAndUpdateTest {
    private val web = WebStandIns()

    @After
    fun stop() = web.close()

    @Test
    fun theLicenceServerRefusesAndActivationShowsIt() {
        val prefs = useLocalDatabase()
        // Even with the device registered in prefs, the login screen is expected to finish and
        // send the user to activation, and the device id is not registered locally afterwards.
        registerDevice(prefs)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { login.isFinishing }
        assertEquals(ActivationActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val deviceId = DeviceIdUtil.getDeviceId(login)
        assertFalse(prefs.isRegisteredLocally(deviceId))

        val activation = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val button = activation.findViewById<Button>(R.id.btnActivate)
        val status = activation.findViewById<TextView>(R.id.tvStatus)
        // The activation screen must report the refusal as "Device <id> is not registered" both
        // before and after the tap. The button comes back enabled after each attempt.
        waitFor { button.isEnabled && status.text.toString() == "Device $deviceId is not registered" }
        button.performClick()
        waitFor { button.isEnabled && status.text.toString() == "Device $deviceId is not registered" }
        assertFalse(prefs.isRegisteredLocally(deviceId))
        assertFalse(activation.isFinishing)
    }

    @Test
    fun aNewerVersionIsOfferedDownloadedAndInstalled() {
        // A version code of 2 is offered, so the login screen shows tvVersionNew.
        web.versionCode = 2
        val prefs = useLocalDatabase()
        registerDevice(prefs)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val newVersion = login.findViewById<TextView>(R.id.tvVersionNew)
        waitFor { newVersion.visibility == View.VISIBLE }
        login.findViewById<View>(R.id.tvVersion).performClick()
        val dialog = latestDialog()
        assertEquals("在线更新", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download runs off the main thread, so the test waits for the install intent.
        // peekNextStartedActivity checks it without taking it off the queue.
        waitFor { shadowOf(login).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(login).nextStartedActivity
        // The APK is handed over as a content URI through the app's FileProvider authority with
        // the package-archive MIME type.
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.bralavik.ordering.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file is stored as bralavik_update.apk in the app's external files dir and
        // holds exactly the bytes served.
        assertEquals("update package", File(login.getExternalFilesDir(null), "bralavik_update.apk").readText())
    }

    @Test
    fun aForcedUpdateCantBeCancelledAndNoNewerVersionSaysSo() {
        val prefs = useLocalDatabase()
        registerDevice(prefs)
        val current = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The version tap comes only after the login screen has written its result text. With the
        // default version on offer, the tap toasts that the app is already up to date.
        waitFor { current.findViewById<TextView>(R.id.tvLoginResult).text.isNotEmpty() }
        current.findViewById<View>(R.id.tvVersion).performClick()
        assertEquals("当前已是最新版本", latestToast())

        web.versionCode = 3
        // Version 3 with force set must open the update dialog by itself. That dialog cannot be
        // cancelled and has its negative button hidden.
        web.force = true
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = latestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(login.findViewById<View>(R.id.tvVersionNew).visibility == View.VISIBLE)
    }
}
