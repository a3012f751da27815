package com.talmeto.wagondriver.services

/**
 * The names are the JSON keys. The ids are 0 when the driver has no vehicle or model yet.
 */
data class DriverData(
    val driver_id: Int,
    val vehicle_id: Int,
    val model_id: Int,
    val approved: Int,
    val image: String?,
    val driver_mobile: String,
    val driver_name: String?,
    val email: String?
)
