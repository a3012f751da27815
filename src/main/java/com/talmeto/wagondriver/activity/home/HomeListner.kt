package com.talmeto.wagondriver.activity.home

/**
 * Told when a shipment has been completed and its rating dialog closed.
 */
interface HomeListner {
    /**
     * The host activity implements this and rebuilds its pages.
     */
    fun onRatingDialogClosed()
}
