package com.solsalia.sil.stubs

/*
 * The host here is Robolectric, not a device: this runs one start of the app under it and writes
 * a PNG of its window to target/screens/. Chosen with -Dstart=main or -Dstart=debug (with
 * -Dfeature, -Dstate and the debug activity's other extras as -Dextra.NAME=VALUE).
 */

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.solsalia.sil.MainActivity
import com.solsalia.sil.SILKotlinFoundationDebugActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SILStart {
    @Test fun start() {
        val start = System.getProperty("start", "main")
        val controller = if (start == "debug") {
            val intent = Intent(Intent.ACTION_MAIN).setClassName("com.solsalia.sil", SILKotlinFoundationDebugActivity::class.java.name)
            System.getProperty("feature")?.let { intent.putExtra("feature", it) }
            System.getProperty("state")?.let { intent.putExtra("state", it) }
            System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.forEach { name ->
                val value = System.getProperty(name)
                if (value == "true" || value == "false") intent.putExtra(name.removePrefix("extra."), value.toBoolean())
                else intent.putExtra(name.removePrefix("extra."), value)
            }
            Robolectric.buildActivity(SILKotlinFoundationDebugActivity::class.java, intent)
        } else {
            SILStubServer.start()
            AndroidKeyStoreStubProvider.install()
            Robolectric.buildActivity(MainActivity::class.java)
        }
        val activity = controller.setup().get()
        // The server answers on its own threads: let the app take them in for a moment.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val name = listOfNotNull(start, System.getProperty("feature"), System.getProperty("state")).joinToString("-")
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] wrote ${file.absolutePath}")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
