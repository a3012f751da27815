/*
 * Results the presenter passes on to the screen, mirroring the interactor listener's four
 * callbacks one to one.
 */
package com.talmeto.wagondriver.activity.profile

import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.ProfileResponse

interface IProfileView {

    fun onLogoutDone(element: JsonElement)
    fun onLogoutFail( error:String?)

    fun onProfileSuccess(profileResponse: ProfileResponse)
    fun onFailed( msg:String?)
}
