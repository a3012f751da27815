/*
 * Stateless helpers grouped in a companion object. They pick the newest last-known device location
 * across several providers, decode an encoded polyline string into map coordinates, and resolve a
 * content Uri to a file path by Android API level. A Firebase snapshot is turned into a
 * DriverRequest by a Gson round trip. No state is shared between calls.
 */
package com.talmeto.wagondriver.utils

import android.app.Activity
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import com.talmeto.wagondriver.services.DriverRequest

class Commons {
    companion object {
        /**
         * Starts from the best enabled fine-accuracy provider, then compares the GPS, network and
         * passive fixes in turn, keeping whichever has the latest timestamp; returns null only
         * when no provider has a fix.
         */
        fun getLatestLocation(context: Context): Location? {
            var location: Location?
            val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val crite = Criteria()
            crite.accuracy = Criteria.ACCURACY_FINE
            val provider = service.getBestProvider(crite, true)
            location = if (provider != null) service.getLastKnownLocation(provider) else null
            location = getLatest(location, service.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            location = getLatest(location, service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
            location = getLatest(location, service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER))

            return location
        }

        /**
         * Either side may be null; on equal times the first argument wins.
         */
        private fun getLatest(location1: Location?, location2: Location?): Location? {
            if (location1 == null) return location2
            if (location2 == null) return location1
            return if (location2.time > location1.time) location2 else location1
        }

        /**
         * Returns null for blank input, otherwise a possibly empty list; each pair of varint
         * chunks is a latitude and longitude delta added to running totals in units of 1e-5
         * degrees.
         */
        fun decodePolyline(encodedPoints: String): List<LatLng>? {

            if (encodedPoints.trim().isEmpty()) {
                return null
            }

            val poly = java.util.ArrayList<LatLng>()
            var index = 0
            val len = encodedPoints.length
            var lat = 0
            var lng = 0

            // A latitude with no following longitude chunk is dropped, so the list only holds
            // complete points.
            while (index < len) {
                var b: Int
                var shift = 0
                var result = 0
                do {
                    // treated as an unsigned 16-bit char value
                    b = (encodedPoints[index++].toInt() - 63) and 0xffff
                    // Chunk bits are stacked low-first, five bits per character; bit 0x20 marks
                    // that another character follows.
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20 && index < len)
                // no room left for the longitude chunk
                if (index >= len) break
                // Zigzag sign decode, e.g. 'A' gives b=2, even, so dlat=1 (0.00001 degrees); '@'
                // gives b=1, odd, so inv(1).shr(1) is -1.
                val dlat = if (result and 1 != 0) result.inv().shr(1) else result.shr(1)
                lat += dlat

                shift = 0
                result = 0
                do {
                    b = (encodedPoints[index++].toInt() - 63) and 0xffff
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20 && index < len)
                // longitude chunk cut off at the end of the input
                if (index >= len && b >= 0x20) break
                val dlng = if (result and 1 != 0) result.inv().shr(1) else result.shr(1)
                lng += dlng

                val p = LatLng(
                    (lat.toDouble() / 1E5),
                    (lng.toDouble() / 1E5)
                )
                poly.add(p)
            }
            return poly
        }

        /**
         * Picks the resolver by SDK level: below 11, 11 to 18, or 19 and up; only the last falls
         * back to a MediaStore query when it throws.
         */
        fun getPath(uri: Uri, activity: Activity): String {
            var path: String

            if (Build.VERSION.SDK_INT < 11)
                path = RealPathUtil.getRealPathFromURI_BelowAPI11(activity, uri)
            else if (Build.VERSION.SDK_INT < 19) {
                path = RealPathUtil.getRealPathFromURI_API11to18(activity, uri)

            } else {
                try {
                    path = RealPathUtil.getRealPathFromURI_API19(activity, uri)

                } catch (e: Exception) {
                    path = getPathAlternate(uri, activity)
                    e.printStackTrace()
                }

            }
            return path
        }

        /**
         * Reads the DATA column of the first row; any failure, such as a missing column or empty
         * cursor, yields an empty string.
         */
        fun getPathAlternate(uri: Uri, activity: Activity): String {
            try {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor = activity.managedQuery(uri, projection, null, null, null)
                val column_index = cursor
                        .getColumnIndexOrThrow(projection[0])
                cursor.moveToFirst()
                val picturePath = cursor.getString(column_index)
                return picturePath
            } catch (e: Exception) {
                return ""
            }

        }

        /**
         * Serializes the snapshot's raw value to JSON and parses it as DriverRequest; a parse or
         * conversion error returns null instead of throwing.
         */
        fun convertSnapshotIntoModel(snap: DataSnapshot): DriverRequest? {
            var result: DriverRequest? = null
            try {
                var json = Gson().toJson(snap.getValue(Any::class.java))
                result = Gson().fromJson(json, DriverRequest::class.java)
            } catch (e: Exception) {
            }
            return result
        }
    }
}
