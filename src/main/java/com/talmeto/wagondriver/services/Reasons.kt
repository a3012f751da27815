/*
 * One reason, with English text and its Arabic form from reason_ar.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class Reasons(
    @SerializedName("reason") val reason: String,
    @SerializedName("reason_ar") val reason_ar: String
)
