/*
 * Receives the fetch outcome: the parsed response or a failure message.
 */
package com.talmeto.wagondriver.activity.reviews

import com.talmeto.wagondriver.services.ReviewsResponse

    interface IRatingsView {

        fun onReviewsSuccess(reviewsResponse: ReviewsResponse)
        fun onFailed(msg: String)

    }
