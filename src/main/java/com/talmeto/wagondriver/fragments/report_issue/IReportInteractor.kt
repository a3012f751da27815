/*
 * The same reportIssue contract as the presenter, implemented by ReportInteractor.
 */
package com.talmeto.wagondriver.fragments.report_issue

interface IReportInteractor : IReportPresenter
