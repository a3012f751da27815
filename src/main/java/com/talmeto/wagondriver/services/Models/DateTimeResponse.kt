/*
 * Gson model for the server's date-time reply, holding a status, a message and a list of Date and
 * Time string pairs; both levels are Parcelable so they can be put in Intents or Bundles.
 */
package com.talmeto.wagondriver.services.Models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DateTimeResponse(

    @field:SerializedName("data")
    var data: List<Data>? = emptyList(),

    @field:SerializedName("message")
    var message: String? = "",

    @field:SerializedName("status")
    var status: Int? = 0
) : Parcelable {
    @Parcelize
    data class Data(

        @field:SerializedName("Date")
        var date: String? = "",

        @field:SerializedName("Time")
        var time: String? = ""
    ) : Parcelable
}
