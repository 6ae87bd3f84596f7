/*
 * Lists search matches from a cursor. Each row shows column 1 as its title, and tapping the title
 * hands a SearchItem to the MainActivity's openSearchItem. SearchItem carries the row id and the
 * word through a Parcel, so it can travel in an Intent to SearchActivity.
 */
package com.syritix.quote.search

import android.content.Context
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter
import com.syritix.lovequotes.R
import com.syritix.quote.MainActivity

class SearchResultsAdapter(val activity: MainActivity, cursor: Cursor, flag: Int) : CursorAdapter(activity, cursor, flag) {

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val word = cursor.getString(1)
        view.findViewById<TextView>(R.id.wordTitle).text = word
        // The SearchItem is built at bind time so that it captures this row's values before the
        // cursor moves on.
        val searchItem = SearchItem(cursor)
        view.findViewById<TextView>(R.id.wordTitle).setOnClickListener {
            activity.openSearchItem(searchItem)
        }
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        return inflater.inflate(R.layout.search_row, parent, false)
    }

    /**
     * Expects cursor column 0 to hold the integer row id and column 1 to hold the word.
     */
    class SearchItem : Parcelable {

        var rowId: Int = 0
            private set
        private var word: String? = null

        /**
         * Reads in the same order that writeToParcel writes, word first and then rowId; changing
         * only one side would mix up the fields.
         */
        constructor(parcel : Parcel) {
            word = parcel.readString()
            rowId = parcel.readInt()
        }

        constructor(localCursor: Cursor) {
            this.word = localCursor.getString(1)
            this.rowId = localCursor.getInt(0)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(word)
            parcel.writeInt(rowId)
        }

        /**
         * Named CREATOR because Parcelable lookup needs a static field with that name.
         */
        companion object CREATOR : Parcelable.Creator<SearchItem> {

            override fun createFromParcel(parcel: Parcel): SearchItem {
                return SearchItem(parcel)
            }

            override fun newArray(size: Int): Array<SearchItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
