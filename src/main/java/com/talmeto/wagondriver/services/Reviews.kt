/*
 * One customer review, with a star rating, the shipment date, the customer name and the comment
 * text, each of which may be null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class Reviews(
    @SerializedName("rating") val rating: Float?,
    @SerializedName("shipment_on") val shipmentOn: String?,
    @SerializedName("customer") val customer: String?,
    @SerializedName("comment") val comment: String?
)
