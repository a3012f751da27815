/*
 * Connects the driver's home screen to the backend. Each method starts one REST call through
 * WagonServices, or one Firebase Realtime Database read, listener or write, and reports the
 * outcome only through callbacks on the IHomeInteractorListener. REST work subscribes on the io
 * scheduler and delivers results on the Android main thread. For shipment actions, a JSON reply
 * whose "status" is "2" is treated as not authorised. Shipment nodes are found by customer id and
 * shipment id under shipments_customer, or by vehicle id under driver_shipments. The completion
 * calls and checkOnGoingShipments also set the shared HomeFragment.retryOnGoing flag.
 */
package com.talmeto.wagondriver.fragments.home

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonElement
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.distance
import com.talmeto.wagondriver.utils.toIntOrZero
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Keeps no per-request state except the shipment-status tracking pair. Each call creates its own
 * subscription or Firebase listener, and the Disposable returned by each subscribe is not kept.
 */
class HomeInteractor(listener: IHomeInteractorListener) : IHomeInteractor {
    /**
     * Callbacks read this field when they fire, not when the call starts. Replacing the listener
     * therefore sends any results still pending to the new one.
     */
    var listener: IHomeInteractorListener = listener

    /**
     * The driver id comes from TransportUtils().getDriverDetails(), and the !! calls throw before
     * any request is sent if nothing is stored. Every outcome ends in exactly one
     * scheduledShipmentsCountCompleted: the size of data, or 0 when data is null, when reading it
     * throws, or when the request fails.
     */
    override fun getScheduledShipmentsCount(mDriverData: DriverData) {
        WagonServices.Factory.create(WagonApplication.getInstance()).scheduledShipment(TransportUtils().getDriverDetails()!!.driver_id!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    try {
                        if (t.data != null) {
                            listener?.scheduledShipmentsCountCompleted(t.data!!.size)

                        } else {
                            listener?.scheduledShipmentsCountCompleted(0)
                        }
                    } catch (ee: Exception) {
                        listener?.scheduledShipmentsCountCompleted(0)
                    }

                }, { t ->
                    listener?.scheduledShipmentsCountCompleted(0)
                })
    }

    /**
     * Passes origin, destination and key to the maps service unchanged. On success the parsed
     * response goes to ETASuccess as is; on failure the throwable's localized message, or an empty
     * string, goes to ETAFailed.
     */
    override fun getETA(origin: String, destination: String, key: String) {
        WagonServices.Factory.createGoogleMap().getETA(origin, destination, key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    listener?.ETASuccess(t)
                }, { t ->
                    listener?.ETAFailed(t.localizedMessage ?: "")
                })

    }

    override fun updateETAFirebase(eta: String, mDriverRequest: DriverRequest) {
        // Example: customerId 7 and shipmentId 12 write to the shipments_customer prefix followed
        // by "7/12/eta". No completion listener is attached, so the outcome of the write is never
        // reported.
        FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.shipments_customer + mDriverRequest.customerId + "/" + mDriverRequest.shipmentId + "/eta").setValue(eta)
    }

    /**
     * trackShipmentStatus sets these two fields together, and cancelShipmentStatus uses them to
     * detach the listener. Both are lateinit, so they must be checked with isInitialized before
     * being read.
     */
    lateinit var mTrackingListenerStatus: ValueEventListener
    lateinit var mTrackingFirebaseStatus: DatabaseReference

    /**
     * Works only while TransportUtils reports the driver online; offline it reports 0 without
     * touching the database. It reads the open-request list once, not continuously, so the count
     * does not update by itself.
     */
    override fun getOpenRequestCount() {
        if (TransportUtils().getOnlineStatus()) {

            // equalTo with a Double compares model_id as a number. Entries whose model_id is
            // stored as a string therefore do not match the query.
            FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.shipments_open_requests).orderByChild("model_id").equalTo(Constants.Defaults.VEHICLE_MODE_ID.toDouble())
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            try {
                                val list = ArrayList<DriverRequest>()
                                for (snapshot in dataSnapshot.children) {
                                    val mDriverRequest = Commons.convertSnapshotIntoModel(snapshot)
                                    // A request counts only when its shipmentId is non-empty and
                                    // converts to a positive number with toIntOrZero, so a zero result
                                    // is skipped along with null models and blank ids.
                                    if ((mDriverRequest != null && mDriverRequest.shipmentId?.isEmpty() == false && mDriverRequest.shipmentId?.toIntOrZero()!! > 0)) {
                                        val distance = distance(HomeFragment.mLastLocation!!.latitude, HomeFragment.mLastLocation!!.longitude, mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble()).toDouble()
                                        if (distance <= 50) {
                                            mDriverRequest.distanceTotal = distance.toString()
                                            list.add(mDriverRequest!!)
                                        }

                                    }
                                }
                                // Only the size leaves this method. The distanceTotal values set
                                // on the collected models are not passed to the listener.
                                listener?.openRequestCount(list.size)
                            } catch (e: java.lang.Exception) {
                                Log.i("eeeERROR", "<>" + e?.localizedMessage)
                                // No known location, or a request without its pickup: none counted.
                                listener?.openRequestCount(0)
                            }
                        }

                        override fun onCancelled(error: DatabaseError) {
                            // A cancelled query reports onFailed with an empty message instead of
                            // a count.
                            listener?.onFailed("")
                        }
                    })

        } else {
            listener?.openRequestCount(0)
        }
    }

    /**
     * Reads once the entries under driver_shipments for the vehicle_id stored in TransportUtils,
     * filtered by model_id as in getOpenRequestCount. There is no online check and no distance
     * limit here. If the query is cancelled or the outer loop throws, no callback is made.
     */
    override fun getOnGoingCount() {
        FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.driver_shipments + TransportUtils().getDriverDetails()!!.vehicle_id!!).orderByChild("model_id").equalTo(Constants.Defaults.VEHICLE_MODE_ID.toDouble())
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        try {
                            var counter = 0

                            for (mDataSnapShot in snapshot.children) {
                                val mDriverRequest = Commons.convertSnapshotIntoModel(mDataSnapShot)
                                if (mDriverRequest != null) {
                                    try {
                                        // The shipmentId rule matches the open-request count: it
                                        // must be non-empty and give a positive toIntOrZero value. A
                                        // failure for one entry is caught, so the rest still get
                                        // counted.
                                        if (mDriverRequest.shipmentId?.isEmpty() == false && mDriverRequest.shipmentId?.toIntOrZero()!! > 0) {
                                            counter++
                                        }
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                            listener?.onGoingCount(counter)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun onCancelled(error: DatabaseError) {}
                })
    }

    /**
     * Reads pickup_code as a Long and compares it with the entered text parsed as a Long. Example:
     * stored 4821 with entered "4821" or "04821" succeeds. Entered "48a1" throws in toLong, and a
     * stored value that cannot convert to Long throws in getValue; both end in onConfirmFailed.
     */
    override fun checkQrCodeStatus(mDriverRequest: DriverRequest, mDriverData: DriverData, pickupCode: String) {
        FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.shipments_customer + mDriverRequest?.customerId.toString() + "/" + mDriverRequest?.shipmentId.toString() + "/pickup_code").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    val storedCode = snapshot.getValue(Long::class.java)
                    val enteredCode = pickupCode.toLong()

                    if (storedCode == null || storedCode != enteredCode) {
                        listener.onConfirmFailed("Invalid qr code")
                    } else {
                        listener.qrCodeSuccess()
                    }
                } catch (e: Exception) {
                    listener.onConfirmFailed("Invalid qr code")
                }
            }

            override fun onCancelled(error: DatabaseError) {
                listener.onConfirmFailed("Invalid qr code")
            }
        })
    }

    /**
     * Only a payment_status exactly equal to Constants.PaymentStatus.PAID leads to scanQrCode. A
     * missing node gives null and fails with the not-paid message.
     */
    override fun checkCustomerPaidOrNot(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.shipments_customer + mDriverRequest?.customerId.toString() + "/" + mDriverRequest?.shipmentId.toString() + "/payment_status").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val paymentStatus = snapshot.getValue(Int::class.java)
                if (paymentStatus == null || paymentStatus != Constants.PaymentStatus.PAID) {
                    listener.onConfirmFailed("Customer has not paid for the shipment.")
                } else {
                    listener.scanQrCode()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                listener.onConfirmFailed("Something went wrong")
            }
        })
    }

    override fun cancelShipmentStatus() {
        // Without both isInitialized checks, calling this before trackShipmentStatus would throw
        // UninitializedPropertyAccessException. The fields keep their values after removal.
        if (::mTrackingFirebaseStatus.isInitialized && ::mTrackingListenerStatus.isInitialized) {
            mTrackingFirebaseStatus.removeEventListener(mTrackingListenerStatus)
        }
    }

    /**
     * Attaches a persistent listener to the shipment's status node. Firebase calls it once with
     * the current value and again on every change. Only ON_CUSTOMER_CANCELLED triggers a callback,
     * and every delivery of that value triggers it again. Other statuses, and failures to read an
     * Int, are ignored.
     */
    override fun trackShipmentStatus(mDriverRequest: DriverRequest) {
        mTrackingFirebaseStatus = FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.shipments_customer + mDriverRequest?.customerId.toString() + "/" + mDriverRequest?.shipmentId.toString() + "/status")
        // addValueEventListener returns the listener it was given. That returned object is what
        // cancelShipmentStatus later passes to removeEventListener.
        mTrackingListenerStatus = mTrackingFirebaseStatus.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    Log.i("eeSTATUS", snapshot.getValue(Int::class.java).toString())
                    if (snapshot.getValue(Int::class.java) != null && snapshot.getValue(Int::class.java)!! == Constants.Defaults.ShipmentStatus.ON_CUSTOMER_CANCELLED) {
                        listener.shipmentStatusCancelledByUser()
                    }
                } catch (e: Exception) {

                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Attaches a persistent listener on the literal path shipments/driver/<vehicle_id>, which is
     * never removed in this class. On each change it reports only the first child in snapshot
     * order, which is key order. No children means no callback. A child that converts to null
     * makes the !! throw, and the error is only printed.
     */
    override fun checkDriverRequest(vehicle_id: Int) {
        FirebaseDatabase.getInstance().reference.child("shipments").child("driver").child(vehicle_id.toString()).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    for (child in snapshot.children) {
                        listener.onCompleted(Commons.convertSnapshotIntoModel(child)!!)
                        break
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

            }

            override fun onCancelled(error: DatabaseError) {}
        })


    }

    /**
     * The shipment id is parsed with toInt before the request is built. A non-numeric id throws on
     * the calling thread instead of reaching onFailed. This path uses the createFirebase service,
     * sends no reason and does not check the status "2" reply.
     */
    override fun cancelRequest(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        WagonServices.Factory.createFirebase().cancelShipment(mDriverRequest?.shipmentId!!.toInt(), mDriverData!!.vehicle_id!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    listener.onCancelSuccess(t)


                }, { t ->
                    listener.onFailed(t.localizedMessage ?: t.toString())

                })
    }


    /**
     * Checks the stored current shipment in two reads. First it reads
     * driver_shipments/<vehicle_id>/<currentID>, then the matching customer shipment node. The
     * entry is accepted only if both are valid and the customer copy names this driver. An empty
     * current id ends with no callback at all.
     */
    override fun checkOnGoingShipments(mDriverData: DriverData) {
        var currentID = TransportUtils().getCurrentShipemtnID()
        if (currentID != "") {


            FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.driver_shipments + mDriverData.vehicle_id + "/" + currentID)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(driverSnapshot: DataSnapshot) {
                            try {
                                // An empty node ends here with a single onGoingFailed.
                                if (!driverSnapshot.hasChildren()) {
                                    listener.onGoingFailed("")
                                    return
                                }

                                val mDriverRequest: DriverRequest? = Commons.convertSnapshotIntoModel(driverSnapshot)
                                if (mDriverRequest == null || mDriverRequest.shipmentId.isNullOrEmpty()) {
                                    // The key removed here is driverSnapshot.key, which is
                                    // currentID itself.
                                    removeWrongNode(mDriverData.vehicle_id!!, driverSnapshot.key.toString())
                                    listener.onGoingFailed("")
                                    return
                                }
                                FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.shipments_customer + mDriverRequest.customerId + "/" + mDriverRequest.shipmentId)
                                        .addListenerForSingleValueEvent(object : ValueEventListener {
                                            override fun onCancelled(error: DatabaseError) {
                                                listener.onGoingFailed(error.message)
                                            }

                                            override fun onDataChange(snapshot: DataSnapshot) {
                                                try {

                                                    val customerReq: DriverRequest? =Commons.convertSnapshotIntoModel(snapshot)
                                                    // Example with mDriverData.driver_id 15: driver_id
                                                    // "15" passes. "16" fails, and so does a null
                                                    // driver_id, because null?.toInt() is not equal to
                                                    // 15. A non-numeric driver_id makes toInt throw; the
                                                    // catch below only prints it, so no callback
                                                    // follows.
                                                    if (customerReq == null || customerReq.shipmentId.isNullOrEmpty() || customerReq?.driver_id?.isEmpty() == true || customerReq?.driver_id?.toInt() != mDriverData.driver_id) {
                                                        // snapshot.key here is the customer node's key, that
                                                        // is, the shipmentId. So the node deleted is
                                                        // driver_shipments/<vehicle_id>/<shipmentId>.
                                                        removeWrongNode(mDriverData.vehicle_id!!, snapshot.key.toString())
                                                        listener.onGoingFailed("")
                                                        return
                                                    }
                                                    // Cleared before reporting success. This is the same
                                                    // value that shipmentCompleted and
                                                    // cashShipmentCompleted restore when their request
                                                    // fails.
                                                    HomeFragment.retryOnGoing = 0
                                                    listener.onGoingShipments(customerReq!!)
                                                } catch (e: java.lang.Exception) {
                                                    e.printStackTrace()
                                                }

                                            }
                                        })
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                        }

                        override fun onCancelled(error: DatabaseError) {
                            listener.onGoingFailed("")
                        }
                    })
        }
    }

    override fun getPolyLine(start: LatLng, end: LatLng, key: String) {

        // Each LatLng becomes "lat,lng" through Double.toString; for example, LatLng(24.7, 46.6)
        // gives "24.7,46.6". On failure the original start and end are passed back with the
        // message, so the listener receives the points that failed.
        WagonServices.Factory.createGoogleMap().getPaths("metric", start.latitude.toString() + "," + start.longitude.toString(), end.latitude.toString() + "," + end.longitude.toString(), key)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    listener.onPolyLineSuccess(t)
                }, { t ->
                    listener.onPolyLineFailed(t.localizedMessage ?: t.toString(), start, end)
                })


    }

    override fun checkOTP(driverRequest: DriverRequest) {
        // Reads shipment_otp as an Int. A stored value that cannot convert throws inside getValue
        // and takes the same failure path as a missing one.
        FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.shipments_customer + driverRequest?.customerId.toString() + "/" + driverRequest?.shipmentId.toString() + "/shipment_otp").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                listener.onShipmentOTPFailed(error.message)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // A missing shipment_otp makes the !! throw, which is reported as a failure.
                    listener.onShipmentOTPCompleted(snapshot.getValue(Int::class.java)!!)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener.onShipmentOTPFailed(e.localizedMessage ?: e.toString())
                }

            }
        })


    }

    /**
     * A reply with status "2" means notAuthorised. Any other reply is confirmed against Firebase
     * in acceptFireBase before success is reported. If the reply is not an object or has no
     * status, the exception thrown in the success lambda reaches the error lambda, through
     * RxJava's lambda observer, as onFailed.
     */
    override fun acceptShipment(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        WagonServices.Factory.create(WagonApplication.getInstance()).acceptShipment(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id, mDriverData.vehicle_id, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->

                    if (t.asJsonObject.get("status").asString.equals("2")) listener.notAuthorised()
                    else {
                        acceptFireBase(mDriverRequest, mDriverData, t)

                    }


                }, { t ->
                    listener.onFailed(t.localizedMessage ?: t.toString())
                })
    }

    /**
     * After the server accepts, checks whether driver_shipments/<vehicle_id>/<shipmentId> exists.
     * Any value counts as assigned to this vehicle, and the server's original reply is forwarded.
     * An absent node is reported with the string resource for a shipment assigned to another
     * driver.
     */
    private fun acceptFireBase(mDriverRequest: DriverRequest, mDriverData: DriverData, result: JsonElement) {
        FirebaseDatabase.getInstance().reference.child(Constants.FireBasePaths.driver_shipments + mDriverData.vehicle_id + "/" + mDriverRequest.shipmentId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        listener.onFailed("Something went wrong")
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {

                        try {
                            if (snapshot.value != null) {
                                listener.onAcceptShipmentCompleted(result)
                            } else {
                                listener.onFailed(WagonApplication.getInstance().getString(R.string.the_shipment_been_assigned_to_another_driver))
                            }


                        } catch (e: Exception) {
                            listener.onFailed("Something went wrong")
                        }
                    }
                })
    }

    /**
     * A failed request reports through onConfirmFailed, the same callback the QR and payment
     * checks use for their failures.
     */
    override fun confirmPickup(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        WagonServices.Factory.create(WagonApplication.getInstance()).pickupShipment(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) listener.notAuthorised()
                    else
                        listener.onConfirmPickupCompleted(t)
                }, { t ->
                    listener.onConfirmFailed(t.localizedMessage ?: t.toString())
                })
    }

    override fun arrivedForPickup(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        // Follows the same reply rule as confirmPickup. It has its own success and failure
        // callbacks, onArrived and onArrivedFailed.
        WagonServices.Factory.create(WagonApplication.getInstance()).arrvedForPickup(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) listener.notAuthorised()
                    else
                        listener.onArrived(t)
                }, { t ->
                    listener.onArrivedFailed(t.localizedMessage ?: t.toString())
                })
    }

    override fun reachedDelivery(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        // Follows the same reply rule, and reports through onReached and onReachFailed.
        WagonServices.Factory.create(WagonApplication.getInstance()).reachedDestination(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) listener.notAuthorised()
                    else
                        listener.onReached(t)


                }, { t ->
                    listener.onReachFailed(t.localizedMessage ?: t.toString())
                })
    }

    override fun shipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        // retryOnGoing is set to 2 before the request. A successful completion leaves it at 2.
        // Only a status "2" reply or a failed request sets it back to 0 here;
        // checkOnGoingShipments also resets it to 0 when it succeeds.
        HomeFragment.retryOnGoing = 2
        WagonServices.Factory.create(WagonApplication.getInstance()).shipmentCompleted(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) {
                        HomeFragment.retryOnGoing = 0
                        listener.notAuthorised()
                    } else
                        listener.onShipmentCompleted(t)
                }, { t -> HomeFragment.retryOnGoing = 0;listener.onConfirmFailed(t.localizedMessage ?: "")
                })
    }

    override fun cashShipmentCompleted(mDriverRequest: DriverRequest, mDriverData: DriverData) {
        // As in shipmentCompleted, retryOnGoing is raised while the request is in flight and reset
        // to 0 on rejection or error.
        HomeFragment.retryOnGoing = 2
        WagonServices.Factory.create(WagonApplication.getInstance()).cashShipmentCompleted(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) {
                        Log.d("eee cash", "F1")
                        HomeFragment.retryOnGoing = 0
                        listener.notAuthorised()
                    } else {
                        Log.d("eee cash", "DONE")
                        // Like shipmentCompleted, success leaves retryOnGoing at 2. The cash flow
                        // differs only in its endpoint and its success callback.
                        listener.cashShipmentCompleted(t)
                    }
                }, { t ->
                    Log.d("eee cash", "F2")
                    HomeFragment.retryOnGoing = 0
                    listener.onConfirmFailed(t.localizedMessage ?: t.toString())
                })
    }

    /**
     * Unlike cancelRequest, this goes through the main service with the customer id, driver id and
     * reason, and a status "2" reply counts as not authorised.
     */
    override fun cancelShipment(mDriverRequest: DriverRequest, mDriverData: DriverData, reason: String) {
        WagonServices.Factory.create(WagonApplication.getInstance()).cancelShipment(mDriverRequest.shipmentId.toString(), mDriverRequest.customerId.toString(), mDriverData.driver_id, reason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ t ->
                    if (t.asJsonObject.get("status").asString.equals("2")) listener.notAuthorised()
                    else listener.onShipmentCancelled(t)
                }, { t ->
                    listener.onShipmentCancelFailed(t.localizedMessage ?: t.toString())
                })
    }

    /**
     * Deletes driver_shipments/<vehicle_id>/<snapKey> without a completion listener, so a failed
     * delete is not reported. In this class it is called only from the two rejection branches of
     * checkOnGoingShipments.
     */
    fun removeWrongNode(vehicle_id: Int, snapKey: String) {
        FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.driver_shipments + vehicle_id + "/" + snapKey).removeValue()
    }

}
