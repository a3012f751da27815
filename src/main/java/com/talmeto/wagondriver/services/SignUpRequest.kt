package com.talmeto.wagondriver.services

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Sent as the driver_details JSON of register_driver. image and the doc images hold local paths
 * until the uploads replace them with URLs.
 */
@Parcelize
data class SignUpRequest(
    @SerializedName("first_name") val firstName: String?,
    @SerializedName("last_name") val lastName: String?,
    @SerializedName("code") val code: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("dob") val dob: String?,
    @SerializedName("image") var image: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("nationality") val nationality: String?,
    @SerializedName("civil_id") val civilId: String?,
    @SerializedName("licence_number") val licenceNumber: String?,
    @SerializedName("licence_expiry") val licenceExpiry: String?,
    @SerializedName("address") val address: String?,
    @SerializedName("user_docs") val userDocs: List<Doc>?,
    @SerializedName("referral_code") val referralCode: String?
) : Parcelable
