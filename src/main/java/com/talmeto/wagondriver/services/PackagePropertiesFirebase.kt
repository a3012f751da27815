/*
 * Describes one item property: its id, its model id, English and Arabic names, and plain and
 * selected image strings.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so there is a no-argument constructor, and Gson keeps these values
 * for missing keys.
 */
data class PackagePropertiesFirebase(
    @SerializedName("itemImage")
    val itemImage: String? = "",
    @SerializedName("itemImageSelected")
    val itemImageSelected: String? = "",
    @SerializedName("itemModelID")
    val itemModelID: Int? = 0,
    @SerializedName("itemPropertyId")
    val itemPropertyId: Int? = 0,
    @SerializedName("itemPropertyName")
    val itemPropertyName: String? = "",
    @SerializedName("itemPropertyNameAr")
    val itemPropertyNameAr: String? = ""
)
