/*
 * Shows each scheduled shipment from a ScheduledResponse as a list row with its pickup address,
 * its distance from the driver and its booked date and time. The activity builds one adapter per
 * loaded response. Each row's accept button passes that row's ScheduledData to the
 * ScheduledListener the adapter was given. Rows read item.data directly, so assigning a new item
 * without a notify call leaves the shown rows unchanged.
 */
package com.talmeto.wagondriver.activity.scheduled_requests

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.fragments.home.HomeFragment
import com.talmeto.wagondriver.services.ScheduledData
import com.talmeto.wagondriver.services.ScheduledResponse
import com.talmeto.wagondriver.utils.distance

class ScheduledRequestAdapter(
    var item: ScheduledResponse,
    val listener: ScheduledListener
) :
    RecyclerView.Adapter<ScheduledRequestAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.list_item_open_requests, parent, false))
    }

    /**
     * A null data list throws here. An empty list gives zero rows, and the activity then shows its
     * own no-shipments toast.
     */
    override fun getItemCount() = item.data!!.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(item.data!![position], listener)

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(scheduledData: ScheduledData?, listener: ScheduledListener) {
            val textViewPickup: AppCompatTextView = itemView.findViewById(R.id.textViewPickupLocation)
            // The pickup address is parsed as HTML, so tags in it are rendered rather than shown.
            // A null row or address throws.
            textViewPickup.text =
                HtmlCompat.fromHtml(scheduledData!!.pickupAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val textViewDistance: AppCompatTextView = itemView.findViewById(R.id.textViewDistance)
            // Measures from the last location held statically by HomeFragment to the row's pickup
            // coordinates. This throws if HomeFragment has no location yet or if either pickup
            // coordinate is missing.
            textViewDistance.text =
                "${distance(HomeFragment.mLastLocation!!.latitude, HomeFragment.mLastLocation!!.longitude, scheduledData.pickupLatitude!!.toDouble(), scheduledData.pickupLongitude!!.toDouble()).toString()} KM"
            val textViewBooked: AppCompatTextView = itemView.findViewById(R.id.textViewBooked)
            // Date and time are joined with one space. If either is null, Kotlin string
            // concatenation writes null in its place.
            textViewBooked.text = scheduledData.scheduledDate + " " + scheduledData.scheduledTime
            val buttonAccept: AppCompatButton = itemView.findViewById(R.id.buttonAccept)
            // The click listener is set again on every bind and replaces the old one, so a
            // recycled row accepts the shipment it currently shows.
            buttonAccept.setOnClickListener {
                listener.acceptedListener(scheduledData)
            }

        }
    }
}
