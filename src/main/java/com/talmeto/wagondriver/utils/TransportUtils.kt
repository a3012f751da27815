/*
 * Keeps the driver's session in the default SharedPreferences through SharedPreferencesHelper. It
 * stores driver data and profile as Gson JSON, the auth token, the current shipment and customer
 * IDs, a pending shipment request ID, a numeric shipment status and an online flag. Each method
 * builds a new helper on the application instance, so every caller sees the same values. Cleared
 * IDs are stored as "" rather than removed, and getCurrentStatus reads those strings to decide
 * whether the driver is on a shipment, pending or idle.
 */
package com.talmeto.wagondriver.utils

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.ProfileResponse

class TransportUtils {

    fun clearShipmentID(){
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_TRIP_ID,"")
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_ID,"")
    }

    fun setDriverDetails(driverData: DriverData){

        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.SharedPrefs.DRIVER, Gson().toJson(driverData))
    }
    /**
     * Gson returns null for an empty string, so this is null until setDriverDetails has run.
     */
    fun getDriverDetails():DriverData?{
        return Gson().fromJson(SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.SharedPrefs.DRIVER, ""),DriverData::class.java)

    }
    fun setToken(token:String){
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.SharedPrefs.TOKEN, token)

    }
    fun getToken():String{
        return  SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.SharedPrefs.TOKEN, "")!!
    }

    // Should save both ,shipment ID & customerID
    fun setCurrentShipmentID(id:String,customerId:String){
        // The trip ID and the customer ID are written in two separate commits.
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_TRIP_ID,id)
        setCurrentShipmentCustomerID(customerId)
    }

    fun setCurrentShipmentCustomerID(id:String){
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_ID , id)
    }

    fun getCurrentShipmentCustomerID():String{
        return SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.USER_ID,"")!!
    }



    fun getCurrentShipemtnID():String{
        
        return SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.USER_TRIP_ID,"")!!
    }

    fun setShipmentRequestID(mShipmentRequest: String) {
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_SHIPMENT_REQUEST_ID,mShipmentRequest)
    }

    fun clearShipmentRequestID() {
        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.USER_SHIPMENT_REQUEST_ID,"")
    }

    /**
     * A current shipment wins over a pending request. Trip ID "t1" gives ON_SHIPMENT whatever the
     * request ID holds, trip ID "" with request ID "r1" gives ON_PENDING, and both empty give
     * ON_IDLE.
     */
    fun getCurrentStatus():String{
        if(!getCurrentShipemtnID().equals("")){
            return Constants.Defaults.DriverStates.ON_SHIPMENT
        }
        else if(isUnderShipmentRequest()){
            return Constants.Defaults.DriverStates.ON_PENDING
        }
        else{
            return Constants.Defaults.DriverStates.ON_IDLE
        }
    }

    private fun isUnderShipmentRequest(): Boolean {
        val shipmentRequestID = SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.USER_SHIPMENT_REQUEST_ID, "")!!
        return shipmentRequestID.length != 0 && !shipmentRequestID.equals("")
    }

    fun getPushToken(): String? {

        // FirebaseInstanceId returns null while no token has been generated yet.
        return FirebaseInstanceId.getInstance().token

    }

    /**
     * Returns 0 both when nothing has been stored and after clearShipmentStatus.
     */
    fun getShipmentStatus():Int{
        return SharedPreferencesHelper(WagonApplication.getInstance()).getInt(Constants.SHIPMENT_STATUS,0)
    }



    fun setShipmentStatus(status:Int){
        SharedPreferencesHelper(WagonApplication.getInstance()).putInt(Constants.SHIPMENT_STATUS, status)
    }

    fun clearShipmentStatus() {
        SharedPreferencesHelper(WagonApplication.getInstance()).putInt(Constants.SHIPMENT_STATUS, 0)
    }

    /**
     * A driver with no stored flag counts as online.
     */
    fun getOnlineStatus():Boolean{
        return SharedPreferencesHelper(WagonApplication.getInstance()).getBoolean(Constants.ONLINE_STATUS,true)
    }

    fun setOnlineStatus(status:Boolean){
        SharedPreferencesHelper(WagonApplication.getInstance()).putBoolean(Constants.ONLINE_STATUS,status)
    }


    fun setProfile(profile:ProfileResponse ){

        SharedPreferencesHelper(WagonApplication.getInstance()).putString(Constants.SharedPrefs.PROFILE, Gson().toJson(profile))

    }
    /**
     * Like getDriverDetails, this returns null when no profile has been saved.
     */
    fun getProfile():ProfileResponse?{

        return Gson().fromJson(SharedPreferencesHelper(WagonApplication.getInstance()).getString(Constants.SharedPrefs.PROFILE, ""),ProfileResponse::class.java)


    }


}
