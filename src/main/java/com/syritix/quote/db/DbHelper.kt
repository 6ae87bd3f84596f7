package com.syritix.quote.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.syritix.quote.QuoteIndex
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder

/**
 * The quotes database, built from assets/quotes.sql (schema version 2).
 */
class DbHelper private constructor(private val context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    // Runs the script: one statement per ';' at a line end, "--" lines skipped.
    override fun onCreate(db: SQLiteDatabase) {
        val script = context.assets.open("quotes.sql").bufferedReader().use { it.readText() }
        script.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
            .split(Regex(";\\s*$", RegexOption.MULTILINE)).map { it.trim() }
            .filter { it.isNotEmpty() }.forEach { db.execSQL(it) }
    }

    // Any other version is rebuilt; the script drops the old tables first.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)

    // Creates the database on first use and opens it; throws when it cannot.
    fun open() {
        check(writableDatabase.isOpen)
        AppUtils.setDbExist(context, true)
    }

    // Schema version of the file on disk; 0 when there is none or it cannot be read.
    fun getVersion(): Int {
        val file = context.getDatabasePath(NAME)
        if (!file.exists()) return 0
        return runCatching {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }
        }.getOrDefault(0)
    }

    // Category rows, by name, in favorites/favoriteIndex (what MainActivity reads for them).
    fun getCategories(): QuoteIndex {
        val list = rows("SELECT id, category, count FROM category ORDER BY category COLLATE NOCASE", "category")
        return QuoteIndex().also { it.favorites = list; it.favoriteIndex = index(list) { q -> q.category } }
    }

    fun getAuthors(): QuoteIndex {
        val list = rows("SELECT id, author, count FROM authors ORDER BY author COLLATE NOCASE", "authors")
        return QuoteIndex().also { it.quotes = list; it.quoteIndex = index(list) { q -> q.author } }
    }

    fun getAllQuotes(): QuoteIndex {
        val list = quoteRows(null, null, "quote COLLATE NOCASE")
        return QuoteIndex().also { it.recent = list; it.recentIndex = index(list) { q -> q.quote } }
    }

    // column is "author" or "category" (chosen by the app); anything else ("") gives all quotes.
    fun getQuotes(column: String, value: String): ArrayList<QuoteHolder> = when (column) {
        "author", "category" -> quoteRows("$column = ?", arrayOf(value))
        else -> quoteRows(null, null)
    }

    val favorites: ArrayList<QuoteHolder>
        get() = quoteRows("status = 1", null)

    fun getQuoteById(id: Int): QuoteHolder? = quoteRows("id = ?", arrayOf(id.toString())).firstOrNull()

    // Stores the quote's favorite status.
    fun updateQuote(quote: QuoteHolder?) {
        if (quote == null) return
        val values = ContentValues().apply { put("status", quote.status) }
        writableDatabase.update("quotes", values, "id = ?", arrayOf(quote.id.toString()))
    }

    private fun quoteRows(where: String?, args: Array<String>?, order: String = "id") = rows(
        "SELECT id, quote, author, status, category FROM quotes" +
            (where?.let { " WHERE $it" } ?: "") + " ORDER BY $order", "quotes", args
    )

    // Column order per table as QuoteHolder reads it; a database that cannot open gives no rows.
    private fun rows(sql: String, table: String, args: Array<String>? = null): ArrayList<QuoteHolder> {
        val list = ArrayList<QuoteHolder>()
        try {
            readableDatabase.rawQuery(sql, args).use { c ->
                while (c.moveToNext()) list.add(QuoteHolder(c, table, table != "authors", table != "category"))
            }
        } catch (e: SQLiteException) {
            AppUtils.logError("DbHelper", e.message, e)
        }
        return list
    }

    // First letter (upper case) to the position of the first row with it, in list order.
    private fun index(list: List<QuoteHolder>, name: (QuoteHolder) -> String?): Map<String, Int> {
        val map = LinkedHashMap<String, Int>()
        list.forEachIndexed { i, q ->
            name(q)?.take(1)?.uppercase()?.takeIf { it.isNotEmpty() }?.let { map.getOrPut(it) { i } }
        }
        return map
    }

    companion object {
        private const val NAME = "quotes.db"
        private const val VERSION = 2
        private var instance: DbHelper? = null

        // One per application (a new Application, as in each Robolectric test, gets its own).
        @JvmStatic
        fun getInstance(context: Context): DbHelper = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app } ?: DbHelper(app).also { instance = it }
        }
    }
}
