package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Open, so that a date header can stand in the same list. shipmentDate is "yyyy-MM-dd HH:mm:ss".
 */
open class ShipmentEarning(
    @SerializedName("shipment_id") val shipmentId: String? = null,
    @SerializedName("shipment_date") val shipmentDate: String? = null,
    @SerializedName("pickup_address") val pickupAddress: String? = null,
    @SerializedName("drop_address") val dropAddress: String? = null,
    @SerializedName("earnings") val earnings: String? = null
)
