/*
 * Carries out the add-vehicle network work for the presenter and returns every result through
 * IAddVehicleInteractorListener. Each request builds a WagonServices client, runs on the io
 * scheduler and delivers to the main thread. A success goes to the matching listener method, and
 * any error goes to onFailed with its localized message. Adding a vehicle happens in two stages:
 * uploadDocuments first sends the document images to storage, swaps in the returned URLs, and only
 * then calls addVehicle.
 */
package com.talmeto.wagondriver.activity.add_vehicle_details

import android.annotation.SuppressLint

import com.google.gson.Gson
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.VehicleRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.AmazonUploadTask

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.talmeto.wagondriver.utils.Constants

/**=====================================================================
 *
 * This is the network call interactor where we pass the data from
 * our interface to network and give result on the event of its
 * failure or success via another interface.
 *
 * ======================================================================
 **/

class AddVehicleInteractor(var listener: IAddVehicleInteractorListener) :
    IAddVehicleInteractor {

    /**
     * The Disposable from subscribe is discarded, which is why the CheckResult lint is suppressed
     * here and on the other calls.
     */
    @SuppressLint("CheckResult")
    override fun getVehicleBrand() {

        WagonServices.Factory.create(WagonApplication.instance!!).getBrandList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    listener.onVehicleBrandSuccess(it)
                },
                {
                    // localizedMessage may be null, which is why onFailed accepts String?.
                    listener.onFailed(it.localizedMessage)
                }
            )

    }

    @SuppressLint("CheckResult")
    override fun getVehicleModel(id: String) {
        // The id selects which models are fetched; the caller passes it through unchanged.
        WagonServices.Factory.create(WagonApplication.instance!!).getVehicleModels(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    listener.onVehicleModelResponse(it)
                },
                {
                    listener.onFailed(it.localizedMessage)
                }
            )
    }

    @SuppressLint("CheckResult")
    override fun getWagonModels() {
        WagonServices.Factory.create(WagonApplication.instance!!).getVehicleTypes()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    listener.onWagonTypeResponse(it)
                },
                {
                    listener.onFailed(it.localizedMessage)
                }
            )
    }

    /**
     * If there are no documents, the vehicle is posted directly. Otherwise only docs[0].image is
     * uploaded, and it must be an ArrayList<String> or the cast throws.
     */
    override fun uploadDocuments(addVehicleRequest: VehicleRequest, user_id: String) {
        if(addVehicleRequest.docs.isNullOrEmpty())
            addVehicle(
                addVehicleRequest,
                user_id
            )
        else
            AmazonUploadTask(addVehicleRequest.docs[0].image as ArrayList<String>,
            object : AmazonUploadTask.AmazonUploadTaskListener {
                override fun uploadTaskSuccess(mUrlList: ArrayList<String>) {
                    // The local image entries are replaced by the uploaded URLs, so the request
                    // posted next carries those URLs.
                    addVehicleRequest.docs[0].image = mUrlList
                    addVehicle(
                        addVehicleRequest,
                        user_id
                    )
                }

                // If the upload fails, addVehicle is never called and only the message reaches the
                // listener.
                override fun uploadTaskFailed(mMessage: String) {
                    listener.onFailed(mMessage)
                }
            }, Constants.Bucket.DRIVER_DOCS).execute()
    }

    @SuppressLint("CheckResult")
    override fun addVehicle(addVehicleRequest: VehicleRequest, user_id: String) {
        // The whole request, documents included, is serialized to JSON with Gson and sent with the
        // user_id; a success arrives as a LoginResponse.
        WagonServices.Factory.create(WagonApplication.instance!!)
            .addVehicle(user_id,Gson().toJson(addVehicleRequest))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    listener.onSuccess(it)
                },
                {
                    listener.onFailed(it.localizedMessage)
                }
            )
    }
}
