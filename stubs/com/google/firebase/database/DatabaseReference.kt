// Stand-in for a Firebase Realtime Database reference: a path into FirebaseDatabase's tree.
package com.google.firebase.database

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {

    fun child(child: String) = DatabaseReference(db, path + child)

    /** Sets this path's value (null removes it); a map node holds the children. */
    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?) {
        if (path.isEmpty()) {
            db.root = value
            return
        }
        var node = db.root as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { db.root = it }
        for (k in path.dropLast(1)) {
            node = node[k] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { node[k] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = value
    }

    val value: Any? get() = path.fold(db.root) { node, k -> (node as? Map<*, *>)?.get(k) }
}
