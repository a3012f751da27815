/*
 * Reads the driver's shipment node from Firebase once, keeps the default vehicle model's shipments
 * with a positive shipment id, and lists them. A tap marks that shipment as current and returns
 * it. Because the read happens only once, later changes in the node show only when the screen is
 * opened again.
 */
package com.talmeto.wagondriver.activity.on_going

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toIntOrZero

/**
 * The driver's shipments under driver_shipments/<vehicle_id>, as the home screen counts them;
 * the chosen one goes back to the home screen in "DATA".
 */
class OnGoingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_going)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        getOnGoingShipments()
    }

    private fun getOnGoingShipments() {
        showProgress()
        // The path is the driver_shipments base followed by the vehicle id. equalTo is given a
        // number, so only a model_id stored as a number can match, not one stored as text.
        FirebaseDatabase.getInstance().getReference(Constants.FireBasePaths.driver_shipments + TransportUtils().getDriverDetails()!!.vehicle_id)
            .orderByChild("model_id").equalTo(Constants.Defaults.VEHICLE_MODE_ID.toDouble())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    hideProgress()
                    // Children that can't be converted are dropped, and so are those with a null
                    // or empty id or one whose toIntOrZero value is not above 0.
                    val list = snapshot.children.mapNotNull { Commons.convertSnapshotIntoModel(it) }
                        .filter { it.shipmentId?.isEmpty() == false && it.shipmentId.toIntOrZero() > 0 }
                    val listView = findViewById<ListView>(R.id.listViewOnGoing)
                    // The labels and the click handler index the same filtered list, so a row's
                    // position maps straight to its shipment.
                    listView.adapter = ArrayAdapter(this@OnGoingActivity, android.R.layout.simple_list_item_1, list.map { label(it) })
                    listView.setOnItemClickListener { _, _, position, _ -> onShipmentSelected(list[position]) }
                    // The empty list is still set on the view before the message shows.
                    if (list.isEmpty()) {
                        getString(R.string.no_on_going_shipments_found).showToast(this@OnGoingActivity)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // A cancelled read only hides the progress: no list is set and no message is
                    // shown.
                    hideProgress()
                }
            })
    }

    private fun label(request: DriverRequest): String {
        // Gives "#id", then the pickup address and the drop address, each on its own line with its
        // HTML markup rendered as plain text, for example "#42\nMain St\n→ Port Rd".
        return "#${request.shipmentId}\n" +
                HtmlCompat.fromHtml(request.pickupAddress ?: "", 0) + "\n→ " +
                HtmlCompat.fromHtml(request.dropAddress ?: "", 0)
    }

    /**
     * The shipment's id and customer id are stored as text before the request goes back as a
     * parcel under "DATA", and the screen then closes.
     */
    private fun onShipmentSelected(request: DriverRequest) {
        // Current, as the accept screen leaves it, so the tracker and home's checks see the trip.
        TransportUtils().setCurrentShipmentID(request.shipmentId.toString(), request.customerId.toString())
        setResult(Activity.RESULT_OK, Intent().putExtra("DATA", request))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
