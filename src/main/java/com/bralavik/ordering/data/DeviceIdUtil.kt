/*
 * Returns the platform's ANDROID_ID, trimmed, or the fixed "UNKNOWN_DEVICE" when that is null or
 * blank, so all such devices share one id.
 */
package com.bralavik.ordering.data

import android.content.Context
import android.provider.Settings

object DeviceIdUtil {
    fun getDeviceId(context: Context): String {
        val rawId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim()

        return if (!rawId.isNullOrBlank()) {
            rawId
        } else {
            "UNKNOWN_DEVICE"
        }
    }
}
