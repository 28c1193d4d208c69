/*
 * UpdateManager reads a remote version JSON, compares its versionCode with the installed one,
 * downloads the APK to app-specific external storage and opens the system installer for it.
 * Callers run check, then hasNewVersion, then downloadApk, then installApk, passing the returned
 * UpdateInfo and File along. The object keeps no state, and each network call opens and closes its
 * own connection.
 */
package com.bralavik.ordering.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object UpdateManager {
    const val VERSION_URL = "https://updates.example/pos_update/pda/version.json"

    /**
     * 从远程读取版本信息；版本号有效且有下载地址时返回 UpdateInfo，否则返回 null。
     */
    @Throws(IOException::class, JSONException::class)
    fun check(): UpdateInfo? {
        val url = URL(VERSION_URL)
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
        }

        // The finally block disconnects even when reading fails or JSONException is thrown, and
        // both exceptions reach the caller.
        return try {
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            // 统一解析
            val obj = JSONObject(json)
            // 兼容多套字段名（versionCode/version_code/code 等）
            val code = when {
                obj.has("versionCode") -> obj.optInt("versionCode", 0)
                obj.has("version_code") -> obj.optInt("version_code", 0)
                obj.has("code")        -> obj.optInt("code", 0)
                else -> 0
            }
            val name = when {
                obj.has("versionName") -> obj.optString("versionName", "")
                obj.has("version_name") -> obj.optString("version_name", "")
                obj.has("version")      -> obj.optString("version", "")
                else -> ""
            }
            val apkUrl = when {
                obj.has("apkUrl") -> obj.optString("apkUrl", "")
                obj.has("apk_url") -> obj.optString("apk_url", "")
                obj.has("url")     -> obj.optString("url", "")
                else -> ""
            }
            // This returns null before the description and force flag are read. A missing name
            // falls back to the code, so code 42 with no name gives "42".
            if (code <= 0 || apkUrl.isBlank()) return null
            val desc = when {
                obj.has("message") -> obj.optString("message", "")
                obj.has("desc")    -> obj.optString("desc", "")
                obj.has("content") -> obj.optString("content", "")
                else -> ""
            }
            val force = obj.optBoolean("force", false) // 可选

            UpdateInfo(
                name.ifBlank { code.toString() },
                code,
                apkUrl,
                desc,
                force
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 本地版本号（versionCode）
     */
    fun getLocalVersionCode(context: Context): Int {
        val pm = context.packageManager
        val pkg = pm.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Casting to Int keeps only the low 32 bits of longVersionCode.
            pkg.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pkg.versionCode
        }
    }

    /**
     * 本地版本名（用来显示或做人类可读对比）
     */
    fun getLocalVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * 远程是否有新版本（基于 versionCode）
     */
    fun hasNewVersion(context: Context, info: UpdateInfo): Boolean =
        info.versionCode > getLocalVersionCode(context)

    /**
     * 下载 APK 到应用专属目录，并返回文件
     */
    @Throws(IOException::class)
    fun downloadApk(context: Context, apkUrl: String): File {
        // The fixed file name means each download overwrites the previous APK.
        val target = File(context.getExternalFilesDir(null), "bralavik_update.apk")
        val url = URL(apkUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
            useCaches = false
        }
        try {
            // The stream is copied in full before the file is returned, and any IOException
            // propagates after disconnect.
            conn.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            return target
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 唤起系统安装器。
     */
    fun installApk(context: Context, file: File) {
        val authority = "${context.packageName}.fileprovider"
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's directory.
        val uri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
