/*
 * Shows one shipment's earning. onCreate shows the progress overlay and asks a presenter for the
 * details, and each view callback hides the overlay, then either fills the text views or shows a
 * toast.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.talmeto.models.response.ShipmentDetailsResponse
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.utils.formatPrice
import com.talmeto.wagondriver.utils.showToast

/**
 * The details of one earning's shipment, loaded by the shipment id in the "ID" extra.
 */
class EarningsDetailActivity : BaseActivity(), IEarningsDetailsView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        showProgress()
        // A missing "ID" extra is passed on as an empty string.
        EarningsDetailPresenter(this).getShipmentDetails(intent.getStringExtra("ID") ?: "")
    }

    override fun onCompleted(data: ShipmentDetailsResponse) {
        hideProgress()
        // Only the first shipment is shown. A null or empty list shows the answer's message
        // instead, or nothing when that message is null as well.
        val details = data.data?.firstOrNull()
        if (details == null) {
            data.message?.showToast(this)
            return
        }
        findViewById<TextView>(R.id.textViewBookingId).text = details.shipmentId
        findViewById<TextView>(R.id.textViewDate).text = details.shipmentDate
        // Addresses may carry HTML markup, so they are rendered with fromHtml, and a null address
        // shows as empty text.
        findViewById<TextView>(R.id.textViewFrom).text = HtmlCompat.fromHtml(details.pickupAddress ?: "", 0)
        findViewById<TextView>(R.id.textViewTo).text = HtmlCompat.fromHtml(details.dropAddress ?: "", 0)
        findViewById<TextView>(R.id.textViewName).text = details.customerName
        // A null distance leaves the view empty, and "12.5" becomes "12.5 KM".
        findViewById<TextView>(R.id.textViewDistance).text = details.distance?.let { "$it KM" }
        findViewById<TextView>(R.id.textViewPaymentMethod).text = details.paymentMethod
        findViewById<TextView>(R.id.textViewAmount).text = details.amount?.formatPrice()
        findViewById<TextView>(R.id.textViewEarningPrice).text = details.earnings?.formatPrice()
    }

    override fun onFailed(msg: String) {
        hideProgress()
        msg.showToast(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
