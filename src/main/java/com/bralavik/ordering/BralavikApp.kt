/*
 * Binds the printer helper once, when the application process starts, before any screen uses it.
 */
package com.bralavik.ordering

import android.app.Application
import com.bralavik.ordering.printing.SunmiPrinterHelper

class BralavikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SunmiPrinterHelper.bind(this)
    }
}
