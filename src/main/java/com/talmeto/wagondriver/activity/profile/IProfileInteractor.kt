/*
 * Contract for the component that performs logout and profile network requests.
 */
package com.talmeto.wagondriver.activity.profile

interface IProfileInteractor {

    fun logout(mobile: String, latitude: String, longitude: String)

    fun getProfile(id:Int)

}
