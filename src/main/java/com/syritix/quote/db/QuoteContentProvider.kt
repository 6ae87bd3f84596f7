/*
 * Answers search-suggestion queries read-only from the shared DbHelper database; every write
 * method does nothing.
 */
package com.syritix.quote.db

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Search suggestions: CONTENT_URI/search/<text> gives (quotes.id, quotes.quote) of every quote
 * containing the text. Other URIs give null; nothing is written.
 */
class QuoteContentProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {
        val path = uri.pathSegments
        // A bare "search" segment with no text, or any other first segment, gives null.
        if (path.size < 2 || path[0] != "search") return null
        // Joins the remaining segments back together, so search/a/b searches for "a/b".
        val text = path.drop(1).joinToString("/")
        // The caller owns the returned cursor and must close it. The text is a bound argument, but
        // % and _ inside it still act as LIKE wildcards.
        return DbHelper.getInstance(context!!).readableDatabase.rawQuery(
            "SELECT quotes.id, quotes.quote FROM quotes WHERE quotes.quote LIKE ? ORDER BY quotes.id",
            arrayOf("%$text%")
        )
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        val CONTENT_URI: Uri = Uri.parse("content://com.syritix.lovequotes.provider")
    }
}
