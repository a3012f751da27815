/*
 * Lists the driver's scheduled shipments from the backend and lets the driver accept one, handing
 * the accepted shipment back to the calling screen. On create, getScheduledShipments loads the
 * list and installs a ScheduledRequestAdapter, whose accept buttons call back into
 * acceptedListener. Accepting posts to the backend, then watches the customer's shipment node in
 * Firebase until it converts into a model. That model is put in the result intent under "DATA"
 * before the activity finishes. The Firebase reference and listener are kept in fields so that
 * onDestroy can detach a listener that is still waiting.
 */
package com.talmeto.wagondriver.activity.scheduled_requests

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.ScheduledData
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.driverDetails
import com.talmeto.wagondriver.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.talmeto.wagondriver.utils.Constants

class ScheduledRequestsActivity : BaseActivity(), ScheduledListener {

    // The accepted shipment's node and its listener, detached when the screen closes first.
    var mShipmentRef: DatabaseReference? = null
    var mShipmentListener: ValueEventListener? = null

    /**
     * The progress indicator stays up until the backend refuses or fails, or until the Firebase
     * read is cancelled or yields a shipment. A snapshot that converts to null keeps it showing.
     */
    override fun acceptedListener(data: ScheduledData) {
        showProgress()
        val baseService = WagonServices.create(WagonApplication.instance!!)
        val shipmentId = data.shipmentId.toString()
        val customerId = data.customerId.toString()
        // Driver and vehicle ids come from the stored driver details, which must be present or
        // this throws.
        val driverId = TransportUtils().driverDetails!!.driver_id
        val vehicleId = TransportUtils().driverDetails!!.vehicle_id

        // The request runs on the IO scheduler and results arrive on the main thread, so the
        // callbacks can touch views and finish the activity.
        baseService.acceptShipment(shipmentId, customerId, driverId, vehicleId, 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Any status other than "2" counts as accepted and moves on to waiting for
                // Firebase.
                val status = it.asJsonObject["status"]
                // A status of "2" means the driver may not take this shipment.
                if (status.asString == "2") {
                    hideProgress()
                    showToast(getString(R.string.not_authorised), this)
                } else {
                    // Wait until the accepted shipment shows up in Firebase, then hand it back to the caller
                    val ref = FirebaseDatabase.getInstance()
                        .getReference(Constants.FireBasePaths.shipments_customer + data.customerId + "/" + data.shipmentId)
                    mShipmentRef = ref
                    // The listener fires at once with the node's current value and again on each
                    // change. The returned listener is stored so that onDestroy can remove it.
                    mShipmentListener = ref.addValueEventListener(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            // Cancellation stops listening and clears the progress, but it shows
                            // no message and stays on this screen.
                            ref.removeEventListener(this)
                            hideProgress()
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            val request = Commons.convertSnapshotIntoModel(snapshot)
                            // A null model leaves the listener attached, so later changes to the
                            // node are checked until one converts.
                            if (request != null) {
                                // Removing the listener before finishing stops a later change from
                                // setting the result or calling finish a second time.
                                ref.removeEventListener(this)
                                hideProgress()
                                val intent = Intent()
                                // The caller reads the accepted shipment from the "DATA" extra of
                                // a RESULT_OK result.
                                intent.putExtra("DATA", request)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    })
                }
            }, {
                hideProgress()
                // Shows the throwable's message, or its toString when it has no message.
                showToast(it.localizedMessage ?: it.toString(), this)
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches a Firebase listener that is still waiting when the screen closes, so it cannot
        // call setResult or finish on a destroyed activity.
        mShipmentListener?.let { mShipmentRef?.removeEventListener(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scheduled_requests)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = ""

        // The up arrow is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerViewScheduled)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The list stays without an adapter until this request succeeds.
        getScheduledShipments()


    }

    private fun getScheduledShipments() {
        showProgress()
        val baseService = WagonServices.create(WagonApplication.instance!!)

        // Throws if no driver details are stored.
        baseService.scheduledShipment(TransportUtils().driverDetails!!.driver_id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                hideProgress()
                val recyclerView: RecyclerView = findViewById(R.id.recyclerViewScheduled)
                // Each successful load replaces any previous adapter with a new one.
                recyclerView.adapter = ScheduledRequestAdapter(response, this)

                // An empty list still installs the adapter and adds a toast. A null data list
                // throws here.
                if (response.data!!.isEmpty()) {
                    showToast(getString(R.string.no_scheduled_shipments_found), this)
                }
            }, {
                // On failure only the progress is hidden. No message is shown and the list stays
                // empty.
                hideProgress()
            })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts like the back button.
        if (item!!.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The super call still runs after home is handled, and its result is returned.
        return super.onOptionsItemSelected(item)
    }
}
