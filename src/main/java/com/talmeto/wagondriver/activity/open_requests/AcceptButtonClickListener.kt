/*
 * Callback through which OpenRequestsActivity receives the accepted request.
 */
package com.talmeto.wagondriver.activity.open_requests

import com.talmeto.wagondriver.services.DriverRequest

interface AcceptButtonClickListener {
    fun onAcceptButtonClick(driverRequest: DriverRequest)
}
