/*
 * Drives the launcher screen under Robolectric through its first database setup, the category and
 * author lists with their letter index, the drawer's actions and the chain of back presses. Each
 * test starts the activity with startMain, which waits for the list to fill. It then reaches the
 * screen through its views, its navigation callback and its key handlers. Lists load off the main
 * thread, so the helpers idle the main looper until row counts or dialogs appear rather than
 * asserting at once. MainViewModel's static retry counter outlives a test and is reset after each
 * one.
 */
package com.syritix.quote

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.robolectric.RuntimeEnvironment
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the letter index as shown: each child of the index layout is taken as a TextView
     * holding one letter, in display order.
     */
    private fun index(activity: MainActivity): List<String> {
        val index = activity.findViewById<LinearLayout>(R.id.index_view_linear)
        return (0 until index.childCount).map { (index.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Selects a drawer entry as a tap would, passing the real menu item from the navigation view
     * so the activity gets the same id and item it gets at run time.
     */
    private fun nav(activity: MainActivity, id: Int) =
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))

    /**
     * Waits until the adapter holds exactly count rows, since switching lists loads its rows in
     * the background.
     */
    private fun rows(activity: MainActivity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { list.adapter?.itemCount == count }
        return list
    }

    private fun dialogId(activity: MainActivity): Int? {
        // Lets 100 ms of scheduled main-thread work run so a dialog has time to show before its id
        // is read; null means none is showing.
        idleFor(100)
        return activity.shownDialogId()
    }

    /** Runs the drawer's slide to its end (Robolectric does not draw, which is what moves it). */
    private fun settle(drawer: DrawerLayout) { idleFor(1000); drawer.computeScroll(); idleFor(100) }

    /**
     * retryCount is static, so a test that raises it would leave later tests starting with failed
     * opens already counted.
     */
    @After
    fun resetRetries() { MainViewModel.retryCount = 0 }

    @Test
    fun firstStartSetsUpTheDatabaseAndShowsCategoriesWithIndex() {
        val activity = startMain().get()
        assertTrue(AppUtils.isDbExist(activity))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Six categories sort alphabetically with six quotes each; the index keeps one letter per
        // distinct initial, so Family and Friendship share F and Happiness and Hope share H,
        // giving four letters.
        assertEquals(listOf("Courage", "Family", "Friendship", "Happiness", "Hope", "Love"), list.texts(R.id.authorCategory))
        assertEquals(listOf("6", "6", "6", "6", "6", "6"), list.texts(R.id.count))
        assertEquals(listOf("C", "F", "H", "L"), index(activity))
    }

    @Test
    fun laterStartRebuildsADatabaseOfAnotherSchemaVersion() {
        val app = RuntimeEnvironment.getApplication()
        // Marks the database as already created and leaves a file at schema version 1; the
        // databases directory may not exist yet in a fresh test, hence mkdirs before SQLite opens
        // the file.
        AppUtils.setDbExist(app, true)
        app.getDatabasePath("quotes.db").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("quotes.db"), null).use { it.version = 1 }
        val activity = startMain().get()
        // Finding that older version, the activity rebuilds the database, ending at version 2 with
        // all six categories back.
        assertEquals(2, AppUtils.getDatabase(activity).getVersion())
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun drawerAuthorsShowsAuthorsWithCountsAndIndex() {
        val activity = startMain().get()
        nav(activity, R.id.nav_authors)
        // Eight authors but only six letters, since two pairs of them share an initial.
        val list = rows(activity, 8)
        assertEquals(listOf("Ansel Quarrin", "Brina Tollemey", "Corwin Ashdale", "Delmar Fenwhistle",
            "Delphine Orrick", "Maren Oakhollow", "Mira Castellow", "Tobiah Wrenfield"), list.texts(R.id.authorCategory))
        assertEquals(listOf("5", "4", "5", "4", "4", "5", "4", "5"), list.texts(R.id.count))
        assertEquals(listOf("A", "B", "C", "D", "M", "T"), index(activity))
    }

    @Test
    fun tappingAnIndexLetterScrollsTheListToItsFirstRow() {
        val activity = startMain().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val letters = activity.findViewById<LinearLayout>(R.id.index_view_linear)
        (0 until letters.childCount).map { letters.getChildAt(it) as TextView }.first { it.text == "H" }.performClick()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // The list is measured and laid out by hand at 480 by 120 px so the scroll from the tap
        // takes effect and visible positions can be computed.
        list.measure(exactly(480), exactly(120)); list.layout(0, 0, 480, 120)
        assertEquals(3, (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun drawerRatesSharesMailsAndOpensPagesWithNetworkChecked() {
        val activity = startMain().get()
        // Each action is checked through the next started intent, which shadowOf consumes, so null
        // here means that action started nothing.
        fun started(id: Int): Intent? { nav(activity, id); return shadowOf(activity).nextStartedActivity }
        val rate = started(R.id.nav_rate)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=" + activity.packageName, rate.dataString)
        // Opening the store counts as a yes to rating, kept in preferences.
        assertEquals(1, AppUtils.getRatingYes(AppUtils.getPreferences(activity)))
        // With no active network, rate starts nothing, shows the network error toast and leaves
        // the yes count at 1; share, mail and the pages below still start their intents with the
        // network left off.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertNull(started(R.id.nav_rate))
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(1, AppUtils.getRatingYes(AppUtils.getPreferences(activity)))

        val share = started(R.id.nav_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Share goes through a chooser; the send intent sits in its EXTRA_INTENT, and its text
        // contains the store details path for this package.
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=" + activity.packageName))
        val mail = started(R.id.nav_sendfeedback)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@example.com", mail.dataString)
        // More apps and the privacy policy each open their page with a plain view intent.
        for ((id, url) in listOf(R.id.nav_more_apps to "https://play.google.com/store/apps/developer?id=Example+Developer",
                R.id.nav_privacy_policy to "https://example.com/privacy-policy")) {
            val page = started(id)!!
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals(url, page.dataString)
        }
    }

    @Test
    fun longPressBackTogglesTheDrawerAndExitFinishesOnYes() {
        val activity = startMain().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val longBack = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // A long back press is consumed, returning true, and opens the drawer; a second one closes
        // it.
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, longBack))
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, longBack)
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        nav(activity, R.id.nav_exit)
        // Exit from the drawer brings up dialog 101 and does not finish on its own; only that
        // dialog's positive button does.
        assertEquals(101, dialogId(activity))
        assertFalse(activity.isFinishing)
        activity.shownDialog()!!.requireView().findViewById<View>(R.id.positiveButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backCollapsesSearchThenClosesDrawerThenLeavesAuthorsThenAsksToExit() {
        val activity = startMain().get()
        // Builds up the layers to unwind: the authors list, then an expanded search view and an
        // open drawer.
        nav(activity, R.id.nav_authors)
        rows(activity, 8)
        idleFor(100)
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        settle(drawer)
        assertFalse((search.actionView as SearchView).isIconified)

        // The first back only collapses the search view and leaves the drawer open.
        activity.onBackPressed()
        assertTrue((search.actionView as SearchView).isIconified)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The second closes the drawer while the eight authors stay.
        activity.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertEquals(8, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // The third returns to the six categories without any dialog; only the fourth asks to exit
        // with dialog 101.
        activity.onBackPressed()
        assertEquals("Courage", rows(activity, 6).texts(R.id.authorCategory).first())
        assertNull(dialogId(activity))
        activity.onBackPressed()
        assertEquals(101, dialogId(activity))
    }

    @Test
    fun fourthFailedOpenInARowRestartsTheActivity() {
        // A directory at the database path makes each open fail; with three failures already
        // counted, this one is the fourth, which finishes the activity and starts MainActivity
        // anew.
        RuntimeEnvironment.getApplication().getDatabasePath("quotes.db").mkdirs()
        MainViewModel.retryCount = 3
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
