/*
 * Describes one wagon option: enabled and extra-help flags, model id, maximum weight, and English
 * and Arabic names, descriptions and plain and selected images.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor; Gson uses it,
 * which means keys absent from the JSON keep these defaults instead of null.
 */
data class ModelResponseFirebase(
    @SerializedName("enabled")
    val enabled: Boolean? = false,
    @SerializedName("extraHelp")
    val extraHelp: Boolean? = false,
    @SerializedName("modelID")
    val modelID: Int? = 0,
    @SerializedName("wagonDescription")
    val wagonDescription: String? = "",
    @SerializedName("wagonDescriptionAr")
    val wagonDescriptionAr: String? = "",
    @SerializedName("wagonImage")
    val wagonImage: String? = "",
    @SerializedName("wagonImageSelected")
    val wagonImageSelected: String? = "",
    @SerializedName("wagonMaxWeight")
    val wagonMaxWeight: Int? = 0,
    @SerializedName("wagonName")
    val wagonName: String? = "",
    @SerializedName("wagonNameAr")
    val wagonNameAr: String? = ""
)
