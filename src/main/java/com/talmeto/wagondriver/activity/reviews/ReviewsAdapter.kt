/*
 * Shows each Reviews item as one list_item_reviews row in a RecyclerView, in the order of the list
 * it is given. The item count is the list size, and each row's rating bar, date, customer name and
 * comment are filled from the item at that row's position.
 */
package com.talmeto.wagondriver.activity.reviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.services.Reviews
import com.willy.ratingbar.ScaleRatingBar

class ReviewsAdapter(var reviewList:List<Reviews>):RecyclerView.Adapter<ReviewsAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_reviews, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return reviewList.count()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(reviewList!![position])
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(reviews: Reviews){
            // rating!! throws if a review has no rating; toFloat turns a rating of 4 into 4.0 for
            // the bar.
            itemView.findViewById<ScaleRatingBar>(R.id.ratingBarProfile).rating=reviews.rating!!.toFloat()
            itemView.findViewById<AppCompatTextView>(R.id.textViewDate).text=reviews.shipmentOn
            itemView.findViewById<AppCompatTextView>(R.id.textViewName).text=reviews.customer
            itemView.findViewById<AppCompatTextView>(R.id.textViewComment).text=reviews.comment
        }
    }

}
