/*
 * Scans a QR code with the camera and asks the server to accept the shipment it names for the
 * stored driver and vehicle. On acceptance it stores that shipment as current and restarts at
 * HomeActivity. The camera runs between onResume and onPause and hands each decode to
 * handleResult, which parses the JSON and calls acceptShipment. Parse or network failures show a
 * toast and resume the preview, so scanning continues. A code typed in EnterQrCodeManuallyFragment
 * takes a separate path: onSuccess returns it to the caller as the CODE extra with RESULT_OK and
 * does not contact the server.
 */
package com.talmeto.wagondriver.activity.qrcode

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.google.zxing.Result
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.driverDetails
import com.talmeto.wagondriver.utils.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject

class QRCodeScannerActivity : BaseActivity(), ZXingScannerView.ResultHandler ,QRCodeListener{
    /**
     * Only a caller that started this activity for a result receives the code; onBackPressed is
     * then used to leave the scanner.
     */
    override fun onSuccess(code: String) {
        val intent = Intent()
        intent.putExtra("CODE", code);
        setResult(RESULT_OK, intent)
        onBackPressed()
    }

    /**
     * The scanned text must be JSON with "shipment_id" and "customer_id"; non-JSON, a missing key
     * or absent driver details are caught, nothing is accepted and scanning goes on.
     */
    override fun handleResult(rawResult: Result?) {
        if (rawResult!=null){
            try {
                // Example: text {"shipment_id":42,"customer_id":7} gives code "42" and customerID
                // "7", since get returns the raw value and toString turns it into text.
                val jsonObject=JSONObject(rawResult.text)
                val code=jsonObject.get("shipment_id").toString()
                val customerID=jsonObject.get("customer_id").toString()
                acceptShipment(code,customerID ,TransportUtils().driverDetails!!)
            }catch (e:Exception){
                showToast(getString(R.string.invalid_qr_code), this)
                // The scanner view pauses after delivering a result, so the preview is resumed
                // here to scan again.
                findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.resumeCameraPreview(this)
            }


        }

    }
       private fun acceptShipment(shipment_id: String,customer_id:String, driverDetails: DriverData) {
        showProgress()
        // The request runs on the IO scheduler and its callbacks return on the main thread, where
        // the progress view, toasts and scanner view are touched.
        WagonServices.create(WagonApplication.instance).acceptShipment(shipment_id,customer_id,driverDetails.driver_id,driverDetails.vehicle_id,1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                hideProgress()
                val status = it.asJsonObject.get("status")
                // Status "2" stops here without navigating; the scanner stays open and scans again.
                if (status.asString == "2"){
                    showToast(getString(R.string.not_authorised), this)
                    findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.resumeCameraPreview(this)
                    return@subscribe
                }
                try {
                    // A "0" status shows the server's message and still continues to
                    // onAcceptCompleted; a missing message is swallowed by the empty catch.
                    if (it.asJsonObject.get("status").asString == "0"){
                        Toast.makeText(this,it.asJsonObject.get("message").asString,Toast.LENGTH_LONG)
                            .show()
                    }
                } catch (e: Exception) {
                }
                onAcceptCompleted(shipment_id,customer_id)
            }, {
                hideProgress()
                showToast(it.localizedMessage ?: it.toString(), this)
                findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.resumeCameraPreview(this)
            })
    }
    /**
     * Clears the stored request id, stores the accepted shipment and customer as current, then
     * opens HomeActivity; finishAffinity closes this activity and those below it in the task, so
     * Back does not return to the scanner.
     */
    private fun onAcceptCompleted(shipmentRequestID:String,customerID: String) {
        TransportUtils().clearShipmentRequestID()
        TransportUtils().setCurrentShipmentID(shipmentRequestID,customerID)
        startActivity(Intent(this,HomeActivity::class.java))
        finishAffinity()
    }
 override   fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
     setContentView(R.layout.activity_qr_code_scanner)
     // A code that can't be scanned is typed in the bottom sheet; it comes back through onSuccess.
     findViewById<AppCompatTextView>(R.id.textViewEnterManually).setOnClickListener {
         EnterQrCodeManuallyFragment().show(supportFragmentManager, "enter_code")
     }

    }

    /**
     * The handler is registered before the camera starts, and onPause stops the camera, so it is
     * held only while this screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.setResultHandler(this)
        findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.startCamera()



    }

    override fun onPause() {
        super.onPause()
        findViewById<ZXingScannerView>(R.id.zxingScannerView)!!.stopCamera()
    }
}
