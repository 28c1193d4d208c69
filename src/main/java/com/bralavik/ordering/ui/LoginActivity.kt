/*
 * Runs the login screen: it checks the device licence, loads active users into a spinner, and
 * signs the chosen user in against the database. onCreate wires the listeners, applies localized
 * text, then calls checkLicenseAndContinue, which either sends the device to ActivationActivity or
 * calls loadUsers. The users list shares positions with the spinner rows, so selection, password
 * sync and login all look users up by the spinner's selected position. onResume fetches update
 * info into updateInfo, which drives the version badge and the update dialog that downloads and
 * installs an APK.
 */
package com.bralavik.ordering.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bralavik.ordering.R
import com.bralavik.ordering.data.ActivationApi
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.data.DeviceIdUtil
import com.bralavik.ordering.data.SqlServerHelper
import com.bralavik.ordering.data.UpdateInfo
import com.bralavik.ordering.data.UpdateManager
import com.bralavik.ordering.databinding.ActivityLoginBinding
import com.bralavik.ordering.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: AppPrefs
    /**
     * When this is empty the spinner shows one "-" row, so getOrNull on its position yields null
     * and nothing can be logged in.
     */
    private var users: List<User> = emptyList()
    private var licenseChecked = false
    /**
     * Holds the last result of UpdateManager.check and is null until a check succeeds; a failed
     * check resets it to null.
     */
    private var updateInfo: UpdateInfo? = null
    /**
     * Kept so a later checkUpdateInfo (every onResume) does not stack a second forced dialog on
     * top of one still showing.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * Registered as a field initializer because AndroidX requires registration before the activity
     * starts; only RESULT_OK reloads texts and users, since the database settings may have
     * changed.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            applyUiText()
            loadUsers()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullscreenHelper.apply(this)
        prefs = AppPrefs(this)
        // Set before the change listener is attached, so restoring the saved state does not write
        // it back or clear the password field.
        binding.cbRememberPassword.isChecked = prefs.rememberPasswordEnabled()

        binding.versionWrap.setOnClickListener { onVersionClick() }
        binding.tvVersion.setOnClickListener { onVersionClick() }
        binding.tvVersionNew.setOnClickListener { onVersionClick() }
        binding.btnSettings.setOnClickListener {
            settingsLauncher.launch(Intent(this, ServerSettingsActivity::class.java))
        }
        binding.btnLangZh.setOnClickListener { switchLanguage("zh") }
        binding.btnLangEs.setOnClickListener { switchLanguage("es") }

        binding.spinnerUsers.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                syncPasswordBySelection()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        // Each toggle is saved at once; unchecking also empties the password field through
        // syncPasswordBySelection.
        binding.cbRememberPassword.setOnCheckedChangeListener { _, checked ->
            prefs.saveRememberPasswordEnabled(checked)
            syncPasswordBySelection()
        }

        binding.btnLogin.setOnClickListener {
            // getOrNull covers both a position of -1 (nothing selected) and the "-" placeholder
            // row.
            val selectedUser = users.getOrNull(binding.spinnerUsers.selectedItemPosition)
            if (selectedUser == null) {
                binding.tvLoginResult.text = Lang.chooseUserFirst(prefs)
                return@setOnClickListener
            }
            val password = binding.etPassword.text.toString()
            if (password.isBlank()) {
                binding.tvLoginResult.text = Lang.enterPassword(prefs)
                return@setOnClickListener
            }
            lifecycleScope.launch {
                binding.tvLoginResult.text = Lang.loggingIn(prefs)
                // A null from login becomes an exception with no message, so onFailure falls back
                // to the enter-password text.
                val loginResult = withContext(Dispatchers.IO) {
                    runCatching {
                        SqlServerHelper(prefs.loadDbConfig()).login(selectedUser.loginName, password)
                            ?: throw IllegalStateException()
                    }
                }
                loginResult.onSuccess {
                    // The login name is saved so the next loadUsers preselects this user; the
                    // password is stored only while the checkbox is ticked and is otherwise
                    // cleared for this user.
                    prefs.saveUser(it.userId, it.loginName, it.fullName)
                    prefs.saveSelectedLoginName(selectedUser.loginName)
                    if (binding.cbRememberPassword.isChecked) {
                        prefs.saveRememberedPassword(selectedUser.loginName, password)
                    } else {
                        prefs.clearRememberedPassword(selectedUser.loginName)
                    }
                    startActivity(Intent(this@LoginActivity, DeskHallActivity::class.java))
                    // Finishing removes the login screen, so Back from the next screen does not
                    // return here.
                    finish()
                }.onFailure {
                    binding.tvLoginResult.text = it.message ?: Lang.enterPassword(prefs)
                }
            }
        }

        // Text is applied first because checkLicenseAndContinue may finish this activity
        // immediately.
        applyUiText()
        checkLicenseAndContinue()
    }

    override fun onResume() {
        super.onResume()
        FullscreenHelper.apply(this)
        // Runs on every resume, including right after onCreate, so update state is refreshed
        // whenever the screen returns.
        refreshVersionUi()
        checkUpdateInfo()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            FullscreenHelper.apply(this)
        }
    }

    /**
     * Three outcomes: with no local registration the device goes straight to activation; if the
     * online check fails or reports "registered", users are loaded; any other status clears the
     * registration and opens activation.
     */
    private fun checkLicenseAndContinue() {
        val deviceId = DeviceIdUtil.getDeviceId(this)
        if (!prefs.isRegisteredLocally(deviceId)) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }
        lifecycleScope.launch {
            binding.tvLoginResult.text = Lang.checkingLicense(prefs)
            val check = withContext(Dispatchers.IO) {
                runCatching { ActivationApi.check(deviceId) }
            }.getOrNull()

            // Online check failed: rely on the local registration
            if (check == null) {
                licenseChecked = true
                binding.tvLoginResult.text = ""
                loadUsers()
                return@launch
            }
            // Compared in lower case, so "Registered" or "REGISTERED" both pass.
            if (check.status.lowercase() == "registered") {
                prefs.saveRegistrationRegistered(deviceId)
                licenseChecked = true
                binding.tvLoginResult.text = ""
                loadUsers()
                return@launch
            }
            prefs.clearRegistration()
            startActivity(Intent(this@LoginActivity, ActivationActivity::class.java))
            finish()
        }
    }

    /**
     * Reruns the licence check, which in turn reloads the user list under the new language.
     */
    private fun switchLanguage(lang: String) {
        prefs.saveLanguage(lang)
        applyUiText()
        checkLicenseAndContinue()
    }

    private fun applyUiText() {
        binding.etPassword.hint = Lang.password(prefs)
        binding.cbRememberPassword.text = Lang.rememberPassword(prefs)
        binding.btnLogin.text = Lang.login(prefs)
        binding.tvLoginResult.text = ""
        binding.tvFooter.text = Lang.loginFooter(prefs)
        refreshVersionUi()
        binding.btnSettings.setImageResource(R.drawable.ic_settings_gear)
        // The active language button is fully opaque and the other is dimmed to 0.55.
        val es = Lang.isEs(prefs)
        binding.btnLangZh.alpha = if (es) 0.55f else 1f
        binding.btnLangEs.alpha = if (es) 1f else 0.55f
    }

    private fun refreshVersionUi() {
        binding.tvVersion.text = "版本 ${UpdateManager.getLocalVersionName(this)}"
        // The new-version marker shows only when an update was fetched and is newer than the
        // installed version.
        if (updateInfo != null && UpdateManager.hasNewVersion(this, updateInfo!!)) {
            binding.tvVersionNew.visibility = View.VISIBLE
        } else {
            binding.tvVersionNew.visibility = View.GONE
        }
    }

    private fun checkUpdateInfo() {
        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                runCatching { UpdateManager.check() }
            }.getOrNull()
            updateInfo = info
            refreshVersionUi()
            // Auto-shown only for a forced, newer update while no update dialog is already
            // visible.
            if (info?.force == true && UpdateManager.hasNewVersion(this@LoginActivity, info) && updateDialog?.isShowing != true) {
                showUpdateDialog(info, force = true)
            }
        }
    }

    /**
     * Manual tap: without newer update info it only shows a toast; otherwise it opens the dialog
     * and keeps the server's force flag.
     */
    private fun onVersionClick() {
        val info = updateInfo
        if (info == null || !UpdateManager.hasNewVersion(this, info)) {
            Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            return
        }
        showUpdateDialog(info, force = info.force)
    }

    private fun showUpdateDialog(info: UpdateInfo, force: Boolean) {
        val message = buildString {
            append("发现新版本：")
            append(info.versionName)
            if (info.message.isNotBlank()) {
                append("\n\n")
                append(info.message)
            }
        }
        // With force set there is no cancel button and back or outside taps do nothing, so
        // updating is the only way out.
        updateDialog = AlertDialog.Builder(this)
            .setTitle("在线更新")
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ ->
                lifecycleScope.launch {
                    binding.tvLoginResult.text = "正在下载更新..."
                    // The download runs on the IO dispatcher and installation on the main thread;
                    // each step reports its own failure text in the result label.
                    val apk = withContext(Dispatchers.IO) {
                        runCatching { UpdateManager.downloadApk(this@LoginActivity, info.apkUrl) }
                    }
                    apk.onSuccess {
                        binding.tvLoginResult.text = "下载完成，正在安装..."
                        runCatching { UpdateManager.installApk(this@LoginActivity, it) }
                            .onFailure { e -> binding.tvLoginResult.text = e.message ?: "更新安装失败" }
                    }.onFailure {
                        binding.tvLoginResult.text = it.message ?: "更新下载失败"
                    }
                }
            }
            .apply {
                if (!force) setNegativeButton("取消", null)
            }
            .setCancelable(!force)
            .show()
    }

    private fun loadUsers() {
        lifecycleScope.launch {
            binding.tvLoginResult.text = ""
            // A failed query is treated as an empty list, and the exception message, if any, is
            // shown in place of the no-users text.
            val usersResult = withContext(Dispatchers.IO) {
                runCatching { SqlServerHelper(prefs.loadDbConfig()).activeUsers() }
            }
            users = usersResult.getOrDefault(emptyList())
            if (users.isEmpty()) {
                binding.tvLoginResult.text = usersResult.exceptionOrNull()?.message ?: Lang.noUsers(prefs)
                // The placeholder keeps the spinner non-empty while users stays empty, so login is
                // refused.
                binding.spinnerUsers.adapter = ArrayAdapter(
                    this@LoginActivity,
                    android.R.layout.simple_spinner_item,
                    listOf("-")
                ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                return@launch
            }
            binding.spinnerUsers.adapter = ArrayAdapter(
                this@LoginActivity,
                android.R.layout.simple_spinner_item,
                users.map { if (it.fullName.isBlank()) it.loginName else "${it.fullName} (${it.loginName})" }
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

            val savedSelected = prefs.selectedLoginName()
            // A saved name that is missing from the list, or none at all, falls back to the first
            // user.
            val index = users.indexOfFirst { it.loginName == savedSelected }.let { if (it < 0) 0 else it }
            binding.spinnerUsers.setSelection(index)
            // Called directly so the password field matches the chosen user without relying on the
            // selection listener firing.
            syncPasswordBySelection()
        }
    }

    private fun syncPasswordBySelection() {
        // Returns without touching the field when no real user is selected.
        val selected = users.getOrNull(binding.spinnerUsers.selectedItemPosition) ?: return
        if (binding.cbRememberPassword.isChecked) {
            binding.etPassword.setText(prefs.rememberedPassword(selected.loginName))
        } else {
            binding.etPassword.setText("")
        }
    }
}
