/*
 * Lists the stored driver's reviews. onCreate sets up the toolbar and list, shows progress and
 * asks a RatingsPresenter for reviews by driver_id. The presenter then calls back onReviewsSuccess
 * or onFailed on the main thread, and each of these hides the progress.
 */
package com.talmeto.wagondriver.activity.reviews

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.ReviewsResponse
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.driverDetails
import com.talmeto.wagondriver.utils.showToast

class RatingsActivity :BaseActivity(),IRatingsView{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ratings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        title=""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_action_back)
        showProgress()
        findViewById<RecyclerView>(R.id.recyclerViewReviews).apply {
            layoutManager= LinearLayoutManager(this@RatingsActivity,)
        }

        // driverDetails!! throws if no driver details are stored, so they must exist before this
        // screen opens.
        RatingsPresenter(this).getReviews(TransportUtils().driverDetails!!.driver_id)
    }

    override fun onReviewsSuccess(reviewsResponse: ReviewsResponse) {
        hideProgress()
        try{
            // A null list shows the empty label and then throws at data!!, which is caught below,
            // so no adapter is set; an empty list shows the label with an empty adapter.
            if (reviewsResponse.data==null || reviewsResponse.data!!.isEmpty()){
                findViewById<AppCompatTextView>(R.id.textViewNoReviews).visibility= View.VISIBLE
            }
            findViewById<RecyclerView>(R.id.recyclerViewReviews).apply {
                adapter=ReviewsAdapter(reviewsResponse.data!!.reversed())
            }
        }catch (e:Exception){}
        // The server's message is toasted whenever present, on success too.
        if(reviewsResponse.message!=null){
            showToast(reviewsResponse.message!!,this)
        }

    }

    override fun onFailed(msg: String) {
        hideProgress()

    }
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
