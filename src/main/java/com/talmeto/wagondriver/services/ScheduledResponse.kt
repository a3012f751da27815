/*
 * The scheduled shipments answer; both the list and its entries may be null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ScheduledResponse(
    @SerializedName("data") val data: List<ScheduledData?>?
)
