/*
 * Builds a Google Static Maps URL for a 600x300 image with two markers, pickup and destination,
 * with place labels hidden and no route drawn.
 */
package com.talmeto.wagondriver.utils

import android.content.Context
import com.talmeto.wagondriver.R

object Utilities {

    fun generateImageUrlWithoutRoute(
        mContext: Context,
        yourLocation: String,
        mTo: String
    ): String {
        // Both locations are appended as given, without encoding, so callers must pass text valid
        // in a query, such as "12.3,45.6". The context only supplies the key string resource.
        return "https://maps.googleapis.com/maps/api/staticmap?size=600x300" +
                "&style=visibility:on" +
                "&style=feature:poi|element:labels|visibility:off" +
                "&style=feature:water|element:geometry|visibility:on" +
                "&style=feature:landscape|element:geometry|visibility:on" +
                "&markers=anchor:center|icon:https://icons.example/staticmapsicons/pickupDot2.png|" +
                yourLocation +
                "&markers=anchor:center|icon:https%3A%2F%2Ficons.example%2Fmarker.png|" + mTo +
                "&key=" + mContext.getString(R.string.google_api_key_distance)
    }
}
