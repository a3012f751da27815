/*
 * The outcome of a report: the server's raw JSON, or an error text.
 */
package com.talmeto.wagondriver.fragments.report_issue

import com.google.gson.JsonElement

interface IReportView {
    fun onCompleted(jsonElement: JsonElement)
    fun onFailed(msg: String)
}
