/*
 * Contract for starting an earnings fetch for one driver id.
 */
package com.talmeto.wagondriver.fragments.earnings

interface IEarningsInteractor {
    fun getEarnings(driver_id: Int)
}
