package com.talmeto.wagondriver.fragments.report_issue

import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest

/**
 * The outcome comes back through IReportView's onCompleted or onFailed.
 */
interface IReportPresenter {
    /**
     * imagePath is a local file, or "" when no photo was picked.
     */
    fun reportIssue(issueType: String, issue: String, imagePath: String, driverData: DriverData, driverRequest: DriverRequest)
}
