/*
 * Sends one customer rating to the server and reports the JSON reply or the error's text to its
 * listener, keeping the subscription so it can be cancelled.
 */
package com.talmeto.wagondriver.fragments.rate_customer

import com.google.gson.JsonElement
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.WagonServices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RateCustomerInteractor(var listener: IRateCustomerInteractorListener) : IRateCustomerInteractor {
    // The rating under way, disposed when its dialog goes.
    var disposable: Disposable? = null

    override fun rateCustomer(id: String, driver_id: String, rating: Float, comment: String, shipment_id: Int) {
        // The call runs on an IO thread and its result comes back on the main thread, so listener
        // code may touch views.
        disposable = WagonServices.create(WagonApplication.instance).postCustomerRating(id, driver_id, rating, comment,shipment_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ data: JsonElement ->

                listener.onCompleted(data)
            }, { e: Throwable? ->

                try {
                    // Anything thrown while the listener handles the failure is caught and
                    // dropped.
                    listener.onFailed(e!!.localizedMessage ?: e.toString())
                } catch (e: Exception) {

                } })
    }
}
