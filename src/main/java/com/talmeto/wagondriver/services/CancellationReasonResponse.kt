/*
 * Gson envelope holding a list of cancellation reasons; the list and its entries may be null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class CancellationReasonResponse(
    @SerializedName("data") val data: List<ReasonData?>?
)
