/*
 * Validates an OTP and sends verify or resend requests through the service from
 * WagonServices.create, reporting each outcome to an OTPView. Requests run on the IO scheduler and
 * results arrive on the Android main thread, so view callbacks can update the UI. Only
 * verification shows and hides progress through the view.
 */
package com.talmeto.wagondriver.activity.otp

import android.content.Context

import com.talmeto.wagondriver.services.WagonServices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OTPPresenter {
    fun verifyOTP(
        code: String,
        phone: String,
        otp: String,
        latitude: String,
        longitude: String,
        view: OTPView,
        context: Context
    ) {
        // A blank or whitespace-only OTP is rejected before any progress is shown or request is
        // made.
        if (otp.trim().isEmpty()) {
            view.invalidOTP()
            return
        }
        view.showProgressView()
        WagonServices.create(context).verifyOTP(code, phone, otp, latitude, longitude)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe({ response ->
                view.hideProgressView()
                // A status of 0 counts as failure and its message is shown; any other status is
                // treated as success.
                if (response.status == 0)
                    view.onFailed(response.message)
                else
                    view.onCompleted(response)

            }, { e ->
                view.hideProgressView()
                // A throwable with no localized message falls back to its toString text.
                view.onFailed(e.localizedMessage ?: e.toString())
            })
    }

    fun resendOTP(
        code: String,
        phone: String,
        view: OTPView,
        context: Context
    ) {
        WagonServices.create(context).resendOTP(code, phone)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.status != null && response.status == 0)
                    view.onFailed(response.message!!)
                else
                    view.onResendOTPCompleted(response)

            }, { e ->
                view.onFailed(e.localizedMessage ?: e.toString())
            })
    }


}
