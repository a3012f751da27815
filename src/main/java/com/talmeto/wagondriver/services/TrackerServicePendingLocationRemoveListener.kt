package com.talmeto.wagondriver.services

import com.firebase.geofire.GeoFire
import com.google.firebase.database.DatabaseError

/**
 * GeoFire calls this once per location write; key is the written key, and error is null on
 * success.
 */
class TrackerServicePendingLocationRemoveListener : GeoFire.CompletionListener {

    /**
     * TrackerService passes this to removeLocation for the pending state's GeoFire node.
     */
    override fun onComplete(key: String, error: DatabaseError?) {
        // The result of the location write is ignored.
    }
}
