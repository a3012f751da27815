/*
 * Defines what the home screen must implement to receive results from HomePresenter. Most methods
 * match IHomeInteractorListener by name and parameters, so the presenter can pass each result
 * straight through. It adds getInstanceContext, which supplies the Context for onCompleted, and
 * two progress methods.
 */
package com.talmeto.wagondriver.fragments.home

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.DriverRequest

interface IHomeView {

    /**
     * Called by HomePresenter.onCompleted to obtain the Context it then passes back.
     */
    fun getInstanceContext(): Context

    fun onAcceptShipmentCompleted(data: JsonElement?)

    fun onArrived(data: JsonElement?)

    fun onConfirmPickupCompleted(data: JsonElement?)

    fun onReached(data: JsonElement?)

    fun onShipmentCompleted(data: JsonElement?)

    /**
     * Takes the same nullable JSON as the listener method of the same name.
     */
    fun cashShipmentCompleted(data: JsonElement?)

    fun onShipmentCancelled(data: JsonElement)

    fun onShipmentCancelFailed(msg: String)

    fun onArrivedFailed(msg: String)

    fun onConfirmFailed(msg: String)

    fun onReachFailed(msg: String)

    fun onShipmentFailed(msg: String)

    fun notAuthorised()

    fun showProgress()

    fun hideProgress()


    /**
     * Differs from the listener version by the extra Context argument.
     */
    fun onCompleted(data: DriverRequest, context: Context)

    fun onCancelSuccess(data: JsonElement)

    fun onGoingShipments(mDriverRequest: DriverRequest)

    fun onFailed(msg: String)

    /**
     * Exceptions thrown here (not Errors) are swallowed by HomePresenter, so failures while
     * drawing do not reach the caller.
     */
    fun onPolyLineSuccess(data: JsonElement)

    fun onPolyLineFailed(msg: String, start: LatLng, end: LatLng)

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

    /**
     * count arrives as an Int unchanged from the interactor.
     */
    fun scheduledShipmentsCountCompleted(count: Int)
}
