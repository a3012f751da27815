/*
 * Supplies a Google Maps info window showing one fixed text, given at construction, for every
 * marker. The window is inflated from map_eta_view, and the marker passed in is never read.
 */
package com.talmeto.wagondriver.customviews

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.talmeto.wagondriver.R

class MapWindowAdapter(val context: Activity, val text: String) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View {

        val mInfoView = context.layoutInflater.inflate(R.layout.map_eta_view, null)
        val textViewETA = mInfoView.findViewById<AppCompatTextView>(R.id.textViewETA)
        textViewETA.text = this.text
        return mInfoView
    }

    /**
     * The map only asks for contents when getInfoWindow returns null, which never happens here.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
