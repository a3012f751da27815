/*
 * Loads shipment details for an id from the network and hands the parsed response, or an error
 * text, to the listener.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.WagonServices
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EarningsDetailInteractor(var listener: IEarningsDetailsInteractorListener): IEarningsDetailsInteractor{

    override fun getShipmentDetails(id: String) {
        // The request runs on the io scheduler, and results come back on the main thread so the
        // listener can update views directly.
        WagonServices.create(WagonApplication.instance).getShipmentDetails(id)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({
                    listener.onCompleted(it)
                }, {
                    // localizedMessage can be null, so toString() is the fallback and the listener
                    // always gets a non-null text.
                    listener.onFailed(it.localizedMessage ?: it.toString())
                })
    }
}
