/*
 * Entry point the view calls to begin login with a code and a phone number.
 */
package com.talmeto.wagondriver.activity.login

interface ILoginPresenter {
    fun initLogin(code:String,phone:String)
}
