// Stands in for GeoFire (com.firebase:geofire-android), whose firebase-database dependency can't
// be had: stores each key's location under the reference as {"g": geohash, "l": [lat, lng]}.
package com.firebase.geofire

import android.os.Handler
import android.os.Looper
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference

class GeoFire(private val databaseReference: DatabaseReference) {

    fun interface CompletionListener {
        fun onComplete(key: String, error: DatabaseError?)
    }

    fun setLocation(key: String, location: GeoLocation, completionListener: CompletionListener) {
        databaseReference.child(key).setValue(mapOf(
            "g" to geoHash(location.latitude, location.longitude),
            "l" to listOf(location.latitude, location.longitude)))
        // Here and in removeLocation, success is reported on the next main-looper turn without
        // waiting on the write; real GeoFire passes on the database's completion, which can carry
        // an error.
        Handler(Looper.getMainLooper()).post { completionListener.onComplete(key, null) }
    }

    fun removeLocation(key: String, completionListener: CompletionListener) {
        databaseReference.child(key).removeValue()
        Handler(Looper.getMainLooper()).post { completionListener.onComplete(key, null) }
    }

    // Standard base-32 geohash: longitude and latitude bits interleaved, longitude first.
    private fun geoHash(latitude: Double, longitude: Double): String {
        val lat = doubleArrayOf(-90.0, 90.0)
        val lng = doubleArrayOf(-180.0, 180.0)
        val hash = StringBuilder()
        var bits = 0
        var char = 0
        var even = true
        while (hash.length < PRECISION) {
            val range = if (even) lng else lat
            val value = if (even) longitude else latitude
            val mid = (range[0] + range[1]) / 2
            char = char shl 1
            if (value >= mid) {
                char = char or 1
                range[0] = mid
            } else range[1] = mid
            even = !even
            if (++bits == 5) {
                hash.append(BASE32[char])
                bits = 0
                char = 0
            }
        }
        return hash.toString()
    }

    private companion object {
        const val PRECISION = 10
        const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    }
}
