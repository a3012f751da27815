package com.talmeto.wagondriver.activity.open_requests

import com.talmeto.wagondriver.services.DriverRequest

interface AcceptButtonClickListener {
    fun onAcceptButton1(driverRequest: DriverRequest)
}
