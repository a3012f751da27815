// Stands in for the Firebase Realtime Database client's Query and DatabaseReference: a path in the
// in-memory tree, optionally filtered by orderByChild(key).equalTo(number).
package com.google.firebase.database

import java.util.TreeMap

/**
 * Reads its path from the in-memory tree on each snapshot; unlike Firebase, equalTo filters
 * nothing unless orderByChild came first, and orderByChild reads the child's field named exactly
 * as given, without following a slash-separated deeper path.
 */
open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderKey: String? = null,
    private val equalValue: Double? = null
) {

    fun orderByChild(path: String): Query = Query(database, this.path, path, null)

    fun equalTo(value: Double): Query = Query(database, path, orderKey, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.readOnce(this, listener)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.register(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unregister(this, listener)

    internal fun snapshot(root: Any?): DataSnapshot {
        var node = root
        for (segment in path) node = (node as? Map<*, *>)?.get(segment)
        if (orderKey != null && equalValue != null) node = filter(node, orderKey, equalValue)
        return DataSnapshot(path.lastOrNull(), node)
    }

    private fun filter(node: Any?, key: String, value: Double): Any? {
        val map = TreeMap<String, Any>(FirebaseDatabase.KEY_ORDER)
        (node as? Map<*, *>)?.forEach { (k, child) ->
            val field = (child as? Map<*, *>)?.get(key)
            if (field is Number && field.toDouble() == value) map[k as String] = child
        }
        return if (map.isEmpty()) null else map
    }

    override fun equals(other: Any?) = other is Query && other.database === database && other.path == path &&
            other.orderKey == orderKey && other.equalValue == equalValue

    override fun hashCode() = path.hashCode()
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.splitPath(pathString))

    fun setValue(value: Any?) = database.write(path, value)

    fun removeValue() = database.write(path, null)
}
