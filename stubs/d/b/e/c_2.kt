// Stand-in for the Firebase init call: keeps the application context for the Firebase stand-ins.
package d.b.e

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object c_2 {
    lateinit var context: Context
        private set

    @JvmStatic fun a(context: Context) {
        this.context = context.applicationContext
        FirebaseRemoteConfig.instance = null
    }
}
