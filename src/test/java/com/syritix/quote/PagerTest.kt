/*
 * Covers the quote screen that shows a list of quotes and, once a row is tapped, a pager over the
 * same quotes. Tests reach it from the main screen's list or drawer, or start it directly with a
 * category. They then check hearts, the share, copy and speak menu, back handling and recreation.
 * The speech engine's shadow is replaced by SpeakingTts so that stopping on page change or pause
 * can be seen. Loading is asynchronous, so startPager waits until either the list or the pager has
 * an adapter.
 */
package com.syritix.quote

import android.content.ClipboardManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.search.SearchActivity
import com.syritix.quote.viewpager.QuotePagerAdapter
import com.syritix.quote.viewpager.QuoteViewPagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowTextToSpeech

/** The engine reports speaking from speak until stop, as a real one does while it reads. */
@Implements(TextToSpeech::class)
class SpeakingTts : ShadowTextToSpeech() {
    /**
     * Speaking holds from a speak call until stop, so code asking the engine whether it speaks
     * sees true in between.
     */
    @Implementation
    fun isSpeaking() = lastSpokenText != null && !isStopped
}

/**
 * Starts the pager and waits until it shows its list or a page. androidx's default view-model factory keeps the
 * first Application it saw, so it is dropped first: each test has a new Application.
 */
fun startPager(intent: Intent): ActivityController<QuoteViewPagerActivity> {
    // Clears the static field by reflection before the activity is built, so the factory is made
    // again for this test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").run { isAccessible = true; set(null, null) }
    return Robolectric.buildActivity(QuoteViewPagerActivity::class.java, intent).setup().also { c ->
        idleUntil { c.get().list.adapter != null || c.get().vp.adapter != null }
    }
}

/**
 * The pager and the list share the screen; which one is visible tells pager mode from list mode.
 */
