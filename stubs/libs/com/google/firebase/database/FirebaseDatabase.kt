// Stands in for the Firebase Realtime Database client (com.google.firebase:firebase-database):
// one in-memory JSON tree per process, thread-safe, with value listeners called on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private class Registration(val query: Query, val listener: ValueEventListener)

    // Nodes are never changed once built: a write copies the maps along its path.
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    internal fun readOnce(query: Query, listener: ValueEventListener) {
        val snapshot = synchronized(this) { query.snapshot(root) }
        post { listener.onDataChange(snapshot) }
    }

    /**
     * Listeners never get onCancelled here; the real client sends it when the server refuses a
     * read, as under security rules.
     */
    internal fun register(query: Query, listener: ValueEventListener): Unit = synchronized(this) {
        val registration = Registration(query, listener)
        registrations.add(registration)
        deliver(registration, query.snapshot(root))
    }

    internal fun unregister(query: Query, listener: ValueEventListener) {
        synchronized(this) { registrations.removeAll { it.listener === listener && it.query == query } }
    }

    internal fun write(path: List<String>, value: Any?): Unit = synchronized(this) {
        val before = registrations.map { it.query.snapshot(root) }
        root = put(root, path, 0, toNode(value))
        registrations.toList().forEachIndexed { i, registration ->
            val after = registration.query.snapshot(root)
            if (after.node != before[i].node) deliver(registration, after)
        }
    }

    private fun deliver(registration: Registration, snapshot: DataSnapshot) = post {
        val live = synchronized(this) { registrations.contains(registration) }
        if (live) registration.listener.onDataChange(snapshot)
    }

    private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
        if (i == path.size) return value
        val map = TreeMap<String, Any>(KEY_ORDER)
        if (node is Map<*, *>) node.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[i]], path, i + 1, value)
        if (child == null) map.remove(path[i]) else map[path[i]] = child
        return if (map.isEmpty()) null else map
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal val gson = Gson()

        // Integer-like keys first in numeric order, then the others as text, as the database orders children.
        internal val KEY_ORDER = Comparator<String> { a, b ->
            val x = a.toIntOrNull()?.takeIf { it.toString() == a }
            val y = b.toIntOrNull()?.takeIf { it.toString() == b }
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        /**
         * Accepts any characters, while the real client throws DatabaseException for a path
         * containing '.', '#', '$', '[' or ']'.
         */
        internal fun splitPath(path: String) = path.split('/').filter { it.isNotEmpty() }

        internal fun post(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }

        // Turns a written value into a node: String, Boolean, Long or Double leaves, key-sorted maps.
        internal fun toNode(value: Any?): Any? = when (value) {
            null, is JsonNull -> null
            is String, is Boolean -> value
            is Number -> number(value)
            is JsonPrimitive -> when {
                value.isBoolean -> value.asBoolean
                value.isNumber -> number(value.asNumber)
                else -> value.asString
            }
            is JsonObject -> mapNode(value.entrySet().map { it.key to it.value })
            is JsonArray -> mapNode(value.mapIndexed { i, e -> i.toString() to e })
            is Map<*, *> -> mapNode(value.entries.map { it.key.toString() to it.value })
            is Iterable<*> -> mapNode(value.mapIndexed { i, e -> i.toString() to e })
            is Array<*> -> mapNode(value.mapIndexed { i, e -> i.toString() to e })
            else -> toNode(gson.toJsonTree(value))
        }

        private fun mapNode(entries: List<Pair<String, Any?>>): Any? {
            val map = TreeMap<String, Any>(KEY_ORDER)
            for ((key, child) in entries) toNode(child)?.let { map[key] = it }
            return if (map.isEmpty()) null else map
        }

        private fun number(n: Number): Any {
            if (n is Long || n is Int || n is Short || n is Byte) return n.toLong()
            n.toString().toLongOrNull()?.let { return it }
            val d = n.toDouble()
            return if (d == Math.rint(d) && Math.abs(d) < 9.0E15) d.toLong() else d
        }

        // Lists are stored as maps keyed 0..n-1 and read back as lists.
        internal fun isList(map: Map<*, *>) = map.keys.withIndex().all { (i, k) -> k == i.toString() }

        /**
         * Only keys exactly 0..n-1 read back as a list; the real client also accepts integer keys
         * with gaps if over half the slots up to the largest are filled, with null in the gaps.
         */
        internal fun toPlain(node: Any?): Any? = when (node) {
            is Map<*, *> ->
                if (isList(node)) node.values.mapTo(ArrayList()) { toPlain(it) }
                else node.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to toPlain(v) }
            else -> node
        }

        internal fun toJson(node: Any?): JsonElement = when (node) {
            null -> JsonNull.INSTANCE
            is String -> JsonPrimitive(node)
            is Boolean -> JsonPrimitive(node)
            is Number -> JsonPrimitive(node)
            is Map<*, *> ->
                if (isList(node)) JsonArray().apply { node.values.forEach { add(toJson(it)) } }
                else JsonObject().apply { node.forEach { (k, v) -> add(k as String, toJson(v)) } }
            else -> JsonPrimitive(node.toString())
        }
    }
}
