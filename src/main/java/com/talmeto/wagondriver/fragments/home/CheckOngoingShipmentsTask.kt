/*
 * Runnable that asks the presenter to check ongoing shipments for the stored driver details, and
 * throws if either is null.
 */
package com.talmeto.wagondriver.fragments.home

import com.talmeto.wagondriver.utils.TransportUtils

class CheckOngoingShipmentsTask(private val parent: OpenRequestsTimerTask) : Runnable {
    override fun run() {
        parent.fragment.mHomePresenter!!.checkOnGoingShipments(TransportUtils().getDriverDetails()!!)
    }
}
