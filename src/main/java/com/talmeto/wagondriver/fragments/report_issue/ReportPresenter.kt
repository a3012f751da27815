/*
 * Passes each report from the view on to a ReportInteractor that it creates itself, and hands that
 * interactor's two outcomes straight back to the view, adding nothing either way.
 */
package com.talmeto.wagondriver.fragments.report_issue

import com.google.gson.JsonElement
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest

class ReportPresenter(var view: IReportView) : IReportPresenter, IReportInteractorListener {

    /**
     * Created with this presenter as its listener.
     */
    var mReportInteractor = ReportInteractor(this)

    override fun reportIssue(issueType: String, issue: String, imagePath: String, driverData: DriverData, driverRequest: DriverRequest) {
        mReportInteractor.reportIssue(issueType, issue, imagePath, driverData, driverRequest)
    }

    override fun onCompleted(jsonElement: JsonElement) {
        view.onCompleted(jsonElement)
    }

    override fun onFailed(msg: String) {
        view.onFailed(msg)
    }
}
