package com.syritix.quote

import android.database.sqlite.SQLiteDatabase
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun index(activity: MainActivity): List<String> {
        val index = activity.findViewById<LinearLayout>(R.id.index_view_linear)
        return (0 until index.childCount).map { (index.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun firstStartSetsUpTheDatabaseAndShowsCategoriesWithIndex() {
        val activity = startMain().get()
        assertTrue(AppUtils.isDbExist(activity))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Courage", "Family", "Friendship", "Happiness", "Hope", "Love"), list.texts(R.id.authorCategory))
        assertEquals(listOf("6", "6", "6", "6", "6", "6"), list.texts(R.id.count))
        assertEquals(listOf("C", "F", "H", "L"), index(activity))
    }

    @Test
    fun laterStartRebuildsADatabaseOfAnotherSchemaVersion() {
        val app = RuntimeEnvironment.getApplication()
        AppUtils.setDbExist(app, true)
        app.getDatabasePath("quotes.db").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("quotes.db"), null).use { it.version = 1 }
        val activity = startMain().get()
        assertEquals(2, AppUtils.getDatabase(activity).getVersion())
        assertEquals(6, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
