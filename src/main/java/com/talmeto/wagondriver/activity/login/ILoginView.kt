/*
 * Callbacks the presenter uses to move the login screen through validation, success and failure.
 */
package com.talmeto.wagondriver.activity.login

import com.talmeto.wagondriver.services.LoginResponse

interface ILoginView {
    fun mobileValidationSuccess()
    fun onCompleted(data: LoginResponse)
    fun onFailed(msg:String)
    fun invalidMobileNumber()
}
