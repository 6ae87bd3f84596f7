/*
 * Runs MainActivity under Robolectric, waits for its list to fill, prints each visible row's
 * author/category and count, and saves a screenshot to a PNG file.
 */
package com.syritix.quote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syritix.lovequotes.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Starts the app here (not a test: README's start command runs it by name). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Runs up to 100 rounds of 100 ms of looper time plus a 50 ms real pause. It stops early
        // once the adapter has rows and carries on even if none appear.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if ((list.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(50)
        }
        // Two more seconds let the rows lay out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(row.findViewById<TextView>(R.id.authorCategory).text.toString() + "  " +
                    row.findViewById<TextView>(R.id.count).text)
        }
        // Drawing the decor view into a bitmap produces real pixels here because the class runs in
        // native graphics mode.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands in the target folder under the working
        // directory.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + file.absolutePath)
    }
}
