/*
 * Shared Rx error consumer that ignores every throwable it receives.
 */
package com.talmeto.wagondriver.fragments.home

import io.reactivex.functions.Consumer

object PickupErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
