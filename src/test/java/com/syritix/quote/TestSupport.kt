package com.syritix.quote

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AlertDialogFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper until the condition holds; database work runs on real threads meanwhile. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Lets the clock run on, for delayed work such as the prompts scheduled after resume. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun RecyclerView.texts(id: Int): List<String> {
    measure(0, 0); layout(0, 0, 480, 4000)
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
}

/** The message dialog the activity shows now, if any, and its id. */
fun MainActivity.shownDialog() = (supportFragmentManager.findFragmentByTag("dialog_fragment") as AlertDialogFragment?)
    ?.takeIf { it.dialog?.isShowing == true }

fun MainActivity.shownDialogId() = shownDialog()?.requireArguments()?.getInt("id")

/** Starts the app at its launcher activity and waits until its list shows rows. */
fun startMain(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
    idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
    return controller
}
