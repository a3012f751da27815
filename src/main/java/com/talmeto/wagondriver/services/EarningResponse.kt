package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves absent keys null, so both the list and each entry in it can be null.
 */
data class EarningResponse(
    @SerializedName("data") val data: List<EarningData?>?
)

/**
 * The driver's total earnings with the shipments behind it, sorted by shipment date.
 */
data class EarningData(
    @SerializedName("total") val total: String?,
    @SerializedName("shipment_earning") val shipmentEarning: List<ShipmentEarning?>?
)
