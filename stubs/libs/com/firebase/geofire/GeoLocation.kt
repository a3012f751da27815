// Stands in for GeoFire's GeoLocation (com.firebase:geofire-android): a latitude/longitude pair.
package com.firebase.geofire

/**
 * No range check here; the real GeoLocation throws for an out-of-range latitude or longitude.
 */
class GeoLocation(val latitude: Double, val longitude: Double)
