/*
 * Checks the data helpers behind the quote lists: where PagerViewModel places native ads among
 * loaded quotes, that its load runs off the main thread, and how QuoteHolder reads a cursor row
 * for each table. Ads are fed through the application's nativeAds list, which each case clears
 * first.
 */
package com.syritix.quote

import android.database.MatrixCursor
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder
import com.syritix.quote.viewpager.PagerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuoteDataTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /** Positions of the ads in a loaded list, each with the number of the ad placed there. */
    private fun adsIn(type: Int, value: String, ads: Int): List<Pair<Int, Int>> {
        app.nativeAds.clear()
        repeat(ads) { app.nativeAds.add(UnifiedNativeAd("unit", it)) }
        val live = PagerViewModel(app).loadQuotes(type, value)
        idleUntil { live.value != null }
        // Each placed ad is looked up in nativeAds to report which one it is, so an ad that is
        // reused shows the same number at several positions.
        return live.value!!.withIndex().filter { it.value is UnifiedNativeAd }.map { it.index to app.nativeAds.indexOf(it.value) }
    }

    @Test
    fun insertAdsPutsOneAdInShortListsAndSpacesLongOnesByAClampedOffset() {
        // Type 10 with Love yields a single ad at index 1, though five are available.
        assertEquals(listOf(1 to 0), adsIn(10, "Love", 5))
        // 36 quotes: 4 ads keep offset 9 (36 / 4); 8 ads (4) and 1 ad (36) fall back to 7
        assertEquals(listOf(1 to 0, 10 to 1, 19 to 2, 28 to 3), adsIn(5, "", 4))
        // With offset 7 the slots are 1, 8, 15, 22 and 29, so only ads 0 to 4 of the eight are
        // used.
        assertEquals(listOf(1 to 0, 8 to 1, 15 to 2, 22 to 3, 29 to 4), adsIn(5, "", 8))
        // The single ad is placed again at every slot.
        assertEquals(listOf(1 to 0, 8 to 0, 15 to 0, 22 to 0, 29 to 0), adsIn(5, "", 1))
    }

    @Test
    fun pagerQuotesLoadOffTheMainThread() {
        val db = AppUtils.getDatabase(app).writableDatabase
        idleFor(0)
        db.beginTransaction() // holds the database, so a load elsewhere waits for it
        val live = PagerViewModel(app).loadQuotes(10, "Love")
        // The main looper is idle while the transaction blocks the load, so the query must be
        // waiting on another thread.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        db.endTransaction()
        idleUntil { live.value != null }
    }

    private fun holder(table: String, cat: Boolean, author: Boolean, vararg row: Any) =
        MatrixCursor(Array(row.size) { "c$it" }).run { addRow(row); moveToFirst(); QuoteHolder(this, table, cat, author) }

    @Test
    fun quoteHolderReadsEachTablesColumns() {
        // Columns are read by position: for quotes with category and author, that is id, quote,
        // author, active flag and category; the quote comes back trimmed and 1 reads as active.
        holder("quotes", true, true, 1, " Be brave ", "Ann", 1, "Courage").run {
            assertEquals(listOf<Any>(1, "Be brave", "Ann", true, "Courage"), listOf(id, quote!!, author, isActive, category))
        }
        // Without the author column, the active flag and category each move one column left.
        holder("quotes", true, false, 2, "Hold on", 0, "Hope").run {
            assertEquals(listOf<Any>(2, "Hold on", false, "Hope"), listOf(id, quote!!, isActive, category))
        }
        // Author and category rows hold an id, a name and a sort order.
        holder("authors", false, true, 3, "Ann", 4).run { assertEquals(listOf<Any>("Ann", 4), listOf(author, sortOrder)) }
        holder("category", true, false, 5, "Love", 6).run { assertEquals(listOf<Any>("Love", 6), listOf(category, sortOrder)) }
    }
}
