/*
 * Declares four sign-up operations, each taking the same SignUpRequest and returning nothing to
 * its caller.
 */
package com.talmeto.wagondriver.activity.signup

import com.talmeto.wagondriver.services.SignUpRequest

interface ISignUpInteractor {

    fun signUpDriver(signUpRequest: SignUpRequest)

    fun signUp(signUpRequest: SignUpRequest)

    fun uploadLicences(signUpRequest: SignUpRequest)

    fun uploadIds(signUpRequest: SignUpRequest)

}
