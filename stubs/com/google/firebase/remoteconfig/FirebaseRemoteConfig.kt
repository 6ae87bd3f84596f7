// Stand-in for Firebase Remote Config: publish() plays the console, fetch() reads what it holds.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var active: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null

    fun setDefaults(xmlRes: Int) {
        val parser = FirebaseApp.context.resources.getXml(xmlRes)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) when (parser.eventType) {
            XmlPullParser.START_TAG -> tag = parser.name
            XmlPullParser.END_TAG -> tag = ""
            XmlPullParser.TEXT -> when (tag) {
                "key" -> key = parser.text.trim()
                "value" -> defaults[key] = parser.text.trim()
            }
        }
        parser.close()
    }

    /** Brings what the server side holds now; the cache expiration has nothing to keep here. */
    fun fetch(cacheExpiration: Long): Task<Void> {
        fetched = server
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun activate(): Boolean {
        active = fetched ?: return false
        fetched = null
        return true
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getBoolean(key: String) = getString(key).let { it.equals("true", true) || it == "1" }

    fun getLong(key: String) = getString(key).toLongOrNull() ?: 0L

    companion object {
        private var server: Map<String, String> = emptyMap()
        internal var instance: FirebaseRemoteConfig? = null

        @JvmStatic fun getInstance() = instance ?: FirebaseRemoteConfig().also { instance = it }

        /** The console: replaces the server-side values that later fetches bring. */
        @JvmStatic fun publish(values: Map<String, Any>) {
            server = values.mapValues { it.value.toString() }
        }
    }
}
