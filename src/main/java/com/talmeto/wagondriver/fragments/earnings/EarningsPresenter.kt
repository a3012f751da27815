/*
 * Passes requests from the earnings view to EarningsInteractor, and passes its success or failure
 * callbacks back to the view unchanged.
 */
package com.talmeto.wagondriver.fragments.earnings

import com.talmeto.wagondriver.services.EarningResponse

class EarningsPresenter(val view: IEarningsView): IEarningsPresenter, IEarningsInteractorListener {
    var mEarningsInteractor = EarningsInteractor(this)
    override fun getEarnings(driver_id: Int) {
        mEarningsInteractor.getEarnings(driver_id)
    }

    override fun onEarningsSuccess(data: EarningResponse) {
        view!!.onEarningsSuccess(data)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }
}
