package com.talmeto.wagondriver.activity.add_vehicle_details

import com.talmeto.wagondriver.services.BrandResponse
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ModelResponse
import com.talmeto.wagondriver.services.WagonResponse

/**
 * This is the interface which connects the
 * presenter with the interactor.The interactor will pass the
 * network server response (success or failure) to
 * the presenter via this listener
 * */


interface IAddVehicleInteractorListener {

    fun onVehicleBrandSuccess(data: BrandResponse)
    fun onVehicleModelResponse(data: ModelResponse)
    fun onWagonTypeResponse(data: WagonResponse)
    /**
     * Adding a vehicle reports success with a LoginResponse.
     */
    fun onSuccess(data: LoginResponse)
    /**
     * msg may be null, since it can come from a Throwable's localizedMessage.
     */
    fun onFailed(msg: String?)
}
