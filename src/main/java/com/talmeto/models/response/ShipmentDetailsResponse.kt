/*
 * Gson models for the shipment details answer: a numeric status, a message and a list of shipments
 * whose fields may all be null, with amounts, earnings and distance kept as text.
 */
package com.talmeto.models.response

import com.google.gson.annotations.SerializedName

/**
 * EarningsDetailActivity shows only the first entry of data, and shows message as a toast when
 * data is null or empty.
 */
data class ShipmentDetailsResponse(
    @SerializedName("status") val status: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<ShipmentDetails>?
)

/**
 * One finished shipment as the earnings detail screen shows it. Amounts and distance (km) arrive
 * as strings.
 */
data class ShipmentDetails(
    @SerializedName("shipment_id") val shipmentId: String?,
    @SerializedName("shipment_date") val shipmentDate: String?,
    @SerializedName("pickup_address") val pickupAddress: String?,
    @SerializedName("drop_address") val dropAddress: String?,
    @SerializedName("customer_name") val customerName: String?,
    @SerializedName("amount") val amount: String?,
    @SerializedName("earnings") val earnings: String?,
    @SerializedName("distance") val distance: String?,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("status") val status: String?
)
