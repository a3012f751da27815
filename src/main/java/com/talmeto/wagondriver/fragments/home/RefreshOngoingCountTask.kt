/*
 * Runnable that asks the presenter for the ongoing count, and throws if the presenter is null.
 */
package com.talmeto.wagondriver.fragments.home

class RefreshOngoingCountTask(private val parent: OpenRequestsTimerTask) : Runnable {
    override fun run() {
        parent.fragment.mHomePresenter!!.getOnGoingCount()
    }
}
