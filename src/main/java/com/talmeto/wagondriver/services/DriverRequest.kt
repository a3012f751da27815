package com.talmeto.wagondriver.services

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A shipment as stored in the Firebase shipment nodes. Every parameter has a default, so there is
 * a no-argument constructor; numbers in the node (status, payment_status) arrive as strings.
 */
@Parcelize
data class DriverRequest(
    @SerializedName("shipment_id") val shipmentId: String? = null,
    @SerializedName("customer_id") val customerId: String? = null,
    @SerializedName("driver_id") val driver_id: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("pickup_latitude") val pickupLatitude: String? = null,
    @SerializedName("pickup_longitude") val pickupLongitude: String? = null,
    @SerializedName("drop_latitude") val dropLatitude: String? = null,
    @SerializedName("drop_longitude") val dropLongitude: String? = null,
    @SerializedName("pickup_address") val pickupAddress: String? = null,
    @SerializedName("drop_address") val dropAddress: String? = null,
    @SerializedName("sender_name") val senderName: String? = null,
    @SerializedName("sender_phone") val senderPhone: String? = null,
    @SerializedName("receiver_name") val receiverName: String? = null,
    @SerializedName("receiver_phone") val receiverPhone: String? = null,
    @SerializedName("customer_name") val customerName: String? = null,
    @SerializedName("help_count") val helpCount: String? = null,
    @SerializedName("pick_pay") val pick_pay: String? = null,
    @SerializedName("pick_pay_amount") val pick_pay_amount: String? = null,
    @SerializedName("images") val images: List<String>? = null,
    @SerializedName("shipment_package_name") val shipmentPackageName: String? = null,
    @SerializedName("shipment_package_instruction") val shipmentPackageInstruction: String? = null,
    @SerializedName("shipment_package_value") val shipmentPackageValue: String? = null,
    @SerializedName("shipment_package_property_id") val shipmentPackagePropertyId: String? = null,
    @SerializedName("master_flag") val masterFlag: String? = null,
    @SerializedName("payable_flag") val payableFlag: String? = null,
    @SerializedName("shipment_label") val shipmentLabel: String? = null,
    @SerializedName("shipment_label_ar") val shipmentLabelAr: String? = null,
    // Computed on the device from the current location.
    @SerializedName("distance_total") var distanceTotal: String? = null,
    @SerializedName("pickup_time") val pickupTime: String? = null,
    @SerializedName("date_of_pickup") val dateOfPickup: String? = null,
    @SerializedName("next_day_delivery") val nextDayDelivery: String? = null,
    @SerializedName("is_cash_shipment") val isCashShipment: String? = null,
    @SerializedName("invoice_no") val invoiceNo: String? = null,
    @SerializedName("invoice_amount") val invoiceAmount: String? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("shipment_polyline") val shipmentPolyline: String? = null
) : Parcelable
