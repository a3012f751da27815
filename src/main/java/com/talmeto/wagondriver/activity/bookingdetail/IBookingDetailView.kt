/*
 * Callbacks for a package-handling outcome: a success message or an error message.
 */
package com.talmeto.wagondriver.activity.bookingdetail

interface IBookingDetailView {
    fun onHandlingPackageCompleted(message: String)
    fun onFailed(msg: String)
}
