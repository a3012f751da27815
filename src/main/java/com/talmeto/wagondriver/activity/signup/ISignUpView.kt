/*
 * View callbacks: JSON on success, a message on failure, the request after validation.
 */
package com.talmeto.wagondriver.activity.signup

import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.SignUpRequest

interface ISignUpView {

    fun onSuccess(data : JsonElement)

    fun onFailed(msg : String)

    fun onValidationSuccess(signUpRequest: SignUpRequest)
}
