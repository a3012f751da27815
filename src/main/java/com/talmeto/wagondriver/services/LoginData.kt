/*
 * Login result holding the API token and the driver records for it.
 */
package com.talmeto.wagondriver.services

data class LoginData(
    val api_token: String,
    val driver_data: List<DriverData>
)
