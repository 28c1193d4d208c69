/*
 * The README's start (not part of the app): starts the SQL Server stand-in with the schema and the
 * example data, points the app's own server settings at it, and runs the app in Robolectric from its
 * manifest (BralavikApp, then the launcher activity) with the Sunmi printer stand-in registered as the
 * device's printer service and the licence and update server stand-ins running. Prints what the screen
 * shows and saves a PNG.
 */
package standin.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bralavik.ordering.data.AppPrefs
import com.bralavik.ordering.ui.LoginActivity
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.sqlserver.TdsServer
import standin.sunmi.SunmiPrinterStandIn
import standin.web.WebStandIns

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = TdsServer(0, "Bralavik_Restaurante", "sa", "secret", Path.of("src/main/sql/schema.sql"))
        server.runScript(Path.of("stubs/example-data.sql"))
        println("SQL Server stand-in on 127.0.0.1,${server.port()} (database Bralavik_Restaurante, user sa)")
        val prefs = AppPrefs(RuntimeEnvironment.getApplication())
        prefs.setDbHost("127.0.0.1,${server.port()}")
        prefs.setDbPassword("secret")

        SunmiPrinterStandIn(File("target/sunmi-prints")).register(RuntimeEnvironment.getApplication())
        val web = WebStandIns()
        var activity: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        // The launcher may hand over to another screen (the licence gate): follow it.
        shadowOf(activity).nextStartedActivity?.let { next ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(30)
            }
        }
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
        web.close()
        server.close()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            println("  $id: ${view.text.ifBlank { "(${view.hint})" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
