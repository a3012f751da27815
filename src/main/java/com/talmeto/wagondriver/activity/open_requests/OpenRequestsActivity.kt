/*
 * Reads the shared open-requests node from Firebase once, keeping the default vehicle model's
 * requests. Each kept request gets its computed pickup distance in distanceTotal before the list
 * reaches the RecyclerView adapter. Accepting one stores it as the current shipment and returns it
 * as a parcel.
 */
package com.talmeto.wagondriver.activity.open_requests

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.distance
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toIntOrZero

/**
 * The open requests within 50 of the last location, the same ones the home screen counts; the
 * accepted one goes back to the home screen in "DATA".
 */
class OpenRequestsActivity : BaseActivity(), AcceptButtonClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_requests)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerViewRequests).layoutManager = LinearLayoutManager(this)
        getOpenRequests()
    }

    private fun getOpenRequests() {
        showProgress()
        // This is the same model_id query as the on-going list, but over the shared node rather
        // than the driver's own.
        FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.shipments_open_requests)
            .orderByChild("model_id").equalTo(Constants.Defaults.VEHICLE_MODE_ID.toDouble())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    hideProgress()
                    val list = ArrayList<DriverRequest>()
                    val location = HomeFragment.mLastLocation
                    // A single try covers the whole loop. When an exception is thrown, for example
                    // by a null location or a missing pickup coordinate, the loop stops and only
                    // the requests added before it are shown.
                    try {
                        for (child in snapshot.children) {
                            val request = Commons.convertSnapshotIntoModel(child)
                            if (request != null && request.shipmentId?.isEmpty() == false && request.shipmentId.toIntOrZero() > 0) {
                                val distance = distance(location!!.latitude, location.longitude, request.pickupLatitude!!.toDouble(), request.pickupLongitude!!.toDouble()).toDouble()
                                // The test is inclusive, so a distance of exactly 50 is kept.
                                if (distance <= 50) {
                                    request.distanceTotal = distance.toString()
                                    list.add(request)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The adapter gets the location as "lat,lng" text, which is "null,null" when
                    // there is no location, and a flag that is true only when the stored language
                    // is exactly "en".
                    findViewById<RecyclerView>(R.id.recyclerViewRequests).adapter = OpenRequestsAdapter(
                        "${location?.latitude},${location?.longitude}", list, this@OpenRequestsActivity,
                        SharedPreferencesHelper(this@OpenRequestsActivity).getString(Constants.SharedPrefs.LANGUAGE, "en") == "en"
                    )
                    if (list.isEmpty()) {
                        getString(R.string.no_open_requests_found).showToast(this@OpenRequestsActivity)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // A cancelled read only hides the progress, with no list set and no message
                    // shown.
                    hideProgress()
                }
            })
    }

    override fun onAcceptButtonClick(driverRequest: DriverRequest) {
        // Current, as the accept screen leaves it, so the tracker and home's checks see the trip.
        TransportUtils().setCurrentShipmentID(driverRequest.shipmentId.toString(), driverRequest.customerId.toString())
        // The whole request goes back as a parcel, so the caller gets all its fields without
        // reading Firebase again.
        setResult(Activity.RESULT_OK, Intent().putExtra("DATA", driverRequest))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
