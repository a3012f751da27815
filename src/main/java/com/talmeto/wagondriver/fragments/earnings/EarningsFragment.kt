/*
 * Shows a driver's earnings as a list grouped by day, with pull-to-refresh, through a view,
 * presenter and interactor chain. getEarnings sends the driver id to EarningsPresenter, which
 * forwards it to EarningsInteractor. The result comes back through the presenter to
 * onEarningsSuccess or onFailed on the main thread. A successful result stores the total in shared
 * preferences, stops the refresh spinner, builds a list with a header before each new day, and
 * installs a new adapter and sticky layout manager. getEarnings reads the fragment's view, so its
 * first call is made from onViewCreated.
 */
package com.talmeto.wagondriver.fragments.earnings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.adapter.EarningsAdapter
import com.talmeto.wagondriver.services.EarningResponse
import com.talmeto.wagondriver.services.ShipmentEarning
import com.talmeto.wagondriver.services.ShipmentEarningHeader
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TopSnappedStickyLayoutManager
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.showToast

class EarningsFragment: Fragment(), IEarningsView{
    /**
     * Built together with the fragment; the presenter keeps this fragment as the target of its
     * callbacks.
     */
    var mEarningsPresenter = EarningsPresenter(this)
    override fun onEarningsSuccess(data: EarningResponse) {
        try {
            // Only the first element of data is used, both for this total and for the shipment
            // list below.
            SharedPreferencesHelper(activity as Context).putString(Constants.SharedPrefs.TOTAL_EARNINGS, data.data!![0]?.total.toString())
            if(view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
            val mergedList: MutableList<ShipmentEarning> = ArrayList()
            // A date header is inserted whenever the day of the shipment changes
            for(earning in data.data!![0]?.shipmentEarning!!){
                // The first earning always gets a header.
                if(mergedList.size == 0){
                    mergedList.add(ShipmentEarningHeader(earning!!))
                }else if(earning!!.shipmentDate!!.split(" ")[0] != mergedList[mergedList.size -1].shipmentDate!!.split(" ")[0]){
                    mergedList.add(ShipmentEarningHeader(earning))
                }
                mergedList.add(earning)
            }

            // A result with no shipments shows the no-earnings notice instead of an empty list.
            if(mergedList.size == 0){
                view!!.findViewById<AppCompatTextView>(R.id.textViewNoEarnings).visibility = View.VISIBLE
            }else{
                view!!.findViewById<AppCompatTextView>(R.id.textViewNoEarnings).visibility = View.GONE
            }

            // A new adapter and layout manager are built for each result, so a refresh replaces
            // the list rather than adding to it; the layout manager is given the adapter.
            val mAdapter = EarningsAdapter(mergedList)
            val layoutManager = TopSnappedStickyLayoutManager(activity!!, mAdapter)
            view!!.findViewById<RecyclerView>(R.id.recyclerViewEarnings).layoutManager = layoutManager
            view!!.findViewById<RecyclerView>(R.id.recyclerViewEarnings).adapter = mAdapter
        }catch (e: Exception){
            // No earnings data, or no view any more: the refresh still ends, with the notice.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            view?.findViewById<AppCompatTextView>(R.id.textViewNoEarnings)?.visibility = View.VISIBLE
        }
    }

    override fun onFailed(msg: String) {
        // Shows the error as a toast and stops the spinner, leaving any list already on screen
        // unchanged.
        msg.showToast(activity!!)
        if(view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_earnings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads once when the view exists, then again on each pull-to-refresh.
        getEarnings()
        if(view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
                getEarnings()
            }
        }
    }

    fun getEarnings(){
        // Setting the spinner after sending the request still works, because the result is posted
        // to the main thread and cannot arrive before this method returns.
        mEarningsPresenter.getEarnings(TransportUtils().getDriverDetails()!!.driver_id)
        if(view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }
    }
}
