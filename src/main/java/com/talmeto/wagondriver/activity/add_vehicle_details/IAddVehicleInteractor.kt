package com.talmeto.wagondriver.activity.add_vehicle_details

import com.talmeto.wagondriver.services.VehicleRequest

/*
 * This is the interface which connects the
 * presenter with the interactor.The presenter
 * will pass the data class object to the interactor
 * */

interface IAddVehicleInteractor {
    fun getVehicleBrand()
    fun getVehicleModel(id: String)
    fun getWagonModels()
    fun addVehicle(addVehicleRequest: VehicleRequest, user_id: String)
    /**
     * Callers should use this rather than addVehicle whenever docs may hold local images.
     */
    fun uploadDocuments(addVehicleRequest: VehicleRequest, user_id: String)
}
