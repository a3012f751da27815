/*
 * Connects the home screen to its interactor as a pure relay. Requests from the view are forwarded
 * unchanged to HomeInteractor, and results come back through the IHomeInteractorListener methods,
 * which are forwarded to the view. The only state is the two references, view and mHomeInteractor,
 * and no call here checks, caches or changes data, except two: onCompleted adds the view's
 * Context, and onPolyLineSuccess drops exceptions. Changes to a request or result signature must
 * be made in the matching interface as well as here.
 */
package com.talmeto.wagondriver.fragments.home

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest

class HomePresenter(view: IHomeView) : IHomePresenter, IHomeInteractorListener {

    /**
     * Being a var, reassigning it sends every later callback to the new view, including answers to
     * requests made before the change.
     */
    var view: IHomeView = view

    /**
     * Receives this presenter while construction is still running; view is already set by then
     * because property initializers run in declaration order, so it must stay declared above this
     * line.
     */
    var mHomeInteractor: HomeInteractor = HomeInteractor(this)

    override fun ETAFailed(msg: String) {
        view.ETAFailed(msg)
    }

    /**
     * origin, destination and key are passed on as given, with no checks.
     */
    override fun getETA(origin: String, destination: String, key: String) {
        mHomeInteractor.getETA(origin, destination, key)
    }

    override fun ETASuccess(jsonElement: JsonElement) {
        view.ETASuccess(jsonElement)
    }

    override fun onGoingFailed(msg: String) {
        view.onGoingFailed(msg)
    }

    override fun openRequestCount(count: Int) {
        view.openRequestCount(count)
    }

    override fun onGoingCount(count: Int) {
        view.onGoingCount(count)
    }

    override fun getOpenRequestCount() {
        mHomeInteractor.getOpenRequestCount()
    }

    override fun getOnGoingCount() {
        mHomeInteractor.getOnGoingCount()
    }

    override fun qrCodeSuccess() {
        view.qrCodeSuccess()
    }

    /**
     * mCode is handed over untouched; any check of the scanned code happens in the interactor.
     */
    override fun checkQrCodeStatus(mDriverRequest: DriverRequest, mDriverData: DriverData, mCode: String) {
        mHomeInteractor.checkQrCodeStatus(mDriverRequest, mDriverData, mCode)
    }

    override fun checkCustomerPaidOrNot(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.checkCustomerPaidOrNot(mDriverRequest, mDriverData)
    }

    override fun scanQrCode() {
        view.scanQrCode()
    }

    override fun cancelShipmentStatus() {
        mHomeInteractor.cancelShipmentStatus()
    }

    override fun shipmentStatusCancelledByUser() {
        view.shipmentStatusCancelledByUser()
    }

    override fun trackShipmentStatus(mDriverRequest: DriverRequest) {
        mHomeInteractor.trackShipmentStatus(mDriverRequest)
    }

    override fun acceptShipment(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.acceptShipment(mDriverRequest, mDriverData)
    }

    override fun confirmPickup(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.confirmPickup(mDriverRequest, mDriverData)
    }

    override fun arrivedForPickup(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.arrivedForPickup(mDriverRequest, mDriverData)
    }

    override fun reachedDelivery(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.reachedDelivery(mDriverRequest, mDriverData)
    }

