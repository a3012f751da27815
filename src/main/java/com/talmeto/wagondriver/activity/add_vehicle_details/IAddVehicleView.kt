/*
 * Callbacks the add-vehicle screen receives: validation passing, success carrying a LoginResponse,
 * loaded brand, model and wagon type data, or a failure with a nullable message.
 */
package com.talmeto.wagondriver.activity.add_vehicle_details

import com.talmeto.wagondriver.services.BrandResponse
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ModelResponse
import com.talmeto.wagondriver.services.WagonResponse

interface IAddVehicleView {
    fun onValidationSuccess()
    fun onSuccess(data: LoginResponse)
    fun onVehicleBrandSuccess(data: BrandResponse)
    fun onVehicleModelSuccess(data: ModelResponse)
    fun onFailed(msg: String?)
    fun onWagonTypeSuccess(data: WagonResponse)
}
