/*
 * Forwards getReviews to its own RatingsInteractor and, as that interactor's listener, relays
 * success and failure unchanged to the view.
 */
package com.talmeto.wagondriver.activity.reviews

import com.talmeto.wagondriver.services.ReviewsResponse

class RatingsPresenter(val view:IRatingsView):IRatingsPresenter,IRatingsInteractorListener{
    override fun onReviewsSuccess(reviewsResponse: ReviewsResponse) {
        view.onReviewsSuccess(reviewsResponse)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }
    var mRatingsInteractor:RatingsInteractor = RatingsInteractor(this)
    override fun getReviews(id: Int) {
        mRatingsInteractor.getReviews(id)
    }
}
