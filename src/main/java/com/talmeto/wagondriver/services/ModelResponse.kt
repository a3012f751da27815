/*
 * Wraps a model reply: status, message and a ModelData list, where every field is nullable, so a
 * missing key stays null.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

data class ModelResponse(
    @SerializedName("status")
    val status: Int?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: List<ModelData>?
)
