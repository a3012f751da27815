/*
 * Reads the normal and fastest location update intervals as longs from Firebase Remote Config,
 * keyed by names in Constants.Config.
 */
package com.talmeto.wagondriver.utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseUtils {
     fun getLocationUpdateInterval(): Long {
        return FirebaseRemoteConfig.getInstance().getLong(Constants.Config.LOCATION_INTERVAL)
    }
    fun getFastestLocationUpdateInterval(): Long {
        return FirebaseRemoteConfig.getInstance().getLong(Constants.Config.LOCATION_FASTEST_INTERVAL)
    }

}
