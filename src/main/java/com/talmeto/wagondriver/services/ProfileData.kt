/*
 * Carries one driver profile as Gson reads it: driver identity and contact details, vehicle and
 * model, rating, wallet balance and the amount to collect.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so a key missing from the JSON leaves its property null; the
 * wallet_balance key fills balance, and both money values stay strings.
 */
data class ProfileData(
    @SerializedName("driver_id") val driverId: Int?,
    @SerializedName("driver_mobile") val driverMobile: String?,
    @SerializedName("driver_name") val driverName: String?,
    @SerializedName("vehicle_id") val vehicleId: Int?,
    @SerializedName("vehicel_name") val vehicelName: String?,
    @SerializedName("model_id") val modelId: Int?,
    @SerializedName("model_name") val modelName: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("joining_date") val joiningDate: String?,
    @SerializedName("registration_number") val registrationNumber: String?,
    @SerializedName("rating") val rating: Float?,
    @SerializedName("wallet_balance") val balance: String?,
    @SerializedName("amount_collect") val amount_collect: String?
)