val QuoteViewPagerActivity.vp: ViewPager get() = findViewById(R.id.viewpager)
val QuoteViewPagerActivity.list: RecyclerView get() = findViewById(R.id.recyclerView)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingTts::class])
class PagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = AppUtils.getDatabase(app)

    // Opens the screen directly with type 5 and a category, whose rows the tests compare with
    // db.getQuotes for that category.
    private fun pager(category: String) = startPager(QuoteViewPagerActivity.createIntent(app, 5, category))

    private val View.quote get() = findViewById<TextView>(R.id.quote).text.toString()

    /** The list's quote rows, ad rows left out. */
    private fun RecyclerView.quoteRows(): List<View> {
        // Lays the list out 4000 px tall so its rows are all bound as children, in order.
        measure(0, 0); layout(0, 0, 480, 4000)
        return (0 until childCount).map { getChildAt(it) }.filter { it.findViewById<View>(R.id.quote) != null }
    }

    /** Lays the pager out and returns the page it shows. */
    private fun ViewPager.page(): View {
        measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        // ViewPager keeps neighbouring pages as children too, not in position order, so the shown
        // page is found by matching its text with the adapter's quote at currentItem.
        val text = (adapter as QuotePagerAdapter).quotes[currentItem].quote
        return (0 until childCount).map { getChildAt(it) }.first { it.quote == text }
    }

    private fun ViewPager.tap(id: Int) = page().findViewById<View>(id).performClick()

    @Test
    fun tappingACategoryListsItsQuotesAndAQuoteOpensThePagerUntilBack() {
        val main = startMain().get()
        val categories = main.findViewById<RecyclerView>(R.id.recyclerView)
        categories.texts(R.id.authorCategory)
        // Child 4 is Hope, after Courage, Family, Friendship and Happiness; the texts call before
        // it lays the list out so that child exists.
        categories.getChildAt(4).performClick()
        val a = startPager(shadowOf(main).nextStartedActivity).get()
        val hope = db.getQuotes("category", "Hope").map { it.quote }
        assertEquals(hope, a.list.quoteRows().map { it.quote })
        a.list.quoteRows()[2].performClick()
        assertEquals(View.VISIBLE, a.vp.visibility)
        assertEquals(2, a.vp.currentItem)
        assertEquals(hope[2], a.vp.page().quote)
        // ZoomOutPageTransformer shrinks the pages beside the current one
        assertEquals(listOf(0.85f, 0.85f, 1f), (0 until a.vp.childCount).map { a.vp.getChildAt(it).scaleX }.sorted())
        // Back from the pager returns to the list without finishing; only a second back closes the
        // screen.
        a.onBackPressed()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(a.list.visibility, a.vp.visibility))
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun heartsAreStoredListedUnderFavoriteAndUnheartingDropsThePage() {
        val main = startMain().get()
        val love = pager("Love").get()
        // Tapping row 1 opens the pager at item 1; hearting there and at item 2 stores status 1
        // for those two Love quotes.
        love.list.quoteRows()[1].performClick()
        love.vp.tap(R.id.favorite_button)
        love.vp.currentItem = 2
        love.vp.tap(R.id.favorite_button)
        val hearted = db.getQuotes("category", "Love").subList(1, 3)
        assertEquals(listOf(1, 1), hearted.map { it.status })
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_favorite))
        // The favorites screen lists exactly those two; unhearting the first clears its status and
        // removes its page, leaving one.
        val a = startPager(shadowOf(main).nextStartedActivity).get()
        assertEquals(hearted.map { it.quote }, a.list.quoteRows().map { it.quote })
        a.list.quoteRows()[0].performClick()
        a.vp.tap(R.id.favorite_button)
        assertEquals(1, a.vp.adapter!!.count)
        assertEquals(listOf(hearted[1].quote), (0 until a.vp.childCount).map { a.vp.getChildAt(it).quote })
        assertEquals(0, db.getQuoteById(hearted[0].id)!!.status)
    }

    @Test
    fun menuSharesAndCopiesTheShownQuoteWithTheShortUrlAndSpeakReadsItUntilPageChangeOrPause() {
        AppUtils.saveShortUrl(app, "https://q.example/a")
        val c = pager("Family")
        val a = c.get()
        a.list.quoteRows()[0].performClick()
        a.vp.currentItem = 3
        val quote = db.getQuotes("category", "Family")[3].quote
        // Shared and copied text is the share_quote string for the shown quote followed by the
        // stored short link.
        val text = a.getString(R.string.share_quote, quote) + "https://q.example/a"
        shadowOf(a).clickMenuItem(R.id.action_share)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, text), listOf(send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
        shadowOf(a).clickMenuItem(R.id.action_copy)
        assertEquals(text, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        a.vp.tap(R.id.speak_button)
        val tts = shadowOf(a.getTextToSpeech())
        assertEquals(quote, tts.lastSpokenText)
        // Paging away stops speech; speaking again and then pausing stops it as well.
        a.vp.currentItem = 1
        assertTrue(tts.isStopped)
        a.vp.tap(R.id.speak_button)
        c.pause()
        assertTrue(tts.isStopped)
        // back to the list, then its first quote: the menu takes that quote, not the one paged to before
        c.resume().get().onBackPressed()
        a.list.quoteRows()[0].performClick()
        shadowOf(a).clickMenuItem(R.id.action_copy)
        assertEquals(a.getString(R.string.share_quote, db.getQuotes("category", "Family")[0].quote) + "https://q.example/a",
            a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun listOrPagerModeAndPageSurviveRecreation() {
        val c = pager("Family")
        c.get().list.quoteRows()[0].performClick()
        c.get().vp.currentItem = 4
        // Recreation keeps pager mode and item 4; after back, a second recreation keeps list mode.
        c.recreate()
        idleUntil { c.get().vp.adapter != null }
        assertEquals(View.VISIBLE, c.get().vp.visibility)
        assertEquals(4, c.get().vp.currentItem)
        c.get().onBackPressed()
        c.recreate()
        idleUntil { c.get().list.adapter != null }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(c.get().list.visibility, c.get().vp.visibility))
    }

    @Test
    fun screensStartedWithoutTheirExtraCloseAtOnce() {
        // Without their intent extra, both screens finish during setup.
        assertTrue(Robolectric.buildActivity(QuoteViewPagerActivity::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(SearchActivity::class.java).setup().get().isFinishing)
    }
}
