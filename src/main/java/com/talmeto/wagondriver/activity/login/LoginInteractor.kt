/*
 * Sends the login request through WagonServices on an IO thread and delivers the result on the
 * Android main thread. A response with status 0 is reported as a failure carrying its message, and
 * any other status counts as success. Errors report their localized message, or toString when that
 * is null.
 */
package com.talmeto.wagondriver.activity.login

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.WagonServices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LoginInteractor(var listener: ILoginInteractorListener) :ILoginInteractor {

    override fun initLogin(code: String, mobile: String) {
        WagonServices.create(WagonApplication.instance).login(code,mobile)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    if(response.status==0){
                        listener.onFailed(response.message)
                    }else{
                        listener.onCompleted(response)
                    }
                },
                {
                    listener.onFailed(it.localizedMessage ?: it.toString())
                }
            )
    }
}
