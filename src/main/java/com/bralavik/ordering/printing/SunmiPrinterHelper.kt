/*
 * Prints bitmaps through a printer service reached over an Android service binding. The shared
 * volatile service field holds the connected proxy: bind fills it through callbacks without
 * waiting, and getServiceSync reuses it or binds and blocks until it is set. printBitmap58 gets
 * the service, scales the bitmap to a width of 404, then calls init, alignment, print and line
 * feed in that order. The binding flag lets bind skip a request while one is pending.
 */
package com.bralavik.ordering.printing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import woyou.aidlservice.jiuiv5.IWoyouService

object SunmiPrinterHelper {
    private const val SUNMI_PACKAGE = "woyou.aidlservice.jiuiv5"
    private const val SUNMI_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

    @Volatile
    private var service: IWoyouService? = null

    @Volatile
    private var binding = false

    fun bind(context: Context) {
        // Returning early when connected or already binding keeps repeated calls from registering
        // extra connections.
        if (service != null || binding) return
        binding = true
        val intent = Intent(SUNMI_ACTION).setPackage(SUNMI_PACKAGE)
        try {
            // The application context keeps the binding from being tied to the caller's activity
            // lifecycle.
            context.applicationContext.bindService(
                intent,
                object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                        service = IWoyouService.Stub.asInterface(binder)
                        binding = false
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        service = null
                        binding = false
                    }
                },
                Context.BIND_AUTO_CREATE,
            )
        } catch (_: Throwable) {
            // If bindService throws, both fields are reset so a later call can try again.
            service = null
            binding = false
        }
    }

    // Binds to the printer service if needed and waits up to 3 seconds for the connection.
    private fun getServiceSync(context: Context): IWoyouService {
        // When a connection already exists, the caller never blocks.
        service?.let { return it }

        // Either callback counts this down once, which releases the waiting thread.
        val latch = CountDownLatch(1)
        val intent = Intent(SUNMI_ACTION).setPackage(SUNMI_PACKAGE)
        binding = true
        var connection: ServiceConnection? = null
        try {
            context.applicationContext.bindService(
                intent,
                object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                        service = IWoyouService.Stub.asInterface(binder)
                        binding = false
                        latch.countDown()
                    }

                    // Disconnect also releases the latch so the waiter returns at once and fails
                    // on the null check, and unbinds so the next call's bind doesn't stack on it.
                    override fun onServiceDisconnected(name: ComponentName?) {
                        service = null
                        binding = false
                        latch.countDown()
                        context.applicationContext.unbindService(this)
                    }
                }.also { connection = it },
                Context.BIND_AUTO_CREATE,
            )
        } catch (t: Throwable) {
            binding = false
            throw IllegalStateException("商米打印服务连接失败: ${t.message ?: "unknown"}")
        }

        // A timeout unbinds the connection; the null check below turns it into an exception.
        if (!latch.await(3, TimeUnit.SECONDS)) connection?.let { context.applicationContext.unbindService(it) }
        return service ?: throw IllegalStateException("商米打印服务未连接")
    }

    @Throws(RemoteException::class)
    fun printBitmap58(context: Context, bitmap: Bitmap) {
        // This may block for up to 3 seconds and throws IllegalStateException when no connection
        // is made.
        val printer = getServiceSync(context)
        val normalized = normalizeSunmi58Width(bitmap)
        printer.printerInit(null)
        printer.setAlignment(0, null)
        printer.printBitmap(normalized, null)
        printer.lineWrap(4, null)
        // Only the scaled copy is recycled, so the caller's bitmap stays usable.
        if (normalized !== bitmap) {
            normalized.recycle()
        }
    }

    private fun normalizeSunmi58Width(src: Bitmap): Bitmap {
        val target = 404
        if (src.width == target) return src
        // Height keeps the aspect ratio, so 808x1000 becomes 404x500. The floor of 1 covers wide,
        // short images: 4040x5 gives 0.5, which truncates to 0 and is raised to 1.
        val h = (src.height.toFloat() * target / src.width).toInt().coerceAtLeast(1)
        // Passing true turns on filtering while scaling.
        return Bitmap.createScaledBitmap(src, target, h, true)
    }
}
