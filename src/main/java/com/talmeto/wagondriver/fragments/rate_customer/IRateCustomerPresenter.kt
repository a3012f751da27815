/*
 * Contract the rating view calls to submit a customer's rating.
 */
package com.talmeto.wagondriver.fragments.rate_customer

interface IRateCustomerPresenter {
    fun rateCustomer(id: String, driver_id: String, rating: Float, comment: String, shipment_id: Int)
}
