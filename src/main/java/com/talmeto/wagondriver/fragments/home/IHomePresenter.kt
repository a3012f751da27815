/*
 * Lists the requests the home screen can make about shipments, routes, ETAs, counts and QR codes.
 * HomePresenter implements it by forwarding each call to HomeInteractor, and IHomeInteractor
 * extends it, so presenter and interactor share these signatures. Most shipment steps take both
 * the DriverRequest and the DriverData.
 */
package com.talmeto.wagondriver.fragments.home

import com.google.android.gms.maps.model.LatLng
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest

interface IHomePresenter {

    fun acceptShipment(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun confirmPickup(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun arrivedForPickup(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun reachedDelivery(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun cashShipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun shipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData)

    /**
     * Same inputs as the other steps plus a free-text reason.
     */
    fun cancelShipment(mDriverRequest: DriverRequest, mDriverData: DriverData, reason : String)

    /**
     * Takes only a vehicle id, not the driver's data.
     */
    fun checkDriverRequest(vehicle_id: Int)

    fun cancelRequest(mDriverRequest: DriverRequest, mDriverData: DriverData)

    fun checkOnGoingShipments(mDriverData: DriverData)

    /**
     * The answer comes back as onPolyLineSuccess or onPolyLineFailed.
     */
    fun getPolyLine(start: LatLng, end: LatLng, key: String)

    fun checkOTP(driverRequest: DriverRequest)

    fun updateETAFirebase(eta: String, mDriverRequest: DriverRequest)

    /**
     * Origin and destination are strings here, unlike getPolyLine, which takes LatLng points.
     */
    fun getETA(origin: String, destination: String, key: String)

    fun getOpenRequestCount()

    fun getOnGoingCount()

    /**
     * mCode is the scanned code, passed with the request and driver data.
     */
    fun checkQrCodeStatus(mDriverRequest: DriverRequest, mDriverData: DriverData, mCode : String)

    fun checkCustomerPaidOrNot(mDriverRequest: DriverRequest, mDriverData: DriverData)

    /**
     * The only step request besides getOpenRequestCount and getOnGoingCount that takes no
     * arguments.
     */
    fun cancelShipmentStatus()

    fun trackShipmentStatus(mDriverRequest: DriverRequest)

    fun getScheduledShipmentsCount(mDriverData: DriverData)
}
