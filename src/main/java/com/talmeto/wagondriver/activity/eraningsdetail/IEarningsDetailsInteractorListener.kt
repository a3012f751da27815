/*
 * Reuses the view callbacks, so the interactor reports results in the same shape.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

interface IEarningsDetailsInteractorListener : IEarningsDetailsView{
}
