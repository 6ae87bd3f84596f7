/*
 * Checks the exit dialog opened from the drawer: it shows two labelled buttons, back only
 * dismisses it, No keeps the activity and Yes finishes it.
 */
package com.syritix.quote

import android.view.View
import android.widget.TextView
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AlertDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class AlertDialogFragmentTest {

    /** Opens the exit dialog (101) from the drawer. */
    private fun exitDialog(a: MainActivity): AlertDialogFragment {
        a.onNavigationItemSelected(RoboMenuItem(R.id.nav_exit))
        idleFor(0)
        // Found by the "dialog_fragment" tag that showMessageDialog uses; the dialog must be
        // showing.
        return (a.supportFragmentManager.findFragmentByTag("dialog_fragment") as AlertDialogFragment)
            .also { assertTrue(it.dialog!!.isShowing) }
    }

    private fun click(d: AlertDialogFragment, id: Int) = d.requireView().findViewById<View>(id).performClick()

    @Test
    fun exitDialogShowsTwoButtonsIsCancelableAndOnlyYesCloses() {
        val a = startMain().get()
        val d = exitDialog(a)
        val v = d.requireView()
        // The view with id positive stays hidden while both buttons are shown.
        assertEquals(View.GONE, v.findViewById<View>(R.id.positive).visibility)
        assertEquals(listOf("Yes", "No"), listOf(R.id.positiveButton, R.id.negativeButton)
            .map { v.findViewById<TextView>(it).text.toString() })
        assertTrue(d.isCancelable)
        d.dialog!!.onBackPressed()
        idleFor(0)
        // Back dismisses the dialog and leaves the activity running.
        assertFalse(d.isAdded || a.isFinishing)
        // Each exitDialog call opens a new dialog, because the previous one was closed.
        click(exitDialog(a), R.id.negativeButton)
        assertFalse(a.isFinishing)
        click(exitDialog(a), R.id.positiveButton)
        assertTrue(a.isFinishing)
    }
}
