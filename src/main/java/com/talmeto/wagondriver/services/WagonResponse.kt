/*
 * The vehicle types answer, in which each entry pairs a type id with its name.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class WagonResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<WagonData?>?
)

/**
 * Both fields may be null, and an entry may itself be null.
 */
data class WagonData(
    @SerializedName("vehicle_type_id") val vehicleTypeId: Int?,
    @SerializedName("vehicle_type_name") val vehicleTypeName: String?
)
