/*
 * The listener contract equals the view contract and receives the same result callbacks.
 */
package com.talmeto.wagondriver.activity.bookingdetail

interface IBookingDetailInteractorListener : IBookingDetailView {
}
