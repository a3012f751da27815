/*
 * The view's two callbacks, through which ReportInteractor reports back to ReportPresenter.
 */
package com.talmeto.wagondriver.fragments.report_issue

interface IReportInteractorListener : IReportView
