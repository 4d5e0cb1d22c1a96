package fr.synonia.nrj.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obleno.core.zc.ZCManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import fr.synonia.nrj.startContentProviders
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServerRunner
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, as Android starts it (README): the stub server (stubs/server), the
 * Application of the manifest and its content providers,
 * then the activity of its launcher intent; the main looper runs for -Dseconds (default 5), then the
 * zero-config the ad SDK loaded and the texts on screen are printed and the window is saved as a PNG
 * at -Dscreenshot. Run by name only.
 */
@RunWith(StubServerRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        startContentProviders()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val seconds = System.getProperty("seconds", "5").toLong()
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Every window on screen, the activity's first, then dialogs and sheets above it.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val root = activity.window.decorView
        println("Zero-config of installation ${ZCManager.installationId}: modules ${ZCManager.zcConfig.modules.keys}")
        println("Screen of ${type.name} after $seconds s:")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in views.filterIsInstance<View>().filter { it.isShown }) {
            printTexts(window)
            val location = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("screenshot", "screenshot.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
