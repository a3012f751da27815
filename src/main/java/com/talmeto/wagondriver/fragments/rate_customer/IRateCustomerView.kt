/*
 * Callbacks that give the view the rating reply or the error text.
 */
package com.talmeto.wagondriver.fragments.rate_customer

import com.google.gson.JsonElement

interface IRateCustomerView {
    fun onCompleted(data: JsonElement)
    fun onFailed(string: String)
}
