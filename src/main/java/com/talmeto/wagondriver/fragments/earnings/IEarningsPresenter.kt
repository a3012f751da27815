/*
 * Entry point the view calls to request a driver's earnings.
 */
package com.talmeto.wagondriver.fragments.earnings

interface IEarningsPresenter {
    fun getEarnings(driver_id: Int)
}
