/*
 * Describes one package type read via Gson: English and Arabic name and description, normal and
 * selected images, and dimension and maximum weight kept as text.
 */
package com.talmeto.wagondriver.services

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and keys missing from
 * the JSON keep those defaults instead of becoming null.
 */
data class PackageTypeFirebase(
    @SerializedName("itemDescription")
    val itemDescription: String? = "",
    @SerializedName("itemDescriptionAr")
    val itemDescriptionAr: String? = "",
    @SerializedName("itemDimension")
    val itemDimension: String? = "",
    @SerializedName("itemId")
    val itemId: Int? = 0,
    @SerializedName("itemImage")
    val itemImage: String? = "",
    @SerializedName("itemImageSelected")
    val itemImageSelected: String? = "",
    @SerializedName("itemMaxWeight")
    val itemMaxWeight: String? = "",
    @SerializedName("itemModelID")
    val itemModelID: Int? = 0,
    @SerializedName("itemName")
    val itemName: String? = "",
    @SerializedName("itemNameAr")
    val itemNameAr: String? = ""
)
