/*
 * Fetches reviews for an id from WagonServices on the IO scheduler and delivers either the
 * response or an error message to the listener on the main thread.
 */
package com.talmeto.wagondriver.activity.reviews

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.WagonServices
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RatingsInteractor(var listener:IRatingsInteractorListener): IRatingsInteractor{
    override fun getReviews(id: Int) {
        WagonServices.create(WagonApplication.instance).getReviews(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                listener?.onReviewsSuccess(response)

            }, {
                // localizedMessage can be null for some throwables, so toString gives a non-null
                // fallback.
                listener?.onFailed(it.localizedMessage ?: it.toString())
            })

    }
}
