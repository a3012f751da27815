/*
 * Connects the booking detail view to BookingDetailInteractor: it forwards geHandlingPackage to
 * the interactor it creates with itself as listener, and passes results and failures straight to
 * the view.
 */
package com.talmeto.wagondriver.activity.bookingdetail

class BookingDetailPresenter constructor(val view: IBookingDetailView) :
    IBookingDetailPresenter, IBookingDetailInteractorListener {
    val mBookingDetailInteractor = BookingDetailInteractor(this)

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }

    override fun onHandlingPackageCompleted(string: String) {
        view.onHandlingPackageCompleted(string)
    }

    override fun geHandlingPackage(items: String) {
        mBookingDetailInteractor.geHandlingPackage(items)
    }


}
