/*
 * Gson models for a brand list: a message and brand entries, each with an id and a name, any of
 * which may be null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class BrandResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<BrandData?>?
)

data class BrandData(
    @SerializedName("brand_id") val brandId: Int?,
    @SerializedName("brand_name") val brandName: String?
)
