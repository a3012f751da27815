/*
 * Request to fetch the handling-package names for comma-separated property ids.
 */
package com.talmeto.wagondriver.activity.bookingdetail

interface IBookingDetailPresenter {
    fun geHandlingPackage(items: String)
}
