package com.talmeto.wagondriver.services

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A document of a numeric type with its image paths, or their URLs after upload.
 */
@Parcelize
data class Doc(
    @SerializedName("type") val type: Int,
    @SerializedName("image") var image: List<String?>
) : Parcelable
