/*
 * Contract for sending a customer's rating and comment for one shipment.
 */
package com.talmeto.wagondriver.fragments.rate_customer

interface IRateCustomerInteractor {
    fun rateCustomer(id: String, driver_id: String, rating: Float, comment: String, shipment_id: Int)
}
