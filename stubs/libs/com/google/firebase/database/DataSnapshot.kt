// Stands in for the Firebase Realtime Database client's DataSnapshot, DatabaseError and
// ValueEventListener; snapshots map onto classes with Gson, so @SerializedName keys hold.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, internal val node: Any?) {

    val value: Any?
        get() = FirebaseDatabase.toPlain(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun hasChildren() = node is Map<*, *>

    fun <T> getValue(valueType: Class<T>): T? {
        if (node == null) return null
        @Suppress("UNCHECKED_CAST")
        if (valueType == Any::class.java) return value as T
        return FirebaseDatabase.gson.fromJson(FirebaseDatabase.toJson(node), valueType)
    }
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
