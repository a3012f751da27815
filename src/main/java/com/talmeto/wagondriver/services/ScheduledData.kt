package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Coordinates arrive as strings, as in the shipment nodes.
 */
data class ScheduledData(
    @SerializedName("shipment_id") val shipmentId: String?,
    @SerializedName("customer_id") val customerId: String?,
    @SerializedName("pickup_address") val pickupAddress: String?,
    @SerializedName("pickup_latitude") val pickupLatitude: String?,
    @SerializedName("pickup_longitude") val pickupLongitude: String?,
    @SerializedName("scheduled_date") val scheduledDate: String?,
    @SerializedName("scheduled_time") val scheduledTime: String?
)
