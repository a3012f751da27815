/*
 * Contract for starting a login request from a country code and a mobile number.
 */
package com.talmeto.wagondriver.activity.login

interface ILoginInteractor {
    fun initLogin(code:String,mobile:String)
}
