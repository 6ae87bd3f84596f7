/*
 * Binds a mixed list of quotes and native ads to one RecyclerView. It picks the row layout from
 * each item's type and maps a tapped row back to a page number that ignores the ads.
 */
package com.syritix.quote.viewpager

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.syritix.lovequotes.R
import com.syritix.quote.alert.QuoteHolder

/**
 * Lists the quotes of the pager with the native ads that PagerViewModel.insertAds mixed in. A tap
 * on a quote opens the pager on that quote's page, its index among the quotes alone.
 */
class QuoteListAdapter(private val items: List<Any>, private val activity: QuoteViewPagerActivity,
                       private val customFont: Typeface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size

    /**
     * Ad rows use view type 1 and quote rows use 0; AdsTest finds ad rows by the value 1.
     */
    override fun getItemViewType(position: Int): Int = if (items[position] is UnifiedNativeAd) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.ad_unified else R.layout.quotes_recyclerview_item_row
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (item is UnifiedNativeAd) {
            val adView = view as UnifiedNativeAdView
            // The headline and body views are registered before setNativeAd, so the ad view knows
            // its assets when the ad is attached.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            (adView.headlineView as TextView).text = item.headline
            (adView.bodyView as TextView).text = item.body
            adView.setNativeAd(item)
            return
        }
        val quoteView = view.findViewById<TextView>(R.id.quote)
        quoteView.text = (item as QuoteHolder).quote
        quoteView.typeface = customFont
        quoteView.visibility = View.VISIBLE
        // Quote rows reuse the item layout but show only the text, hiding the author/category and
        // count fields.
        view.findViewById<View>(R.id.authorCategory).visibility = View.GONE
        view.findViewById<View>(R.id.count).visibility = View.GONE
        view.setOnClickListener {
            // adapterPosition is read when the row is tapped. For items [quote, ad, quote],
            // tapping position 2 counts one quote before it and opens page 1.
            activity.showViewPager(items.subList(0, holder.adapterPosition).count { it is QuoteHolder })
        }
    }
}
