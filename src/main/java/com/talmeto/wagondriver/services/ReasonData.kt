/*
 * Gson wrapper for the list read from the JSON reasons key.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ReasonData(
    @SerializedName("reasons") val reasons: List<Reasons>
)
