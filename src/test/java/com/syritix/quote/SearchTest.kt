/*
 * Exercises search: suggestions from the quote provider while typing, opening a quote from a
 * suggestion or from a single submitted match, and the search screen's heart, menu and speech. The
 * main screen's toolbar search view is expanded and queried directly. SearchActivity is then built
 * from the intent that view started. The result code on back reports whether the heart changed,
 * and one test puts a recorder in front of the provider to check that every cursor it hands out
 * gets closed.
 */
package com.syritix.quote

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.db.QuoteContentProvider
import com.syritix.quote.search.SearchActivity
import com.syritix.quote.search.SearchResultsAdapter.SearchItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver

/** Starts the search screen on the quote with this id, as a tapped suggestion does. */
fun startSearch(id: Int) = Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.newIntent(RuntimeEnvironment.getApplication(),
    SearchItem(MatrixCursor(arrayOf("_id", "quote")).apply { addRow(arrayOf<Any>(id, "")); moveToFirst() }))).setup()

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingTts::class])
class SearchTest {
    private val db = AppUtils.getDatabase(RuntimeEnvironment.getApplication())

    /** Starts the app and expands its search view. */
    private fun searchView(): Pair<MainActivity, SearchView> {
        val main = startMain().get()
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        return main to item.actionView as SearchView
    }

    // Reads column 1 of each suggestion row, the quote text; null means the adapter holds no
    // cursor, which is how a query with no suggestions shows here.
    private fun SearchView.suggestions() = suggestionsAdapter?.cursor?.let { c -> (0 until c.count).map { c.moveToPosition(it); c.getString(1) } }

    /** Puts a recorder of the cursors it hands out in front of the app's search provider. */
    private fun recordProviderCursors(): List<Cursor> {
        // The real provider is built first, then wrapped by one registered under its authority, so
        // queries still get real results while each returned cursor is recorded.
        val provider = Robolectric.setupContentProvider(QuoteContentProvider::class.java)
        val cursors = mutableListOf<Cursor>()
        ShadowContentResolver.registerProviderInternal(QuoteContentProvider.CONTENT_URI.authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                provider.query(uri, p, s, a, o)?.also { cursors.add(it) }
            // The wrapper's other operations do nothing.
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        })
        return cursors
    }

    // Gives the resource the heart's drawable was created from: un_favorite while the quote is not
    // stored.
    private fun Activity.heart() = shadowOf(findViewById<ImageView>(R.id.favorite_button).drawable).createdFromResId
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun typingShowsSuggestionsAndATappedOneOpensTheQuoteWhoseHeartIsStored() {
        val (main, view) = searchView()
        view.setQuery("friend", false)
        // Expected suggestions are all quotes containing the text, ignoring case, in database
        // order.
        val matches = db.getQuotes("", "").filter { it.quote!!.contains("friend", true) }
        assertEquals(matches.map { it.quote }, view.suggestions())
        // Clicks the second suggestion's view, which starts SearchActivity on that quote.
        view.suggestionsAdapter.getView(1, null, FrameLayout(main)).performClick()
        val s = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(matches[1].quote, s.text(R.id.quote))
        assertEquals("- " + matches[1].author, s.text(R.id.author_text))
        assertEquals(R.drawable.un_favorite, s.heart())
        s.findViewById<ImageView>(R.id.favorite_button).performClick()
        assertEquals(1, db.getQuoteById(matches[1].id)!!.status)
        s.onBackPressed()
        // A changed heart makes back return RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
    }

    @Test
    fun submittingOpensOnlyASingleMatchAndAnUnchangedHeartCancels() {
        val (main, view) = searchView()
        // Several quotes contain friend, so submitting starts nothing; lamp matches only quote 1,
        // which opens.
        view.setQuery("friend", true)
        assertNull(shadowOf(main).nextStartedActivity)
        view.setQuery("lamp", true)
        val s = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(db.getQuoteById(1)!!.quote, s.text(R.id.quote))
        s.onBackPressed()
        // With the heart left as it was, back cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
    }

    @Test
    fun searchFindsQuoteMarksAndSuggestsNothingForNoMatchOrEmptyText() {
        val view = searchView().second
        val cursors = recordProviderCursors()
        // No match, a lone quote mark and empty text all leave no suggestion cursor.
        for (text in listOf("zzz", "\"", "")) {
            view.setQuery(text, false)
            assertNull(view.suggestions())
        }
        view.setQuery("don't", false)
        // The apostrophe in the query still matches quote 3.
        assertEquals(listOf(db.getQuoteById(3)!!.quote), view.suggestions())
        // Across the four queries the provider handed out three cursors, and each is closed by
        // now.
        assertEquals(List(3) { true }, cursors.map { it.isClosed })
    }

    @Test
    fun menuSharesAndCopiesTheQuoteWithTheShortUrlAndSpeakReadsItUntilPause() {
        AppUtils.saveShortUrl(RuntimeEnvironment.getApplication(), "https://q.example/s")
        val c = startSearch(7)
        val s = c.get()
        val text = s.getString(R.string.share_quote, db.getQuoteById(7)!!.quote) + "https://q.example/s"
        // Same text as the pager's menu: share_quote for quote 7 followed by the stored short
        // link.
        shadowOf(s).clickMenuItem(R.id.action_share)
        val send = shadowOf(s).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, text), listOf(send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
        shadowOf(s).clickMenuItem(R.id.action_copy)
        assertEquals(text, s.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        s.findViewById<ImageView>(R.id.speak_button).performClick()
        val tts = shadowOf(s.getTextToSpeech())
        assertEquals(db.getQuoteById(7)!!.quote, tts.lastSpokenText)
        c.pause()
        assertTrue(tts.isStopped)
        // Pausing stops speech; stopping and destroying the screen shuts the engine down.
        c.stop().destroy()
        assertTrue(tts.isShutdown)
    }
}
