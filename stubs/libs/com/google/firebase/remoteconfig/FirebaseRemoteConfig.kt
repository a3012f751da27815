// Stands in for Firebase Remote Config (com.google.firebase:firebase-config): no fetch from a
// server, so every value is the in-app default.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var defaults: Map<String, Any> = emptyMap()

    /**
     * Returns nothing here; Firebase returns a Task.
     */
    fun setDefaultsAsync(defaults: Map<String, Any>) {
        this.defaults = HashMap(defaults)
    }

    fun getLong(key: String): Long = when (val value = defaults[key]) {
        is Number -> value.toLong()
        null -> 0L
        else -> value.toString().trim().toLongOrNull() ?: 0L
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
