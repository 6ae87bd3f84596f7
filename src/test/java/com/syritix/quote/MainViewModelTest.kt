/*
 * Checks what MainViewModel posts for a given type: the all-quotes list with its letter index, the
 * result for type 6, nothing for an unknown type, and the restart value after repeated failed
 * opens. Each model is observed forever so every type it posts is kept in order.
 */
package com.syritix.quote

import android.app.Application
import com.syritix.quote.alert.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private val app get() = RuntimeEnvironment.getApplication() as Application

    /**
     * Records every type the model posts into seen, so a test can later check whether a given
     * value ever arrived.
     */
    private fun load(type: Int, seen: MutableList<Int> = mutableListOf()) =
        MainViewModel(app, type).also { vm -> vm.typeLiveData.observeForever { seen.add(it) } }

    @After
    fun resetRetries() { MainViewModel.retryCount = 0 }

    @Test
    fun allQuotesVersionCheckAndUnknownTypes() {
        val all = load(5)
        idleUntil { all.typeLiveData.value == 5 }
        val recent = all.quotesLiveData.value!!
        assertEquals(36, recent.recent!!.size)
        assertEquals("A B C E F G H J L O P S T W", recent.recentIndex!!.keys.joinToString(" "))
        assertEquals("Happiness hides in ordinary pockets, next to keys and crumbs.", recent.recent!![recent.recentIndex!!["H"]!!].quote)

        AppUtils.getDatabase(app).open()
        val later = load(6)
        idleUntil { later.typeLiveData.value != null }
        assertEquals(2, later.typeLiveData.value)
        assertEquals(6, later.quotesLiveData.value!!.favorites!!.size)

        val unknown = load(4)
        idleFor(500)
        // Type 4 posts neither a type nor quotes, even with 500 ms of clock allowed.
        assertNull(unknown.typeLiveData.value)
        assertNull(unknown.quotesLiveData.value)
    }

    @Test
    fun onlyTheFourthFailedOpenInARowPostsRestart() {
        app.getDatabasePath("quotes.db").mkdirs()
        val seen = List(4) { mutableListOf<Int>() }
        // The path is a directory, so each load fails to open; the first three only raise the
        // shared retry count by one each.
        for (i in 0..2) {
            load(1, seen[i])
            idleUntil { MainViewModel.retryCount == i + 1 }
        }
        load(1, seen[3])
        idleUntil { seen[3].isNotEmpty() }
        idleFor(500)
        // Only the fourth load posts 15, and the count then goes back to 0.
        assertEquals(listOf(false, false, false, true), seen.map { 15 in it })
        assertEquals(0, MainViewModel.retryCount)
    }
}
