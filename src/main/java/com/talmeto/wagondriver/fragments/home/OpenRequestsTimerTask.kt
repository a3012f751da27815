/*
 * On each tick, this timer task moves work off the timer thread by posting three UI-thread
 * runnables in order: the open request count, the ongoing count, then the ongoing shipment check.
 */
package com.talmeto.wagondriver.fragments.home

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils

import java.util.TimerTask

class OpenRequestsTimerTask(val fragment: HomeFragment) : TimerTask() {
    override fun run() {
        ThreadUtils.runOnUiThread(RefreshOpenRequestCountTask(this))
        ThreadUtils.runOnUiThread(RefreshOngoingCountTask(this))
        ThreadUtils.runOnUiThread(CheckOngoingShipmentsTask(this))
    }
}
