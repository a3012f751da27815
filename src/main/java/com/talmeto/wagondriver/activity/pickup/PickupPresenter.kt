/*
 * Sends each shipment-stage request for a driver to the server and passes the reply to a
 * PickupView. Every method builds a fresh WagonServices client from the context, sends the
 * shipment and customer ids from DriverRequest as strings along with the driver id from
 * DriverData, runs the call on the io scheduler and delivers the reply on the main thread. A reply
 * whose "status" field reads "2" goes to notAuthorised; any other reply goes whole to that
 * method's own success callback, and an error goes to its failure callback with the throwable's
 * localized message. The class keeps no state, so the code itself puts no order on the calls and
 * each call stands alone.
 */
package com.talmeto.wagondriver.activity.pickup

import android.content.Context
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.WagonServices
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PickupPresenter {
    /**
     * Besides the driver and vehicle ids, this passes a fixed 0 as the last request argument; its
     * errors go to onFailed rather than to a stage-specific callback.
     */
    fun acceptShipment(context:Context,mDriverRequest: DriverRequest, mDriverData: DriverData, view:PickupView)
    {

        // subscribeOn applies to the upstream request wherever it sits in the chain, so the
        // network call runs on io while both lambdas run on the main thread, where the view can
        // update its widgets.
        WagonServices.create(context)
                .acceptShipment(mDriverRequest.shipmentId.toString(),mDriverRequest.customerId.toString(),mDriverData.driver_id,mDriverData.vehicle_id,0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
                    var statusLocal = result.asJsonObject.get("status");
                    // Only the exact text "2" counts as unauthorised; Gson's asString also turns a
                    // numeric 2 into "2", while a status of "1" or "0" falls through to the
                    // success callback.
                    if(statusLocal.asString.equals("2")) {//driver not authorized
                        view.notAuthorised()
                    } else {
                        view.onAcceptShipmentCompleted(result)
                    }
                },
                {th ->
                    view.onFailed(th.localizedMessage)
                })
    }

    /**
     * Unlike acceptShipment, this takes the view before the request data and reports errors
     * through onConfirmFailed.
     */
    fun confirmPickup(context:Context,view:PickupView,mDriverRequest: DriverRequest,mDriverData: DriverData)
    {
        WagonServices.create(context)
                .pickupShipment(mDriverRequest.shipmentId.toString(),mDriverRequest.customerId.toString(),mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
               var statusLocal = result.asJsonObject.get("status");
            if(statusLocal.asString.equals("2")) {//driver not authorized
                view.notAuthorised()
            } else {
                view.onConfirmPickupCompleted(result)
            }
            },
            {th ->
                view.onConfirmFailed(th.localizedMessage)
            })
    }

    /**
     * Calls the service method arrvedForPickup; its errors go to onArrivedFailed.
     */
    fun arrivedForPickup(context:Context,view:PickupView,mDriverRequest: DriverRequest,mDriverData: DriverData)
    {
        WagonServices.create(context)
                .arrvedForPickup(mDriverRequest.shipmentId.toString(),mDriverRequest.customerId.toString(),mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
                    var statusLocal = result.asJsonObject.get("status");
                    if(statusLocal.asString.equals("2")) {//driver not authorized
                        view.notAuthorised()
                    } else {
                        view.onArrived(result)
                    }
                },
                        {th ->
                            view.onArrivedFailed(th.localizedMessage)
                        })
    }

    /**
     * Maps to the service's reachedDestination request; its errors go to onReachFailed.
     */
    fun reachedDelivery(context:Context,view:PickupView,mDriverRequest: DriverRequest,mDriverData: DriverData)
    {
        WagonServices.create(context)
                .reachedDestination(mDriverRequest.shipmentId.toString(),mDriverRequest.customerId.toString(),mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
                    var statusLocal = result.asJsonObject.get("status");
                    if(statusLocal.asString.equals("2")) {//driver not authorized
                        view.notAuthorised()
                    } else {

                        view.onReached(result)
                    }
                },
                        {th ->
                            view.onReachFailed(th.localizedMessage)
                        })
    }

    /**
     * Failures reuse onConfirmFailed, so the view gets the same callback for a failed pickup
     * confirmation and a failed completion.
     */
    fun shipmentCompleted(context:Context,view:PickupView,mDriverRequest: DriverRequest,mDriverData: DriverData)
    {
        WagonServices.create(context)
                .shipmentCompleted(mDriverRequest.shipmentId.toString(),
                        mDriverRequest.customerId.toString(),mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
                    var statusLocal = result.asJsonObject.get("status");
                    if(statusLocal.asString.equals("2")) {//driver not authorized
                        view.notAuthorised()
                    } else {
                        view.onShipmentCompleted(result)
                    }
                },
                {th ->
                    view.onConfirmFailed(th.localizedMessage)
                })
    }

    /**
     * Sends the fixed reason text "driver cancelled" as the fourth argument; its errors go to
     * onShipmentCancelFailed.
     */
    fun cancelShipment(context:Context,view:PickupView,mDriverRequest: DriverRequest,mDriverData: DriverData)
    {
        WagonServices.create(context).cancelShipment(
                mDriverRequest.shipmentId.toString(),
                mDriverRequest.customerId.toString(),mDriverData.driver_id,"driver cancelled")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({result ->
                    var statusLocal = result.asJsonObject.get("status");
                    if(statusLocal.asString.equals("2")) {//driver not authorized
                        view.notAuthorised()
                    } else {
                        view.onShipmentCancelled(result)
                    }
                },
                {th ->
                    view.onShipmentCancelFailed(th.localizedMessage)
                })
    }

}
