/*
 * Asks a remote activation endpoint whether a device id is activated, and turns its JSON reply
 * into an ActivationResult. check sends one blocking GET with the id URL-encoded as a query
 * parameter. It reads the body from either the success or the error stream, and disconnects in
 * finally even when parsing throws.
 */
package com.bralavik.ordering.data

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object ActivationApi {
    private const val API_URL = "https://activation.example/activate.php"

    data class ActivationResult(
        val success: Boolean,
        val status: String,
        val message: String,
        val deviceId: String
    )

    fun check(deviceId: String): ActivationResult {
        val encodedId = URLEncoder.encode(deviceId, "UTF-8")
        val url = URL("$API_URL?device_id=$encodedId")

        /**
         * Each 3-second timeout surfaces as an exception to the caller rather than as a result.
         */
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 3000
            readTimeout = 3000
            useCaches = false
            doInput = true
        }

        try {
            val code = conn.responseCode
            // Non-2xx codes read the error stream so the server's JSON can still be parsed; a null
            // stream gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""

            // A body that is not a JSON object makes this throw, and the exception leaves check
            // uncaught.
            val json = JSONObject(body)
            // Missing fields fall back to defaults; e.g. a 500 reply of {} gives success false,
            // status "error" and message "HTTP 500", and deviceId echoes the argument.
            return ActivationResult(
                success = json.optBoolean("success", false),
                status = json.optString("status", "error"),
                message = json.optString("message", if (code !in 200..299) "HTTP $code" else ""),
                deviceId = json.optString("device_id", deviceId)
            )
        } finally {
            conn.disconnect()
        }
    }
}
