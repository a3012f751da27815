/*
 * Declares the callbacks an interactor uses to report results back to the presenter, which
 * HomePresenter implements. Successes carry JSON, a DriverRequest or a count; failures carry a
 * message string, and notAuthorised carries nothing.
 */
package com.talmeto.wagondriver.fragments.home

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.DriverRequest

interface IHomeInteractorListener {

    /**
     * data is nullable here and for the next five step callbacks, so implementers must handle a
     * success that arrives with no payload.
     */
    fun onAcceptShipmentCompleted(data : JsonElement?)

    fun onArrived(data : JsonElement?)

    fun onConfirmPickupCompleted(data : JsonElement?)

    fun onReached(data : JsonElement?)

    fun onShipmentCompleted(data : JsonElement?)

    fun cashShipmentCompleted(data : JsonElement?)

    /**
     * Unlike the step callbacks above, data here is non-null.
     */
    fun onShipmentCancelled(data : JsonElement)

    fun onShipmentCancelFailed(msg : String)

    fun onArrivedFailed(msg : String)

    fun onConfirmFailed(msg : String)

    fun onReachFailed(msg : String)

    fun onShipmentFailed(msg : String)

    fun notAuthorised()

    /**
     * Carries a parsed DriverRequest rather than raw JSON; HomePresenter adds the view's Context
     * before passing it on.
     */
    fun onCompleted(data: DriverRequest)

    fun onCancelSuccess(data: JsonElement)

    fun onGoingShipments(mDriverRequest: DriverRequest)


    fun onFailed(msg: String)

    /**
     * Carries the route response; the request is made through IHomePresenter.getPolyLine.
     */
    fun onPolyLineSuccess(data: JsonElement)

    /**
     * Besides the message, the failure hands back both endpoints of the route.
     */
    fun onPolyLineFailed(msg: String, start: LatLng, end: LatLng)

    /**
     * The OTP is delivered as an Int.
     */
    fun onShipmentOTPCompleted(otp: Int)

    fun onShipmentOTPFailed(string: String)

    fun ETAFailed(msg: String)

    fun ETASuccess(jsonElement: JsonElement)

    fun onGoingFailed(msg: String)

    fun openRequestCount(count: Int)

    fun onGoingCount(count: Int)

    fun qrCodeSuccess()

    fun scanQrCode()

    fun shipmentStatusCancelledByUser()

    fun scheduledShipmentsCountCompleted(count: Int)

}
