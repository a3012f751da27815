/*
 * Passes the view's rating request to its interactor and relays the reply or error back unchanged.
 */
package com.talmeto.wagondriver.fragments.rate_customer

import com.google.gson.JsonElement

class RateCustomerPresenter(var view: IRateCustomerView): IRateCustomerPresenter, IRateCustomerInteractorListener {
    /**
     * Made with this presenter as its listener, so results return through the two methods below.
     */
    var mRateCustomerInteractor = RateCustomerInteractor(this)
    override fun rateCustomer(id: String, driver_id: String, rating: Float, comment: String, shipment_id: Int) {
        mRateCustomerInteractor.rateCustomer(id, driver_id, rating, comment,shipment_id)
    }

    override fun onCompleted(data: JsonElement) {
        view.onCompleted(data)
    }

    override fun onFailed(string: String) {
        view.onFailed(string)
    }
}
