/*
 * Delays the rating-closed notice by 500 ms, after which CustomerRatingDelayedRunnable passes it
 * on to the fragment's home listener.
 */
package com.talmeto.wagondriver.fragments.home

import android.os.Handler

import com.talmeto.wagondriver.activity.home.HomeListner

class CustomerRatingHomeListener(val fragment: HomeFragment) : HomeListner {
    override fun onRatingDialogClosed() {
        Handler().postDelayed(CustomerRatingDelayedRunnable(this), 500)
    }

}
