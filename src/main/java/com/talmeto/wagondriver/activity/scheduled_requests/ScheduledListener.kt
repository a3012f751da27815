/*
 * Callback the scheduled-requests list uses to report which shipment the driver accepted.
 */
package com.talmeto.wagondriver.activity.scheduled_requests

import com.talmeto.wagondriver.services.ScheduledData

interface ScheduledListener {
    fun acceptedListener(data: ScheduledData)
}
