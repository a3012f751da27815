/*
 * Callbacks through which the interactor reports earnings or an error message.
 */
package com.talmeto.wagondriver.fragments.earnings

import com.talmeto.wagondriver.services.EarningResponse

interface IEarningsInteractorListener {
    fun onEarningsSuccess(data: EarningResponse)
    fun onFailed(msg: String)
}
