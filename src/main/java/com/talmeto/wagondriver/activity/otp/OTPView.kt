/*
 * Callbacks through which OTPPresenter reports progress, blank-OTP rejection and verify or resend
 * results to the screen.
 */
package com.talmeto.wagondriver.activity.otp

import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ResendOTPResponse

interface OTPView {
    fun showProgressView()
    fun hideProgressView()
    fun onFailed(msg: String)
    fun invalidOTP()
    fun onCompleted(data: LoginResponse)
    fun onResendOTPCompleted(data: ResendOTPResponse)

}
