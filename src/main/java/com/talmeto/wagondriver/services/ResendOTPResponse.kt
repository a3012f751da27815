/*
 * Gson envelope for an OTP resend reply: a status code, a message and a nullable Data list.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ResendOTPResponse(
    @SerializedName("status") val status: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<Data>?
)
