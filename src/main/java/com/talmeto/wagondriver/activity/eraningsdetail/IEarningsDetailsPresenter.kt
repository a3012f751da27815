/*
 * Single entry point: request shipment details for an id, answered later through callbacks.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

interface IEarningsDetailsPresenter {
    fun getShipmentDetails(id: String)
}
