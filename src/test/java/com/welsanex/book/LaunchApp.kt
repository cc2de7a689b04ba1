package com.welsanex.book

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welsanex.book.ui.activity.MainActivity
import com.welsanex.book.ui.activity.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command's program (README): starts the app from its launcher activity under Robolectric,
 * against the server that `book.api.url` names (else the stubs/ server in-process), follows it to the
 * main screen, prints the texts it shows and writes a PNG of it (`shot.path`, default target/main.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class LaunchApp {
    @Test
    fun run() {
        if (System.getProperty("book.api.url") == null) TestEnv.reset()
        println("server: " + System.getProperty("book.api.url"))
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        println("StartActivity: " + texts(start.window.decorView))
        var next: android.content.Intent? = null
        TestEnv.waitFor(15_000) { shadowOf(start).nextStartedActivity?.also { next = it } != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        TestEnv.waitFor(5_000) { false }
        val decor = main.window.decorView
        println("MainActivity: " + texts(decor))
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(System.getProperty("shot.path", "target/main.png"))
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + out.absolutePath)
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
