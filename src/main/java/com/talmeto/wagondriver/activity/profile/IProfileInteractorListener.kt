/*
 * Callbacks an interactor uses to report logout and profile results; failure messages may be null.
 */
package com.talmeto.wagondriver.activity.profile

import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.ProfileResponse

interface IProfileInteractorListener {

    fun onLogoutDone(element: JsonElement)
    fun onLogoutFail( error:String?)

    fun onProfileSuccess(profileResponse: ProfileResponse)
    fun onFailed( msg:String?)


}
