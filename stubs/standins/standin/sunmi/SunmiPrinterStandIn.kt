/*
 * Stand-in for the Sunmi handheld's built-in printer service (a device; not rebuilt): it implements the
 * IWoyouService stand-in interface and keeps what it is asked to print, saving each bitmap as a PNG when
 * given a folder. register() makes Robolectric hand it out for the Sunmi bind intent. Not part of the app.
 */
package standin.sunmi

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import java.io.File
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinterStandIn(private val pngFolder: File? = null) : IWoyouService.Stub() {
    val bitmaps = mutableListOf<Bitmap>()
    val calls = mutableListOf<String>()

    override fun printerInit(callback: ICallback?) {
        calls += "printerInit"
    }

    override fun setAlignment(alignment: Int, callback: ICallback?) {
        calls += "setAlignment($alignment)"
    }

    override fun printBitmap(bitmap: Bitmap, callback: ICallback?) {
        calls += "printBitmap(${bitmap.width}x${bitmap.height})"
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        bitmaps += copy
        pngFolder?.let { folder ->
            folder.mkdirs()
            File(folder, "sunmi-print-${bitmaps.size}.png").outputStream().use { copy.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    override fun lineWrap(n: Int, callback: ICallback?) {
        calls += "lineWrap($n)"
    }

    fun register(application: Application): SunmiPrinterStandIn {
        val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5")
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), this
        )
        return this
    }
}
