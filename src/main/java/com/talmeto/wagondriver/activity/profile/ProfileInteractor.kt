/*
 * Runs the logout and profile calls through the service client built by WagonServices.Factory and
 * reports each outcome to the listener given at construction. Each request is subscribed on the IO
 * scheduler and observed on the Android main thread, so the network work runs off the UI thread
 * and listener callbacks arrive on it.
 */
package com.talmeto.wagondriver.activity.profile

import com.google.gson.JsonElement
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.ProfileResponse
import com.talmeto.wagondriver.services.WagonServices

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ProfileInteractor(var listener: IProfileInteractorListener) : IProfileInteractor {

    override fun logout(mobile: String, latitude: String, longitude: String) {

        // Needs WagonApplication.instance to be set, or !! throws before any request is made;
        // errors reach the listener as their localized message, which may be null.
        WagonServices.Factory
                .create(WagonApplication.instance!!).logout(mobile, latitude, longitude)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<JsonElement> { result -> listener.onLogoutDone(result) }, Consumer<Throwable> { error -> listener.onLogoutFail(error.localizedMessage)
                })

    }

    override fun getProfile(id: Int) {
        WagonServices.Factory
                .create(WagonApplication.instance!!).getProfile(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<ProfileResponse> { result -> listener.onProfileSuccess(result) }, Consumer<Throwable> { error -> listener.onFailed(error.localizedMessage)
                })
    }


}
