/*
 * Shows a fixed list of QuoteHolder items in a RecyclerView, each row inflated from one
 * data-binding layout. The viewType given to the constructor decides which fields every row shows:
 * RecyclerView's per-item view type plays no part. The choices are the category or the author with
 * its sortOrder, or the quote text alone, all drawn in the supplied typeface. Tapping a row passes
 * its adapter position to MainActivity.openQuote. The item list is set once in init, and nothing
 * here replaces it.
 */
package com.syritix.quote

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.syritix.lovequotes.R
import com.syritix.lovequotes.databinding.QuotesRecyclerviewItemRowBinding
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder

class QuotesAdapter(
    quoteList: List<QuoteHolder>,
    activity: MainActivity,
    viewType: Int,
    customFont: Typeface
) :
    RecyclerView.Adapter<QuotesAdapter.ViewHolder>() {

    private val viewType: Int
    private val customFont: Typeface

    private var items: List<QuoteHolder>
    private var activity: MainActivity
    /**
     * Overwritten by every onCreateViewHolder call, so it refers only to the most recently
     * inflated row. Each ViewHolder keeps its own binding.
     */
    lateinit var binding: QuotesRecyclerviewItemRowBinding

    init {
        items = quoteList
        this.activity = activity
        this.viewType = viewType
        this.customFont = customFont
    }

    companion object {
        private const val TAG = "QuotesAdapter"
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Passes the adapter-wide viewType and font, so every row in one adapter uses the same
        // display mode.
        holder.bind(item, activity, viewType, customFont)
    }

    /**
     * return the number of elements in the list
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * this is called to create a new viewHolder for the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The viewType parameter here is RecyclerView's item type and goes unused, so every row
        // comes from the same layout. attachToRoot is false because RecyclerView attaches the row
        // itself.
        binding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.quotes_recyclerview_item_row, parent, false
        )

        return ViewHolder(binding)

    }

    class ViewHolder(private val binding: QuotesRecyclerviewItemRowBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Bind the various views to this class
         * Also You can add click listeners here.
         */
        @SuppressLint("SetTextI18n")
        fun bind(quote: QuoteHolder, activity: MainActivity, viewType: Int, customFont: Typeface) {
            try {
                // Any mode other than 5, 15 or 20 changes no text or visibility, so a recycled row
                // keeps the content of its earlier bind.
                when (viewType) {
                    5 -> {
                        binding.authorCategory.text =
                            quote.category
                        binding.count.text =
                            quote.sortOrder.toString()
                        binding.authorCategory.typeface = customFont
                        binding.count.typeface = customFont
                    }

                    15 -> {
                        binding.authorCategory.text =
                            quote.author
                        binding.count.text =
                            quote.sortOrder.toString()
                        binding.authorCategory.typeface = customFont
                        binding.count.typeface = customFont                    }

                    // Only this branch sets visibility: it shows the quote and hides count and
                    // authorCategory. Modes 5 and 15 leave visibility as the layout or an earlier
                    // bind set it.
                    20 -> {
                        binding.quote.setText(quote.quote)
                        binding.quote.typeface = customFont
                        binding.quote.visibility =
                            View.VISIBLE
                        binding.count.visibility =
                            View.GONE
                        binding.authorCategory.visibility =
                            View.GONE
                    }
                }

                // Set a click listener on the binding root view
                binding.root.setOnClickListener(object : View.OnClickListener {
                    // adapterPosition is read at click time, not at bind time. It can be
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    override fun onClick(view: View) {
                        // Call the method in the activity
                        activity.openQuote(adapterPosition)
                    }
                })
            } catch (e: Exception) {
                // Handle the exception
                AppUtils.logError(TAG, "bind", e)
                // The exception is logged and reported but not rethrown, so a failing row stays
                // partly bound and the rest of the list still binds.
                AppUtils.reportException(e, TAG, "bind")
            }
        }
    }
}
