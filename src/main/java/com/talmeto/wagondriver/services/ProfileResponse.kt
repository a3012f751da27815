/*
 * Gson envelope for a profile reply: a status code, a message and a nullable list of ProfileData.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ProfileResponse(
    @SerializedName("status") val status: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<ProfileData>?
)
