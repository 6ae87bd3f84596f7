/*
 * Loads quotes from the database on IO and publishes them twice: dataList gets the plain quotes,
 * and dataHolderList gets the same quotes with native ads from the application's shared list mixed
 * in by insertAds. loadQuotes picks the query from a type code. It returns dataHolderList at once,
 * before the background load fills it, so callers must observe it. Loads run under the one Job
 * that onCleared cancels, but each post is launched in its own new scope.
 */
package com.syritix.quote.viewpager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.syritix.quote.MyApplication
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "PagerViewModel"

class PagerViewModel(application: Application) :  AndroidViewModel(application), CoroutineScope{

    private val job = Job()

    /**
     * Coroutines run on the background pool by default; the loaders below query the database on
     * IO. Clearing the view model cancels them.
     */
    override val coroutineContext: CoroutineContext
            get() = job + Dispatchers.Default

    /**
     * insertAds adds one to this for each ad its long-list loop inserts after the first. A short
     * list sets it to 1. Nothing resets it between loads.
     */
    private var adsInserted:Int = 0

    val dataHolderList = MutableLiveData<List<Any>>()
    val dataList = MutableLiveData<List<QuoteHolder>>()

    private val dbHelper = AppUtils.getDatabase(application)

    override fun onCleared() {
        job.cancel()
    }

    private fun getApp(): MyApplication {
        return getApplication<Application>() as MyApplication
    }

    private fun loadFavQuotes(){
        launch(Dispatchers.IO) {
            val list: ArrayList<QuoteHolder> = dbHelper.favorites
            postDataList(list)
            postDataHolderList(insertAds(list))
        }
    }

    private fun postDataList(list: ArrayList<QuoteHolder>){
        CoroutineScope(Dispatchers.Default).launch {
            dataList.postValue(list)
        }
    }

    private fun postDataHolderList(list: ArrayList<Any>){
        CoroutineScope(Dispatchers.Default).launch {
            dataHolderList.postValue(list)
        }
    }

    /**
     * Type 11 filters by author and 12 loads favorites. Type 5 passes an empty column and value.
     * Any other type filters by category with the given value.
     */
    fun loadQuotes(type:Int, value:String) : MutableLiveData<List<Any>>{
        AppUtils.logDebugMessage(TAG, "loadInBackground $type")
        if(type == 11)
            loadQuotesFromDb("author", value)
        else if(type == 12)
            loadFavQuotes()
        else if(type == 5)
            loadQuotesFromDb("", "")
        else{
            AppUtils.logDebugMessage(TAG, "loadInBackground column category, value $value")
            loadQuotesFromDb("category", value)
        }
       return dataHolderList
    }

    private fun loadQuotesFromDb(column: String, value: String){
        launch(Dispatchers.IO) {
            val list: ArrayList<QuoteHolder> = dbHelper.getQuotes(column, value)
            postDataList(list)
            postDataHolderList(insertAds(list))
        }
    }

    // Mixes the loaded native ads into the quote list at a regular offset
    private fun insertAds(list: ArrayList<QuoteHolder>): ArrayList<Any> {
        // With no ads loaded, the quote list itself is returned through an unchecked cast rather
        // than a copy, so dataList and dataHolderList then hold the same object.
        @Suppress("UNCHECKED_CAST")
        if (getApp().nativeAds.size <= 0) return list as ArrayList<Any>
        val tempList = ArrayList<Any>()
        tempList.addAll(list)
        try {
            val lastAdIndex = getApp().nativeAds.size - 1
            var offset:Int = (list.size / (lastAdIndex+1))
            AppUtils.logDebugMessage(TAG, "insertAds offset = $offset, number of ads $lastAdIndex")
            // The offset is clamped into 5 to 10, and 7 is used whenever the even spread falls
            // outside that range. For example, 100 quotes and 3 ads give 33, which is replaced by
            // 7, while 20 quotes and 2 ads keep 10.
            if(offset > 10) {
                offset = 7
            }
            if(offset < 5) {
                offset = 7
            }

            val size:Int = list.size
            // Long lists get ad 0 at index 1, then one ad every offset steps while j stays below
            // the quote count. Later ads start at index 1 (0 when there is only one) and wrap to 0
            // after the last. For example, 40 quotes with offset 10 get ads at 1, 11, 21 and 31.
            if(size > 10) {
                tempList.add(1, getApp().nativeAds[0])
                var j: Int = offset + 1
                var k = minOf(1, lastAdIndex)
                while (j < size) {
                    tempList.add(j, getApp().nativeAds[k])
                    k += 1
                    if(k > lastAdIndex)
                        k = 0
                    j += offset
                    ++adsInserted
                }

            }else{
                // A list of ten or fewer quotes gets only ad 0, at index 1. For an empty list that
                // insert throws, and the catch below logs the error and returns the list without
                // ads.
                adsInserted = 1
                tempList.add(1, getApp().nativeAds[0])
            }
        } catch (e: Exception) {
            AppUtils.logError(TAG, "insertAds " + e.message, e)
            AppUtils.logException(TAG, "insertAds " + e.message, e)
        }
        return tempList
    }

}
