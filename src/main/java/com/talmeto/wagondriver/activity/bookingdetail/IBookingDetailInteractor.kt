/*
 * The interactor contract equals the presenter contract, so both expose geHandlingPackage.
 */
package com.talmeto.wagondriver.activity.bookingdetail

interface IBookingDetailInteractor : IBookingDetailPresenter {
}
