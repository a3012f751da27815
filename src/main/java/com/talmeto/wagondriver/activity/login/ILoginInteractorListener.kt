/*
 * Callbacks through which the interactor reports a login response or a failure message.
 */
package com.talmeto.wagondriver.activity.login

import com.talmeto.wagondriver.services.LoginResponse

interface ILoginInteractorListener {
    fun onCompleted(data:LoginResponse)
    fun onFailed(msg:String)
}
