/*
 * Callbacks the interactor sends its listener, identical to IRatingsView's.
 */
package com.talmeto.wagondriver.activity.reviews

interface IRatingsInteractorListener:IRatingsView
