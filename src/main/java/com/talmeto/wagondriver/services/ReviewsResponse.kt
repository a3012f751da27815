/*
 * The reviews answer: a message and a nullable list of reviews.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ReviewsResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<Reviews>?
)
