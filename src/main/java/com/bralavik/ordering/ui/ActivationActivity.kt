/*
 * Checks whether this device is activated and, once it is, hands off to LoginActivity. The device
 * identifier is shown on screen, and the UI text can be switched between two languages. A status
 * lookup runs once when the screen opens and again on each button press. Both lookups go through
 * requestStatus, which runs the network call off the main thread and then saves or clears the
 * stored registration depending on the returned status.
 */
package com.bralavik.ordering.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.data.ActivationApi
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.DeviceIdUtil
import com.bralavik.ordering.databinding.ActivityActivationBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityActivationBinding
    private lateinit var prefs: AppPrefs
    lateinit var deviceId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullscreenHelper.apply(this)

        prefs = AppPrefs(this)
        deviceId = DeviceIdUtil.getDeviceId(this)

        binding.btnLangZh.setOnClickListener { switchLanguage("zh") }
        binding.btnLangEs.setOnClickListener { switchLanguage("es") }

        // 在线激活 -> 查询激活状态
        binding.btnActivate.setOnClickListener {
            requestStatus(isAutoCheck = false)
        }

        // UI 初始渲染
        binding.tvDeviceIdValue.text = deviceId
        // Must run after prefs is assigned, since every label is looked up through it.
        applyUiText()

        // 进入后自动检查一次状态
        requestStatus(isAutoCheck = true)
    }

    override fun onResume() {
        super.onResume()
        FullscreenHelper.apply(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) FullscreenHelper.apply(this)
    }

    private fun switchLanguage(lang: String) {
        // Saved before redrawing because applyUiText reads the language back from prefs.
        prefs.saveLanguage(lang)
        applyUiText()
    }

    private fun applyUiText() {
        binding.tvTitle.text = Lang.activationTitle(prefs)
        binding.tvDesc.text = Lang.activationDesc(prefs)
        binding.tvDeviceIdLabel.text = Lang.deviceIdLabel(prefs)
        binding.btnActivate.text = Lang.onlineActivate(prefs)
        val hint = Lang.activationHint(prefs)
        binding.tvHint.text = hint
        // GONE rather than INVISIBLE, so a blank hint takes no space in the layout.
        binding.tvHint.visibility = if (hint.isBlank()) android.view.View.GONE else android.view.View.VISIBLE

        val isEs = Lang.isEs(prefs)
        // Dims the inactive language button: with Spanish active, the Chinese button is drawn at
        // 0.55 and the Spanish one at 1.0.
        binding.btnLangZh.alpha = if (isEs) 0.55f else 1.0f
        binding.btnLangEs.alpha = if (isEs) 1.0f else 0.55f
    }

    private fun requestStatus(isAutoCheck: Boolean) {
        lifecycleScope.launch {
            // Disabled during the lookup so a second press cannot start a parallel check; it is
            // re-enabled before the result is handled, on success and failure alike.
            binding.btnActivate.isEnabled = false
            binding.tvStatus.text = if (isAutoCheck) Lang.checkingLicense(prefs) else Lang.activating(prefs)

            val result = withContext(Dispatchers.IO) {
                // Any exception from the call becomes a failed Result instead of escaping the
                // coroutine.
                runCatching { ActivationApi.check(deviceId) }
            }

            binding.btnActivate.isEnabled = true

            val activation = result.getOrNull()
            if (activation == null) {
                val msg = result.exceptionOrNull()?.message ?: Lang.activationFailed(prefs)
                binding.tvStatus.text = msg
                return@launch
            }

            // Lowercasing makes the match case-insensitive, so "REGISTERED" is treated as
            // "registered".
            when (activation.status.lowercase()) {
                "registered" -> {
                    prefs.saveRegistrationRegistered(deviceId)
                    binding.tvStatus.text = Lang.activationOk(prefs)
                    startActivity(Intent(this@ActivationActivity, LoginActivity::class.java))
                    // Finishing removes this screen from the back stack, so Back from login does
                    // not return here.
                    finish()
                }

                "blocked" -> {
                    prefs.clearRegistration()
                    binding.tvStatus.text = Lang.blockedHint(prefs)
                }

                else -> {
                    // unregistered or any other status
                    prefs.clearRegistration()
                    // The server's message is preferred; the localized hint is used only when it
                    // is blank.
                    binding.tvStatus.text = activation.message.ifBlank { Lang.unregisteredHint(prefs) }
                }
            }
        }
    }
}
