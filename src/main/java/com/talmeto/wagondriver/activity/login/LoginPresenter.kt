/*
 * Checks the phone number and relays between view and interactor. A blank or whitespace-only
 * number goes straight to invalidMobileNumber; otherwise the view is locked first and the
 * interactor's callbacks are passed to the view unchanged.
 */
package com.talmeto.wagondriver.activity.login

import com.talmeto.wagondriver.services.LoginResponse

class LoginPresenter(var view: ILoginView): ILoginPresenter, ILoginInteractorListener {

    var mLoginInteractor:LoginInteractor = LoginInteractor(this)

    override fun initLogin(code: String, phone: String) {
        if(phone.trim().isEmpty()){
            view.invalidMobileNumber()
        }else{
            view.mobileValidationSuccess()
            // The untrimmed string is sent, so any surrounding spaces reach the service call.
            mLoginInteractor.initLogin(code,phone)
        }
    }

    override fun onCompleted(data: LoginResponse) {
        view.onCompleted(data)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }
}
