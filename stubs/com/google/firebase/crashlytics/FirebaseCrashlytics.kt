// Stand-in for Firebase Crashlytics: logs and non-fatal reports go to android.util.Log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private var enabled = true

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun log(message: String) {
        // This stub only writes to Logcat; Crashlytics keeps the message for the next report.
        if (enabled) Log.i(TAG, message)
    }

    fun recordException(e: Throwable) {
        if (enabled) Log.e(TAG, "non-fatal", e)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
