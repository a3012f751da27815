/*
 * Callbacks the presenter uses to deliver earnings or a failure message.
 */
package com.talmeto.wagondriver.fragments.earnings

import com.talmeto.wagondriver.services.EarningResponse

interface IEarningsView {
    fun onEarningsSuccess(data: EarningResponse)
    fun onFailed(msg: String)
}
