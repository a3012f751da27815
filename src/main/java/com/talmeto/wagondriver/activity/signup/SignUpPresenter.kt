/*
 * Sits between the sign-up view and SignUpInteractor. checkValidation tests the form fields in a
 * fixed order and reports only the first one that fails. signUpDriver passes the request on to the
 * interactor, and the interactor's result callbacks are forwarded to the view unchanged.
 */
package com.talmeto.wagondriver.activity.signup

import android.content.Context
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.services.SignUpRequest

class SignUpPresenter(var view: ISignUpView, val context: Context) : ISignUpPresenter,
    ISignUpInteractorListener {
    /**
     * The presenter passes itself as the interactor's listener, which is how onSuccess and
     * onFailed get called.
     */
    var mSignUpInteractor: SignUpInteractor = SignUpInteractor(this)
    override fun onSuccess(data: JsonElement) {
        view.onSuccess(data)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }

    /**
     * Each field checked here must be non-null, or its !! throws. The mobile number needs at least
     * 8 characters, so a 7-digit number fails.
     */
    override fun checkValidation(mSignUpRequest: SignUpRequest) {
        if (mSignUpRequest.image!!.isEmpty()) {
            view.onFailed(context.getString(R.string.select_your_profile_picture))
        } else if (mSignUpRequest.firstName!!.isEmpty()) {
            view.onFailed(context.getString(R.string.enter_your_first_name))
        } else if (mSignUpRequest.lastName!!.isEmpty()) {
            view.onFailed(context.getString(R.string.enter_your_last_name))
        } else if (mSignUpRequest.mobile!!.length < 8) {
            view.onFailed(context.getString(R.string.enter_your_mobile_number))
        } else if (mSignUpRequest.dob!!.isEmpty()) {
            view.onFailed(context.getString(R.string.select_your_date_of_birth))
        }
        else {
            view.onValidationSuccess(mSignUpRequest)
        }
    }

    override fun signUpDriver(mSignUpRequest: SignUpRequest) {
        mSignUpInteractor.signUpDriver(mSignUpRequest)
    }
}
