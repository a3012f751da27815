/*
 * Callbacks through which the pickup presenter reports results: a success method taking the raw
 * JSON reply and a failure method taking a message for each request, one shared notAuthorised, and
 * progress hooks.
 */
package com.talmeto.wagondriver.activity.pickup

import com.google.gson.JsonElement

interface PickupView
{
    fun showProgress();
    fun hideProgress();
    fun onFailed(msg:String);
    fun onAcceptShipmentCompleted(result: JsonElement);
    fun notAuthorised();

    fun onConfirmFailed(msg:String)
    fun onArrivedFailed(msg: String)
    fun onReachFailed(msg: String)
    fun onConfirmPickupCompleted(result: JsonElement)
    fun onArrived(result: JsonElement)
    fun onReached(result: JsonElement)
    fun onShipmentCompleted(result: JsonElement)
    fun onShipmentCancelled(result: JsonElement)
    fun onShipmentCancelFailed(msg:String)
    fun onShipmentFailed(msg:String)
}
