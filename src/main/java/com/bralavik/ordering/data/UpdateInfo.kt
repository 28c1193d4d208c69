/*
 * Holds a version name, code and APK URL; message defaults to empty and force to false.
 */
package com.bralavik.ordering.data

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val apkUrl: String,
    val message: String = "",
    val force: Boolean = false,
)
