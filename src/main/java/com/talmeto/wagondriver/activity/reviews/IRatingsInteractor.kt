/*
 * Interactor contract: the presenter's getReviews(id) request, with nothing added.
 */
package com.talmeto.wagondriver.activity.reviews

interface IRatingsInteractor:IRatingsPresenter
