/*
 * Requests reviews for an id; results return through IRatingsView callbacks.
 */
package com.talmeto.wagondriver.activity.reviews

interface IRatingsPresenter {
    fun getReviews(id:Int)
}
