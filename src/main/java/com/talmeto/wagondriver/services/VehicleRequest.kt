package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Sent as the vehicle_details JSON of add_vehicle. Brand, model and type are null until picked.
 */
data class VehicleRequest(
    @SerializedName("vehicle_name") val vehicleName: String,
    @SerializedName("registration_number") val registrationNumber: String,
    @SerializedName("vehicle_year") val vehicleYear: String,
    @SerializedName("chassis_number") val chassisNumber: String,
    @SerializedName("vehicle_color") val vehicleColor: String,
    @SerializedName("vehicle_brand") val vehicleBrand: Int?,
    @SerializedName("vehicle_model") val vehicleModel: Int?,
    @SerializedName("vehicle_type") val vehicleType: Int?,
    @SerializedName("description") val description: String,
    @SerializedName("insurance_number") val insuranceNumber: String,
    @SerializedName("docs") val docs: List<Doc>
)
