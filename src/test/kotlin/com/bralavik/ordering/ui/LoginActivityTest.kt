/*
 * Covers LoginActivity's routing and sign-in. An unregistered device is sent to activation at
 * once. A registered one loads two users into the spinner, restores the remembered user and
 * password, and rejects empty and wrong passwords. Switching to Spanish reloads the spinner, and a
 * correct login with remember-password off opens DeskHallActivity, saves the user and clears that
 * user's remembered password. Each test builds its own database, which stop closes.
 */
package com.bralavik.ordering.ui

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.bralavik.ordering.R
import com.bralavik.ordering.registerDevice
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.useLocalDatabase
import com.bralavik.ordering.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = startDatabase()

    @After
    fun stop() = server.close()

    @Test
    fun anUnregisteredDeviceGoesToActivation() {
        useLocalDatabase(server.port())
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The redirect happens during setup, so nothing needs waiting for before the next started
        // activity is read.
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRegisteredDeviceLogsInWhenTheLicenceServerCantBeReached() {
        val prefs = useLocalDatabase(server.port())
        registerDevice(prefs)
        prefs.saveSelectedLoginName("luis")
        prefs.saveRememberedPassword("luis", "abcd")
        prefs.saveRememberPasswordEnabled(true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.spinnerUsers)
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val result = activity.findViewById<TextView>(R.id.tvLoginResult)
        val login = activity.findViewById<Button>(R.id.btnLogin)
        // Two users are loaded. The remembered "luis" is at position 1 and his saved password is
        // filled in.
        waitFor { spinner.adapter?.count == 2 }
        assertEquals("版本 1.0", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("abcd", password.text.toString())

        spinner.setSelection(0)
        // Idling the main looper lets the spinner's selection listener run. For ana nothing
        // remembered is filled in.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        password.setText("")
        login.performClick()
        // An empty password is refused at once, with no login attempt.
        assertEquals(Lang.enterPassword(prefs), result.text.toString())
        password.setText("nope")
        login.performClick()
        // A wrong password first shows the logging-in text and then ends with the same
        // enter-password message. No next activity is started.
        waitFor { result.text.toString() != Lang.loggingIn(prefs) }
        assertEquals(Lang.enterPassword(prefs), result.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<View>(R.id.btnLangEs).performClick()
        assertEquals("Entrar", login.text.toString())
        // The language change reloads the spinner, so the user has to be selected again
        // afterwards.
        waitFor { spinner.adapter?.count == 2 }
        spinner.setSelection(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Remember-password is switched off before the successful login, so ana's remembered
        // password ends up empty.
        activity.findViewById<CheckBox>(R.id.cbRememberPassword).isChecked = false
        password.setText("1234")
        login.performClick()
        waitFor { activity.isFinishing }
        assertEquals(DeskHallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After the login the prefs hold ana's login name and her user id 1.
        assertEquals("ana" to 1, prefs.loginName() to prefs.userId())
        assertEquals("", prefs.rememberedPassword("ana"))
    }
}
