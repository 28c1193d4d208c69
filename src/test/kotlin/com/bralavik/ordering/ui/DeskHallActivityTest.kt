/*
 * Drives DeskHallActivity against a fresh database for each test. It checks zone buttons, desk
 * tiles with their state, amount and open time, the periodic reload and zone filtering. It also
 * checks that tapping a desk starts OrderActivity with that desk's id and number, and that logout
 * clears the user and opens LoginActivity. Tiles are read through the tile helper, because
 * RecyclerView view holders exist only after a measure and layout pass.
 */
package com.bralavik.ordering.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralavik.ordering.R
import com.bralavik.ordering.config
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.startDatabase
import com.bralavik.ordering.useLocalDatabase
import com.bralavik.ordering.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeskHallActivityTest {
    private val server = startDatabase()

    @After
    fun stop() = server.close()

    /**
     * Measures and lays the list out at a fixed 1000×2000 size before each lookup. Without that
     * pass, findViewHolderForAdapterPosition returns null and the `!!` throws.
     */
    private fun tile(rv: RecyclerView, position: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 2000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun listsZonesAndDesksFiltersByZoneAndOpensADesk() {
        val prefs = useLocalDatabase(server.port())
        val db = SqlServerHelper(server.config())
        // Desk 2 gets a €12.00 paella, so it shows as busy while desk 1 stays free.
        db.addProductToDesk(2, 1, "ana", db.products(2, 1, "paella").single(), null, 0.0)
        val activity = Robolectric.buildActivity(DeskHallActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvDesks)
        val zones = activity.findViewById<android.widget.LinearLayout>(R.id.zoneContainer)
        // There are four desks in total. The zone bar has three buttons: the all-zones button
        // first, then one per zone.
        waitFor { rv.adapter!!.itemCount == 4 && zones.childCount == 3 }
        assertEquals(listOf("全部", "Sala", "Terraza"), (0 until 3).map { (zones.getChildAt(it) as Button).text.toString() })

        val free = tile(rv, 0)
        assertEquals("S1", free.findViewById<TextView>(R.id.tvDeskNo).text.toString())
        assertEquals(Lang.emptyDesk(prefs), free.findViewById<TextView>(R.id.tvDeskState).text.toString())
        val busy = tile(rv, 1)
        assertEquals("€12.00", busy.findViewById<TextView>(R.id.tvAmount).text.toString())
        // Only the length is checked, because the open time shown depends on when the line was
        // added. It must be five characters.
        assertEquals(5, busy.findViewById<TextView>(R.id.tvOpenTime).text.length)

        // While the screen is resumed it reloads every 5 seconds.
        db.addProductToDesk(1, 1, "ana", db.products(1, 1, "agua").single(), null, 0.0)
        // Advancing the main looper by 5 seconds fires the reload that is scheduled while the
        // activity is resumed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        waitFor { tile(rv, 0).findViewById<TextView>(R.id.tvAmount).text.toString() == "€1.50" }

        // Child 2 is the Terraza button, which leaves its two desks, with T1 first.
        zones.getChildAt(2).performClick()
        waitFor { rv.adapter!!.itemCount == 2 }
        assertEquals("T1", tile(rv, 0).findViewById<TextView>(R.id.tvDeskNo).text.toString())

        tile(rv, 0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, next.component!!.className)
        // The tapped tile passes the desk id (3 for T1) and its number as intent extras.
        assertEquals(3, next.getIntExtra("deskId", 0))
        assertEquals("T1", next.getStringExtra("deskNo"))
    }

    @Test
    fun logoutClearsTheUserAndOpensLogin() {
        val prefs = useLocalDatabase(server.port())
        prefs.saveUser(1, "ana", "Ana")
        val activity = Robolectric.buildActivity(DeskHallActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        // A user id of 0 is how the saved user reads once cleared.
        assertEquals(0, prefs.userId())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(true, activity.isFinishing)
    }
}
