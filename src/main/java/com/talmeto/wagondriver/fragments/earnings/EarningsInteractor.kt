/*
 * Fetches a driver's earnings from the WagonServices API and reports the outcome to a listener.
 * The request runs on the RxJava io scheduler and results arrive on the Android main thread, so
 * listeners may update views directly.
 */
package com.talmeto.wagondriver.fragments.earnings

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.EarningResponse
import com.talmeto.wagondriver.services.WagonServices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EarningsInteractor(val listener: IEarningsInteractorListener): IEarningsInteractor{
    override fun getEarnings(driver_id: Int) {
        WagonServices.create(WagonApplication.instance!!)
            .getEarnings(
                driver_id
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response: EarningResponse ->
                listener.onEarningsSuccess(response)
            }, { e: Throwable ->
                try {
                    // An exception thrown by the listener while reporting a failure is swallowed.
                    listener.onFailed(e.localizedMessage ?: e.toString())
                }catch (x: Exception){
                }
            })
    }

}
