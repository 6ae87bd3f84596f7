/*
 * Loads quote data from the database for the mode chosen at construction and publishes it through
 * two LiveData fields. The init block passes dataType to loadData, which starts a coroutine under
 * the shared job. Each list load runs its query on the IO dispatcher, then on the main thread sets
 * quotesLiveData before typeLiveData, so observers of the type find the data already in place.
 * Mode 6 checks the database version and mode 1 opens the database, and both then go on to the
 * default mode from AppUtils.
 */
package com.syritix.quote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.syritix.quote.alert.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application, dataType: Int) : AndroidViewModel(application) {
    /**
     * Holds the last QuoteIndex returned by getCategories, getAuthors or getAllQuotes.
     */
    val quotesLiveData = MutableLiveData<QuoteIndex>()
    /**
     * Set to the mode number of each finished load, always after quotesLiveData, or to 15 after
     * repeated open failures.
     */
    val typeLiveData = MutableLiveData<Int>()
    /**
     * Kept in the companion object, so the failure count is shared by every MainViewModel instance
     * and survives onCleared.
     */
    companion object { var retryCount = 0 }
    // Parent of every load; clearing the view model cancels them.
    private val job = SupervisorJob()
    // Initialize DbHelper with the application context
    private val dbHelper = AppUtils.getDatabase(application)

    init {
        loadData(dataType)
    }

    override fun onCleared() {
        job.cancel()
    }

    /**
     * Any type other than 1, 2, 3, 5 or 6 starts nothing. The init block ignores the returned
     * typeLiveData.
     */
    private fun loadData(type: Int): MutableLiveData<Int> {
        AppUtils.logDebugMessage("MainViewModel", "getData $type")
        when (type) {
            1 -> initialize(type)
            2 -> loadCategories(type)
            3 -> loadAuthors(type)
            5 -> loadQuotes(type)
            6 -> checkDBVersion()
        }
        return typeLiveData
    }

    private fun checkDBVersion() {
        CoroutineScope(job + Dispatchers.IO).launch {
            // Any version other than 2 marks the database as absent and reopens it through
            // initialize(1). Otherwise the default mode loads directly.
            if (dbHelper.getVersion() != 2) {
                AppUtils.setDbExist(getApplication(), false)
                initialize(1)
            } else
                loadData(AppUtils.getDefaultVersion())
        }
    }

    private fun restartApp() {
        CoroutineScope(job + Dispatchers.Main).launch {
            // Uses the main dispatcher because LiveData.value may only be set on the main thread.
            typeLiveData.value = 15
        }
    }

    private fun initialize(type: Int) {
        CoroutineScope(job + Dispatchers.IO).launch {
            AppUtils.logDebugMessage("MainViewModel", "init")

            try {
                dbHelper.open()
            } catch (e: Exception) {
                AppUtils.setDbExist(getApplication(), false)
                AppUtils.reportException(e, "MainViewModel", "Exception during init DB")
                AppUtils.logErrorMessage("MainViewModel", e.message)
                // Failures 1 to 3 only raise the shared count. The fourth makes it 4, which is
                // above 3, so it resets to 0 and 15 is posted.
                retryCount++
                if (retryCount > 3) {
                    retryCount = 0
                    restartApp()
                }
            }
            // Runs whether or not open succeeded, so a failed open still goes on to the default
            // load.
            loadData(AppUtils.getDefaultVersion())
        }
    }

    private fun loadCategories(type: Int) {
        CoroutineScope(job + Dispatchers.Main).launch {
            val data = withContext(Dispatchers.IO) {
                dbHelper.getCategories()
            }
            // withContext has returned to the main dispatcher here, so setting value directly is
            // allowed.
            quotesLiveData.value = data
            typeLiveData.value = type
        }
    }

    private fun loadAuthors(type: Int) {
        CoroutineScope(job + Dispatchers.Main).launch {
            val data = withContext(Dispatchers.IO) {
                dbHelper.getAuthors()
            }
            quotesLiveData.value = data
            typeLiveData.value = type
        }
    }

    private fun loadQuotes(type: Int) {
        CoroutineScope(job + Dispatchers.Main).launch {
            val data = withContext(Dispatchers.IO) {
                dbHelper.getAllQuotes()
            }
            quotesLiveData.value = data
            typeLiveData.value = type
        }
    }
}
