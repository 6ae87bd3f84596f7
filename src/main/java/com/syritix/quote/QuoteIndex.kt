/*
 * Holds three nullable quote lists, each paired with a String-to-Int map, all null until assigned.
 */
package com.syritix.quote

import com.syritix.quote.alert.QuoteHolder

class QuoteIndex {
    var quotes: List<QuoteHolder>? = null
    var quoteIndex: Map<String, Int>? = null
    var favorites: List<QuoteHolder>? = null
    var favoriteIndex: Map<String, Int>? = null
    var recent: List<QuoteHolder>? = null
    var recentIndex: Map<String, Int>? = null
}
