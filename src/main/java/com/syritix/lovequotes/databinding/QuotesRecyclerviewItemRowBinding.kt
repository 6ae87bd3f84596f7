// What data binding would generate for layout quotes_recyclerview_item_row: its root and three TextViews.
package com.syritix.lovequotes.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.syritix.lovequotes.R

class QuotesRecyclerviewItemRowBinding private constructor(
    root: View,
    val authorCategory: TextView,
    val count: TextView,
    val quote: TextView
) : ViewDataBinding(root) {
    companion object {
        @JvmStatic
        fun bind(view: View) = QuotesRecyclerviewItemRowBinding(
            view, view.findViewById(R.id.authorCategory), view.findViewById(R.id.count), view.findViewById(R.id.quote)
        )
    }
}
