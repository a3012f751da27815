/*
 * Shows shipment earnings grouped under date headers, for a sticky-headers layout. getItemViewType
 * compares each item's date (the text before the first space) with the previous item's date to
 * choose header or row. onCreateViewHolder and onBindViewHolder then build and bind the matching
 * holder. An item that starts a new date is drawn as a header showing that date. Headers appear
 * wherever the date changes, so grouping depends on the list's order.
 */
package com.talmeto.wagondriver.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.eraningsdetail.EarningsDetailActivity
import com.talmeto.wagondriver.services.ShipmentEarning
import com.talmeto.wagondriver.utils.formatPrice

class EarningsAdapter(
    var data: List<ShipmentEarning?>?
) : RecyclerView.Adapter<EarningsAdapter.ViewHolder>(), StickyHeaderHandler {
    /**
     * Set in onCreateViewHolder from the parent, so it is assigned before any row's click listener
     * can run.
     */
    lateinit var mContext:Context
    /**
     * Returns the same list the adapter displays; throws if data is null.
     */
    override fun getAdapterData(): List<Any?> {
        return data!!
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class HeaderViewHolder(itemView: View) : EarningsAdapter.ViewHolder(itemView) {
        var dateTextView: TextView = itemView.findViewById(R.id.textViewHeader)
        fun bind(shipmentEarning: ShipmentEarning?) {
            // Shows the text before the first space, or the whole string if it has no space.
            dateTextView.text = shipmentEarning!!.shipmentDate!!.split(" ")[0]
        }
    }

    inner class ChildViewHolder(itemView: View) : EarningsAdapter.ViewHolder(itemView) {
        var pickupTextView: TextView = itemView.findViewById(R.id.textViewEarningPickup)
        var dropTextView: TextView = itemView.findViewById(R.id.textViewEarningDrop)
        var priceTextView: TextView = itemView.findViewById(R.id.textViewEarningPrice)

        fun bind(shipmentEarning: ShipmentEarning?) {
            // Addresses are parsed as HTML in legacy mode, so any markup in them is rendered
            // rather than shown as raw text.
            dropTextView.text =
                HtmlCompat.fromHtml(shipmentEarning!!.dropAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            pickupTextView.text = HtmlCompat.fromHtml(
                shipmentEarning.pickupAddress!!,
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            priceTextView.text = formatPrice(shipmentEarning.earnings.toString())

            // Opens the detail screen with the shipment's id under the "ID" extra.
            itemView.setOnClickListener {
                mContext.startActivity(
                    Intent(
                        mContext,
                        EarningsDetailActivity::class.java
                    ).putExtra("ID", shipmentEarning.shipmentId)
                )

            }
        }
    }

    /**
     * The layout and holder type follow getItemViewType: 0 gives an earning row, and anything else
     * gives a header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder: ViewHolder
        mContext=parent.context
        if (viewType == 0) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_view_earnings, parent, false)
            viewHolder = ChildViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_view_earnings_header, parent, false)
            viewHolder = HeaderViewHolder(view)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return data!!.size
    }

    // 1 = date header (first item or a new day), 0 = earning row
    override fun getItemViewType(position: Int): Int {
        return if (position == 0){
            1
        }else{
            // Example: items dated d1, d1, d2 get types 1, 0, 1, because only the third item's
            // date differs from the one before it.
            if(data!![position - 1]?.shipmentDate!!.split(" ")[0]!= data!![position]!!.shipmentDate!!.split(" ")[0])
                1
            else
                0
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        when (holder) {
            is ChildViewHolder -> {
                holder.bind(data!![position])
            }
            is HeaderViewHolder -> {
                holder.bind(data!![position])
            }
        }
    }
}
