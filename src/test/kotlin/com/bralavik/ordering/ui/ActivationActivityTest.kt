/*
 * Drives ActivationActivity under Robolectric with a fixed device id and no reachable licence
 * server. It checks the device id, the title and the language buttons. It then checks that a
 * failed activation leaves the device unregistered and the screen open. All checks run in one
 * test, in order, on one activity instance.
 */
package com.bralavik.ordering.ui

import android.provider.Settings
import android.view.View
import com.bralavik.ordering.appContext
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    @Test
    fun showsDeviceIdSwitchesLanguageAndStaysUnregisteredWithoutLicenceServer() {
        // The id is written before the activity is built, so the screen reads "dev-42" when it is
        // created; the assertion below compares against that exact value.
        Settings.Secure.putString(appContext().contentResolver, Settings.Secure.ANDROID_ID, "dev-42")
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val prefs = AppPrefs(activity)
        val status = activity.findViewById<android.widget.TextView>(com.bralavik.ordering.R.id.tvStatus)
        val button = activity.findViewById<android.widget.Button>(com.bralavik.ordering.R.id.btnActivate)

        assertEquals("dev-42", activity.findViewById<android.widget.TextView>(com.bralavik.ordering.R.id.tvDeviceIdValue).text.toString())
        assertEquals(Lang.activationTitle(prefs), activity.findViewById<android.widget.TextView>(com.bralavik.ordering.R.id.tvTitle).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(com.bralavik.ordering.R.id.tvHint).visibility)

        activity.findViewById<View>(com.bralavik.ordering.R.id.btnLangEs).performClick()
        assertEquals("Activar en línea", button.text.toString())
        // Spanish was just chosen, so the Chinese button is the unselected one and sits at alpha
        // 0.55.
        assertEquals(0.55f, activity.findViewById<View>(com.bralavik.ordering.R.id.btnLangZh).alpha)
        activity.findViewById<View>(com.bralavik.ordering.R.id.btnLangZh).performClick()
        assertEquals("在线激活", button.text.toString())

        // The licence server can't be reached: the failure shows, the device stays unregistered.
        waitFor { button.isEnabled }
        // The first wait lets the button become enabled before it is clicked.
        button.performClick()
        // The click starts an activation attempt. Waiting for the button to be enabled again marks
        // the end of that attempt, so the status asserts below see its final text and not
        // Lang.activating.
        waitFor { button.isEnabled }
        assertTrue(status.text.isNotBlank())
        assertFalse(status.text.toString() == Lang.activating(prefs))
        assertFalse(prefs.isRegisteredLocally("dev-42"))
        assertFalse(activity.isFinishing)
        // Only a failed attempt is exercised, so no next activity is expected.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
