/*
 * Gives an interactor exactly IHomePresenter's request methods, adding none.
 */
package com.talmeto.wagondriver.fragments.home

interface IHomeInteractor : IHomePresenter
