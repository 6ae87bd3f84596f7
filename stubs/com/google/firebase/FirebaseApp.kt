// Stand-in for the Firebase init call: keeps the application context for the Firebase stand-ins.
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object FirebaseApp {
    lateinit var context: Context
        private set

    @JvmStatic fun initializeApp(context: Context) {
        this.context = context.applicationContext
        FirebaseRemoteConfig.instance = null
    }
}
