/*
 * Receives either the shipment details response or an error message after a request.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

import com.talmeto.models.response.ShipmentDetailsResponse

interface IEarningsDetailsView {
    fun onCompleted(data: ShipmentDetailsResponse)
    fun onFailed(msg: String)
}
