/*
 * Inherits getShipmentDetails(id) from the presenter contract and adds no members.
 */
package com.talmeto.wagondriver.activity.eraningsdetail

interface IEarningsDetailsInteractor : IEarningsDetailsPresenter{
}
