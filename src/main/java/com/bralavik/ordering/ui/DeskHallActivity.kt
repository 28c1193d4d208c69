/*
 * Shows the hall's desks in a four-column grid, filtered by zone, and opens OrderActivity for a
 * tapped desk. Zone buttons store the chosen zone in currentZonaId, and the refresh button, the
 * 5-second timer and the return from an order screen all reload with that zone. The timer runs
 * only between onResume and onPause. Database queries run on the IO dispatcher inside
 * lifecycleScope, and their results are applied back on the main thread.
 */
package com.bralavik.ordering.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.databinding.ActivityDeskHallBinding
import com.bralavik.ordering.model.Zone
import com.bralavik.ordering.ui.adapter.DeskAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskHallActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDeskHallBinding
    private lateinit var prefs: AppPrefs
    lateinit var db: SqlServerHelper
    private lateinit var deskAdapter: DeskAdapter
    /**
     * Null means no zone filter, as set by the All button; every refresh path reloads with this
     * value.
     */
    private var currentZonaId: Int? = null
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadDesks(currentZonaId)
            // Reschedules itself, so the 5-second loop continues until onPause removes the
            // callback; onResume posts it with no delay, giving an immediate reload on each
            // resume.
            refreshHandler.postDelayed(this, 5000)
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts; it reloads the
     * current zone whatever result the order screen returns.
     */
    private val orderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadDesks(currentZonaId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeskHallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullscreenHelper.apply(this)
        prefs = AppPrefs(this)
        db = SqlServerHelper(prefs.loadDbConfig())

        // Passes the tapped desk's id and number as extras, launching through orderLauncher so the
        // grid reloads on return.
        deskAdapter = DeskAdapter(emptyList(), prefs) { desk ->
            val intent = Intent(this, OrderActivity::class.java)
                .putExtra("deskId", desk.deskId)
                .putExtra("deskNo", desk.deskNo)
            orderLauncher.launch(intent)
        }

        binding.rvDesks.layoutManager = GridLayoutManager(this, 4)
        binding.rvDesks.adapter = deskAdapter

        binding.btnRefresh.setOnClickListener { loadDesks(currentZonaId) }
        binding.btnLogout.setOnClickListener {
            prefs.clearUser()
            // CLEAR_TOP removes activities above an existing LoginActivity, and finish() also
            // removes this one so back does not return here.
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }

        applyUiText()
        loadZonesAndDesks(null)
    }

    override fun onResume() {
        super.onResume()
        FullscreenHelper.apply(this)
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) FullscreenHelper.apply(this)
    }

    private fun applyUiText() {
        binding.tvTitle.text = Lang.deskHall(prefs)
        binding.btnLogout.text = Lang.logout(prefs)
    }

    private fun loadZonesAndDesks(selectedZonaId: Int?) {
        lifecycleScope.launch {
            // runCatching turns any zone-query failure into an empty list, leaving only the All
            // button.
            val zones = withContext(Dispatchers.IO) { runCatching { db.zones() }.getOrDefault(emptyList()) }
            renderZones(zones)
            loadDesks(selectedZonaId)
        }
    }

    private fun renderZones(zones: List<Zone>) {
        // Cleared first so a repeated render does not append duplicate buttons.
        binding.zoneContainer.removeAllViews()
        val allButton = Button(this).apply {
            text = Lang.all(prefs)
            setOnClickListener { currentZonaId = null; loadDesks(null) }
        }
        binding.zoneContainer.addView(allButton)
        for (zone in zones) {
            binding.zoneContainer.addView(Button(this).apply {
                text = zone.zonaName
                setOnClickListener { currentZonaId = zone.zonaId; loadDesks(zone.zonaId) }
            })
        }
    }

    private fun loadDesks(zonaId: Int?) {
        lifecycleScope.launch {
            binding.tvTitle.text = Lang.deskHall(prefs)
            // Errors also become an empty list, so a failed query shows the no-desk message, the
            // same as a zone with no desks.
            val desks = withContext(Dispatchers.IO) { runCatching { db.desks(zonaId) }.getOrDefault(emptyList()) }
            deskAdapter.submitList(desks)
            binding.tvEmpty.text = if (desks.isEmpty()) Lang.noDesk(prefs) else ""
        }
    }
}
