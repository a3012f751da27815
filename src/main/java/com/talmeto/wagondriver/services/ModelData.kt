/*
 * Holds a vehicle model's id and name, which Gson maps from snake_case JSON keys; either may be
 * null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ModelData(
    @SerializedName("vehicle_model_id")
    val vehicleModelId: Int?,
    @SerializedName("vehicle_model_name")
    val vehicleModelName: String?
)
