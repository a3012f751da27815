/*
 * Runnable that, when run, animates the map camera to the given position at zoom level 14, doing
 * nothing if no map was given.
 */
package com.talmeto.wagondriver.fragments.home

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

class AddMarkerRunnable(private val googleMap: GoogleMap?, private val latlong: LatLng) : Runnable {
    override fun run() {
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(latlong, 14f)
        )
    }
}
