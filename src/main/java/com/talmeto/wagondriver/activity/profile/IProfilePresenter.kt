/*
 * Requests the view hands to its presenter: logout and profile lookup.
 */
package com.talmeto.wagondriver.activity.profile

interface IProfilePresenter {

    fun logout(mobile: String, latitude: String, longitude: String)

    fun getProfile(id:Int)

}
