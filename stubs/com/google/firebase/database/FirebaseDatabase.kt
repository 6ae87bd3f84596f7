// Stand-in for Firebase Realtime Database: one in-memory tree of nested maps.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal var root: Any? = null
    val reference get() = DatabaseReference(this, emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance() = instance
    }
}
