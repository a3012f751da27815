/*
 * Callbacks that return the server's JSON reply or an error's text.
 */
package com.talmeto.wagondriver.fragments.rate_customer

import com.google.gson.JsonElement

interface IRateCustomerInteractorListener {
    fun onCompleted(data: JsonElement)
    fun onFailed(string: String)
}
