/*
 * Two presenter operations on a SignUpRequest: a validation check and a driver sign-up.
 */
package com.talmeto.wagondriver.activity.signup

import com.talmeto.wagondriver.services.SignUpRequest

interface ISignUpPresenter {

    fun signUpDriver(signUpRequest: SignUpRequest)

    fun checkValidation(signUpRequest: SignUpRequest)
}
