/*
 * Builds a MainViewModel with the stored application and dataType, without checking the requested
 * modelClass, so the view model's init starts loading that mode at once.
 */
package com.syritix.quote

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syritix.quote.alert.AppUtils

class MainViewModelFactory(private val application: Application, private val dataType: Int) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        AppUtils.logDebugMessage("MainViewModelFactory","create called")
        return MainViewModel(application, dataType) as T
    }
}
