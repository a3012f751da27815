/*
 * Fills each row of the open driver requests list with a map image of the pickup point, the
 * shipment label, address, distance, pickup time, shipment id and an accept button wired to the
 * listener. The adapter keeps the context of the last created row and hands it, with the location
 * and language flag, to ViewHolder.bind on every bind. Requests under 5 km show the accept button
 * at once. For farther ones, the button may be hidden behind a countdown until 40 seconds have
 * passed, measured from the pickup time.
 */
package com.talmeto.wagondriver.activity.open_requests

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.DateTimeManagement
import com.talmeto.wagondriver.utils.Utilities
import com.talmeto.wagondriver.utils.toIntDefault
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * the OpenRequestsAdapter to inflate the open driver requests
 */
class OpenRequestsAdapter(
    var yourLocation: String,
    var items: List<DriverRequest>,
    var listener: AcceptButtonClickListener,
    val isEnglish: Boolean
)
    : RecyclerView.Adapter<OpenRequestsAdapter.ViewHolder>() {

    /**
     * Set only in onCreateViewHolder, so it is assigned before any bind reads it.
     */
    private lateinit var mContext: Context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        mContext = parent.context
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_open_requests, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = items[position]
        // The same listener, location and language flag go to every row; only the request differs
        // by position.
        holder.bind(currentItem, listener, mContext,yourLocation,isEnglish)
    }

    /**
     * the viewHolder to hold the views of the [OpenRequestsAdapter]
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The countdown of the request this row shows; a row bound anew stops the one before.
        var timer: CountDownTimer? = null

        fun bind(driverRequest: DriverRequest, listener: AcceptButtonClickListener,
                 mContext: Context, yourLocation: String, isEnglish: Boolean) {
            // A recycled holder may still run the countdown of an earlier request, whose onFinish
            // would otherwise show the accept button on this row.
            timer?.cancel()
            Log.d("driverRequest","<>"+driverRequest.toString())
            // The image URL is built from yourLocation and the pickup point written as
            // "latitude,longitude".
            val stringURL = Utilities.generateImageUrlWithoutRoute(
                mContext,yourLocation,"${driverRequest.pickupLatitude},${driverRequest.pickupLongitude}")
            Log.d("eee img",stringURL)
            val picasso = Picasso.get().load(stringURL)
                .placeholder(R.drawable.dummy_maps)
            picasso.into(itemView.findViewById<ImageView>(R.id.mapIV))
            // Cleared first so a recycled row does not keep the previous request's label when the
            // checks below fail.
            itemView.findViewById<AppCompatTextView>(
                R.id.textViewIsMaster
            ).text = ""
            // The label is shown only when masterFlag reads as 1 and payableFlag is the string
            // "true" in any letter case.
            if (driverRequest.masterFlag!!.toIntDefault(1) == 1) {
                if (driverRequest.payableFlag!!.toBoolean())
                    itemView.findViewById<AppCompatTextView>(
                        R.id.textViewIsMaster
                    ).text = if(isEnglish) driverRequest.shipmentLabel else driverRequest.shipmentLabelAr
            }

            itemView.findViewById<AppCompatTextView>(
                R.id.textViewPickupLocation
            ).text=
                HtmlCompat.fromHtml(driverRequest.pickupAddress!!,0)

            // Formatted with three decimals in the default locale, e.g. "4.5" becomes "4.500 KM".
            itemView.findViewById<AppCompatTextView>(
                R.id.textViewDistance
            ).text= "${String.format("%.3f",driverRequest.distanceTotal!!.toDouble())} KM"

            itemView.findViewById<AppCompatTextView>(
                R.id.textViewBooked
            ).text=  driverRequest.pickupTime

            itemView.findViewById<AppCompatTextView>(
                R.id.textViewBookedId
            ).text= driverRequest.shipmentId.toString()

            itemView.findViewById<AppCompatButton>(R.id.buttonAccept).setOnClickListener {
                listener.onAcceptButtonClick(driverRequest)
            }
            // The distance is parsed from text again here, so a value that is not a number throws
            // here as it does above.
            if (driverRequest.distanceTotal!!.toDouble() < 5){
                itemView.findViewById<AppCompatButton>(R.id.buttonAccept).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.textViewTimer).visibility=View.GONE
            }else{
                val dateFormatP= SimpleDateFormat("yyyy-MM-dd,HH:mm:ss")
                val presentTime= Timestamp(DateTimeManagement().serverCalender.timeInMillis)
                val date=driverRequest.dateOfPickup+","+driverRequest.pickupTime
                var pickupDate: Date?=null
                try {
                    pickupDate=  dateFormatP.parse(date)
                }catch (e:Exception){ }
                // If parsing failed, the pickup time falls back to the present server time. The
                // difference is then near zero and the full 40-second wait runs.
                var pickUpTime=Timestamp(DateTimeManagement().serverCalender.timeInMillis)
                if (pickupDate!=null)
                    pickUpTime=Timestamp(pickupDate.time)

                // elapsed time since pickup, reduced to minutes and seconds within the hour
                val diff=presentTime.time-pickUpTime.time
                // Whole hours are dropped. A difference of 3,725,000 ms gives 3725 s, minutes 2
                // and remainingSeconds 5, so totalTime is 125 and the button shows. A difference
                // of 10,000 ms gives totalTime 10 and a 30-second countdown.
                val seconds=(diff).toInt()/1000
                val minutes= (seconds % 3600) / 60
                val remainingSeconds = seconds % 3600 % 60
                // This is just 40 as a Long; totalTime is widened to Long in the comparison and in
                // the countdown length.
                val timeFrame=TimeUnit.SECONDS.toSeconds(40)
                val totalTime = (minutes * 60) + remainingSeconds
                if (totalTime < timeFrame) {
                    itemView.findViewById<AppCompatButton>(R.id.buttonAccept).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.textViewTimer).visibility = View.VISIBLE
                    // The timer is kept in the holder so the next bind of this row can cancel it.
                    // Ticks come every 1000 ms.
                    timer = object : CountDownTimer((timeFrame - (totalTime)) * 1000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // The countdown is shown as minutes and seconds within the hour;
                            // 29,000 ms left reads "Available in : 00:29".
                            itemView.findViewById<AppCompatTextView>(R.id.textViewTimer).text =
                                "Available in : " + String.format(
                                    "%02d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                                    ),
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                    )
                                )
                        }

                        // When the wait ends, the button takes the timer text's place, the same
                        // end state as a request that needs no wait.
                        override fun onFinish() {
                            itemView.findViewById<AppCompatButton>(R.id.buttonAccept).visibility =
                                View.VISIBLE
                            itemView.findViewById<AppCompatTextView>(R.id.textViewTimer).visibility =
                                View.GONE
                        }
                    }.start()
                } else {
                    // Requests already past the 40-second window skip the countdown entirely.
                    itemView.findViewById<AppCompatButton>(R.id.buttonAccept).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.textViewTimer).visibility =
                        View.GONE
                }
            }
        }
    }
}
