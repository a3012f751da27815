/*
 * Connects the add-vehicle view to AddVehicleInteractor, acting both as the view's presenter and
 * as the interactor's result listener. Brand, model and wagon-type lookups pass straight to the
 * interactor, and their results come back through the listener methods to the matching view
 * callbacks. Submission goes through checkValidation, which rejects incomplete requests before any
 * document upload or network call.
 */
package com.talmeto.wagondriver.activity.add_vehicle_details

import android.content.Context

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.services.BrandResponse
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ModelResponse
import com.talmeto.wagondriver.services.VehicleRequest
import com.talmeto.wagondriver.services.WagonResponse

/**
 * ====================================================================
 * This class has the interface to interact between
 * interactor and the view.We will use this presenter
 * to pass the network response (success or failure)
 * to the  views.
 *
 * ====================================================================
 **/

class AddVehiclePresenter(
    var view: IAddVehicleView,
    var context: Context
) : IAddVehiclePresenter,
    IAddVehicleInteractorListener {

    /**
     * The interactor is built with this presenter as its listener, so every network result comes
     * back through the methods below.
     */
    var mAddVehicleInteractor: AddVehicleInteractor =
        AddVehicleInteractor(this)

    /**
     * get the vehicle brand list
     */
    override fun getVehicleBrand() {
        mAddVehicleInteractor.getVehicleBrand()
    }

    /**
     * get the vehicle model list
     */
    override fun getVehicleModel(id: String) {
        mAddVehicleInteractor.getVehicleModel(id)
    }

    /**
     * get the wagon models list
     */
    override fun getWagonModels() {
        mAddVehicleInteractor.getWagonModels()
    }

    override fun onVehicleBrandSuccess(data: BrandResponse) {
        view.onVehicleBrandSuccess(data)
    }

    override fun onVehicleModelResponse(data: ModelResponse) {
        view.onVehicleModelSuccess(data)
    }

    override fun onWagonTypeResponse(data: WagonResponse) {
        view.onWagonTypeSuccess(data)
    }

    /**
     * Fields are checked in order brand, model, type, and only the first missing one is reported.
     * For example, with a brand set and the model null, only the model message reaches the view
     * and the result is false. A complete request returns true even when proceed is false, which
     * lets a caller check validity without submitting.
     */
    override fun checkValidation(
        addVehicleRequest: VehicleRequest,
        user_id: String,
        proceed: Boolean
    ): Boolean {
        if (addVehicleRequest.vehicleBrand == null)
            onFailed(context.getString(R.string.please_select_vehicle_brand))
        else if (addVehicleRequest.vehicleModel == null)
            onFailed(context.getString(R.string.please_select_vehicle_model))
        else if (addVehicleRequest.vehicleType == null)
            onFailed(context.getString(R.string.please_select_wagon_model))
        else {
            if (proceed) {
                // The view is notified before the upload and the network call begin.
                view.onValidationSuccess()
                addVehicle(
                    addVehicleRequest,
                    user_id
                )
            }

            return true
        }
        return false
    }

    /**
     * This goes through uploadDocuments rather than the interactor's addVehicle, so document
     * images are uploaded before the vehicle is posted.
     */
    override fun addVehicle(addVehicleRequest: VehicleRequest, user_id: String) {
        mAddVehicleInteractor.uploadDocuments(
            addVehicleRequest,
            user_id
        )
    }


    override fun onSuccess(data: LoginResponse) {
        view.onSuccess(data)
    }

    /**
     * Validation errors and network errors both arrive at the view through this one callback.
     */
    override fun onFailed(msg: String?) {
        view.onFailed(msg)
    }


}