    /**
     * Request overload from IHomePresenter, sent to the interactor; the JsonElement? overload
     * further down is the result callback. Kotlin picks between them by parameter types.
     */
    override fun cashShipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.cashShipmentCompleted(mDriverRequest, mDriverData)
    }

    override fun shipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.shipmentCompleted(mDriverRequest, mDriverData)
    }

    override fun cancelShipment(mDriverRequest: DriverRequest, mDriverData: DriverData, reason: String) {
        mHomeInteractor.cancelShipment(mDriverRequest, mDriverData, reason)
    }

    override fun onAcceptShipmentCompleted(data: JsonElement?) {
        view.onAcceptShipmentCompleted(data)
    }

    override fun onArrived(data: JsonElement?) {
        view.onArrived(data)
    }

    override fun onConfirmPickupCompleted(data: JsonElement?) {
        view.onConfirmPickupCompleted(data)
    }

    override fun onReached(data: JsonElement?) {
        view.onReached(data)
    }

    override fun onShipmentCompleted(data: JsonElement?) {
        view.onShipmentCompleted(data)
    }

    /**
     * Result overload from IHomeInteractorListener, sent to the view; it shares its name with the
     * request overload above.
     */
    override fun cashShipmentCompleted(data: JsonElement?) {
        view.cashShipmentCompleted(data)
    }

    override fun onShipmentCancelled(data: JsonElement) {
        view.onShipmentCancelled(data)
    }

    override fun onShipmentCancelFailed(msg: String) {
        view.onShipmentCancelFailed(msg)
    }

    override fun onArrivedFailed(msg: String) {
        view.onArrivedFailed(msg)
    }

    override fun onConfirmFailed(msg: String) {
        view.onConfirmFailed(msg)
    }

    override fun onReachFailed(msg: String) {
        view.onReachFailed(msg)
    }

    override fun onShipmentFailed(msg: String) {
        view.onShipmentFailed(msg)
    }

    override fun notAuthorised() {
        view.notAuthorised()
    }


    /**
     * The only callback that adds an argument: the view is asked for its own Context and that is
     * passed back to it with the request.
     */
    override fun onCompleted(data: DriverRequest) {
        view.onCompleted(data, view.getInstanceContext())
    }

    override fun onCancelSuccess(data: JsonElement) {
        view.onCancelSuccess(data)
    }

    override fun onGoingShipments(mDriverRequest: DriverRequest) {
        view.onGoingShipments(mDriverRequest)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }

    /**
     * Only Exception and its subclasses are caught, so an Error thrown by the view still
     * propagates to the interactor's caller.
     */
    override fun onPolyLineSuccess(data: JsonElement) {
        // Exceptions thrown by the view while drawing are ignored
        try {
            view.onPolyLineSuccess(data)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Passes the endpoints back along with the message.
     */
    override fun onPolyLineFailed(msg: String, start: LatLng, end: LatLng) {
        view.onPolyLineFailed(msg, start, end)
    }

    override fun onShipmentOTPCompleted(otp: Int) {
        view.onShipmentOTPCompleted(otp)
    }

    override fun onShipmentOTPFailed(string: String) {
        view.onShipmentOTPFailed(string)
    }

    /**
     * vehicle_id is the only input; no DriverData is passed with this request.
     */
    override fun checkDriverRequest(vehicle_id: Int) {
        mHomeInteractor.checkDriverRequest(vehicle_id)
    }

    override fun cancelRequest(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        mHomeInteractor.cancelRequest(mDriverRequest,mDriverData)
    }

    override fun checkOnGoingShipments(mDriverData: DriverData) {
        mHomeInteractor.checkOnGoingShipments(mDriverData)
    }

    /**
     * key is passed straight to the interactor without any checks.
     */
    override fun getPolyLine(start: LatLng, end: LatLng, key: String) {
        mHomeInteractor.getPolyLine(start, end, key)
    }

    override fun checkOTP(driverRequest: DriverRequest) {
        mHomeInteractor.checkOTP(driverRequest)
    }

    override fun updateETAFirebase(eta: String, mDriverRequest: DriverRequest) {
        mHomeInteractor.updateETAFirebase(eta, mDriverRequest)
    }

    override fun getScheduledShipmentsCount(mDriverData: DriverData) {
        mHomeInteractor.getScheduledShipmentsCount(mDriverData)
    }

    override fun scheduledShipmentsCountCompleted(count: Int) {
        view.scheduledShipmentsCountCompleted(count)
    }

}
