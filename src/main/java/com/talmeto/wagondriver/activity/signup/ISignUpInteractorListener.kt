/*
 * Callback pair: JSON data on success, a message string on failure.
 */
package com.talmeto.wagondriver.activity.signup

import com.google.gson.JsonElement

interface ISignUpInteractorListener {

    fun onSuccess(data: JsonElement)

    fun onFailed(msg : String)
}
