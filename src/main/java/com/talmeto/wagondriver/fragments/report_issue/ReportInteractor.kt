/*
 * Does the report's work: when a photo was picked it is first uploaded to the REPORT_ISSUE bucket,
 * then one reportIssue request sends the driver id, the prefixed text and the image URL, or ""
 * when there is no photo. An upload failure, a request error and the request's answer all reach
 * the listener. The upload task starts with execute() and calls back when it is done.
 */
package com.talmeto.wagondriver.fragments.report_issue

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.AmazonUploadTask
import com.talmeto.wagondriver.utils.Constants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReportInteractor(var listener: IReportInteractorListener) : IReportInteractor {

    /**
     * A picked photo is uploaded first and its URL sent with the report; without one the report
     * goes out with no images.
     */
    override fun reportIssue(issueType: String, issue: String, imagePath: String, driverData: DriverData, driverRequest: DriverRequest) {
        // The endpoint has no shipment or type field, so both lead the issue text.
        val text = "#${driverRequest.shipmentId} $issueType: $issue"
        // For example, shipment 42, type "Damage" and issue "box torn" give the text "#42 Damage:
        // box torn".
        if (imagePath.isEmpty()) {
            sendReport(driverData.driver_id.toString(), text, "")
        } else {
            AmazonUploadTask(arrayListOf(imagePath), object : AmazonUploadTask.AmazonUploadTaskListener {
                override fun uploadTaskSuccess(mUrlList: ArrayList<String>) {
                    // Only one path is uploaded, so only the first URL is sent.
                    sendReport(driverData.driver_id.toString(), text, mUrlList[0])
                }

                override fun uploadTaskFailed(mMessage: String) {
                    listener.onFailed(mMessage)
                }
            }, Constants.Bucket.REPORT_ISSUE).execute()
        }
    }

    private fun sendReport(id: String, issue: String, images: String) {
        // The request runs on the io scheduler and its results come back on the main thread, where
        // the listener is called.
        WagonServices.create(WagonApplication.instance).reportIssue(id, issue, images)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                listener.onCompleted(it)
            }, {
                listener.onFailed(it.localizedMessage ?: it.toString())
            })
    }
}
