/*
 * Extension properties that let Kotlin callers read TransportUtils' stored driver, profile and
 * status values as plain properties.
 */
package com.talmeto.wagondriver.utils

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.ProfileResponse

// Property forms of TransportUtils' getters and setters, as its callers read them.
val TransportUtils.driverDetails: DriverData? get() = getDriverDetails()
/**
 * Assigning null throws NullPointerException at the !! before setProfile runs.
 */
var TransportUtils.profile: ProfileResponse?
    get() = getProfile()
    set(value) = setProfile(value!!)
val TransportUtils.shipmentStatus: Int get() = getShipmentStatus()
val TransportUtils.currentStatus: String get() = getCurrentStatus()
val TransportUtils.onlineStatus: Boolean get() = getOnlineStatus()
/**
 * Reads the preference directly with an empty default, so it is empty when nothing is stored;
 * writes go through setShipmentRequestID.
 */
var TransportUtils.shipmentRequestID: String
    get() = SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.USER_SHIPMENT_REQUEST_ID, "")!!
    set(value) = setShipmentRequestID(value)
