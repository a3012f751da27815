/*
 * Tells the fragment's home listener that the rating dialog closed, and skips this when no
 * listener is set.
 */
package com.talmeto.wagondriver.fragments.home

class CustomerRatingDelayedRunnable(private val listener: CustomerRatingHomeListener) : Runnable {
    override fun run() {
        listener.fragment.homeListener?.onRatingDialogClosed()
    }

}
