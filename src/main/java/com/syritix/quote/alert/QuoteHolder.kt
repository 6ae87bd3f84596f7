/*
 * Builds one record from the current row of a database cursor, choosing column indexes by table
 * name and by whether author and category columns were selected. Column 0 is the id in every case.
 * For "quotes" and "quotesnew" the quote is column 1, and the columns after it shift left by one
 * when hasAuthor is false. Equality and hashing use only the trimmed quote text, so rows with
 * different ids but the same text compare equal.
 */
package com.syritix.quote.alert

import android.database.Cursor

class QuoteHolder(localCursor: Cursor, table: String, hasCat: Boolean, hasAuthor: Boolean) {
    var id: Int = 0
    var quote: String? = null
        set(quote) {
            // Trims surrounding whitespace; assigning null throws NullPointerException through the
            // !! assertion.
            field = quote!!.trim()
        }
    /**
     * Assigned only when hasAuthor is true; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var author: String
    var sortOrder: Int = 0
    var status: Int = 0
    lateinit var category: String
    var position: Int = 0

    /**
     * Only status 1 counts as active.
     */
    val isActive: Boolean
        get() = status == 1

    // column layout depends on the table and on which optional columns were selected
    init {
        id = localCursor.getInt(0)
        if (table == "quotes") {
            this.quote = localCursor.getString(1)
            if (hasAuthor) {
                this.author = localCursor.getString(2)
                this.status = localCursor.getInt(3)
                if (hasCat) {
                    this.category = localCursor.getString(4)
                }
            } else {
                // Example: "quotes" with hasAuthor false and hasCat true reads quote=1, status=2,
                // category=3.
                this.status = localCursor.getInt(2)
                if (hasCat) {
                    this.category = localCursor.getString(3)
                }
            }
        } else if (table == "authors") {
            // With hasAuthor false, only id is filled for this table; an unknown table name
            // likewise sets only id.
            if (hasAuthor) {
                this.author = localCursor.getString(1)
                this.sortOrder = localCursor.getInt(2)
            }
        } else if (table == "category") {
            if (hasCat) {
                this.category = localCursor.getString(1)
                this.sortOrder = localCursor.getInt(2)
            }
        } else if (table == "quotesnew") {
            this.quote = localCursor.getString(1)
            if (hasAuthor) {
                this.author = localCursor.getString(2)
                this.status = localCursor.getInt(3)
                if (hasCat) {
                    this.category = localCursor.getString(4)
                }
            } else {
                this.status = localCursor.getInt(2)
                if (hasCat) {
                    this.category = localCursor.getString(3)
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as QuoteHolder

        if (quote != other.quote) return false

        return true
    }

    override fun hashCode(): Int {
        // Matches equals by hashing only quote; a null quote hashes to 0.
        return quote.hashCode()
    }
}
