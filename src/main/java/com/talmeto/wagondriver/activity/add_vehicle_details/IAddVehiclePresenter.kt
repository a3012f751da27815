/*
 * Contract for the add-vehicle presenter: validating and submitting a VehicleRequest for a user,
 * and loading wagon models, brands and models by id.
 */
package com.talmeto.wagondriver.activity.add_vehicle_details

import com.talmeto.wagondriver.services.VehicleRequest

interface IAddVehiclePresenter {
    fun checkValidation(addVehicleRequest: VehicleRequest, user_id: String,proceed:Boolean): Boolean
    fun addVehicle(addVehicleRequest: VehicleRequest,user_id:String)
    fun getWagonModels()
    fun getVehicleBrand()
    fun getVehicleModel(id:String)
}
