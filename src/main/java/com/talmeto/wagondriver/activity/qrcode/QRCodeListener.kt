/*
 * Callback through which the manual entry sheet hands over a code.
 */
package com.talmeto.wagondriver.activity.qrcode

interface QRCodeListener {
    fun onSuccess(code:String)
}
