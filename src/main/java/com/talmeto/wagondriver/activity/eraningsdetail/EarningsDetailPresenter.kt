/*
 * Sits between the view and the interactor: it forwards a shipment id to the interactor and passes
 * each result or error straight back to the view.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

import com.talmeto.models.response.ShipmentDetailsResponse

class EarningsDetailPresenter(var view: IEarningsDetailsView)
    : IEarningsDetailsPresenter, IEarningsDetailsInteractorListener {

    /**
     * The interactor is given this presenter as its listener, which is how results reach
     * onCompleted and onFailed.
     */
    var mEarningsDetailInteractor = EarningsDetailInteractor(this)

    override fun onCompleted(data: ShipmentDetailsResponse) {
        view.onCompleted(data)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }


    override fun getShipmentDetails(id: String) {
        mEarningsDetailInteractor.getShipmentDetails(id)
    }
}
