/*
 * Presents an incoming shipment request as a 60-second dialog that the driver must answer. It
 * reads a DriverRequest from the JSON "DATA" extra, records its shipment ID as pending through
 * TransportUtils, vibrates once and starts watching the battery. A CountDownTimer drives the
 * circular progress bar and the seconds label. The dialog ends only by accept (RESULT_OK, with the
 * shipment and customer stored as current), by reject, or by timeout (both RESULT_CANCELED). The
 * pending ID is cleared on every one of these paths.
 */
package com.talmeto.wagondriver.activity.accept

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.fragments.home.HomePresenter
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.formatPrice
import com.talmeto.wagondriver.utils.screenWidth
import com.talmeto.wagondriver.utils.showToast
import com.talmeto.wagondriver.utils.toIntOrZero
import com.talmeto.wagondriver.utils.TransportUtils

import kotlinx.android.synthetic.main.activity_new_pickup_dialog.*

class AcceptDialogActivity : BaseActivity() {

    var mDriverRequest: DriverRequest? = null
    var mHomePresenter: HomePresenter? = null
    // Both hold -1 until the first battery broadcast arrives.
    var level:Int = -1
    var status:Int = -1
    var mTimer: CountDownTimer? = null


    // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver runs once as soon as it is
    // registered with the current battery state, and again on later changes.
    val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            // A level of 20 or below shows the toast unless the phone is charging.
            if(level <= 20 && status !=  BatteryManager.BATTERY_STATUS_CHARGING){
                showToast(getString(R.string.plugin_charger_and_accept),this@AcceptDialogActivity)
            }
        }
    }

    // setContentView must come before initViews, because the synthetic view properties resolve
    // against this layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_pickup_dialog)
        // The "DATA" extra must hold a DriverRequest as JSON; if it is missing, the !! below
        // throws.
        mDriverRequest =
            Gson().fromJson(intent.getStringExtra("DATA"), DriverRequest::class.java)
        Log.v("mDriverRequest", ".." + (mDriverRequest!!.shipmentId.toString()))
        initViews()
        TransportUtils().setShipmentRequestID(mDriverRequest!!.shipmentId.toString())
        checkBattery();
        vibratePhone();

    }

    // The device vibrates once for 500 ms. VibrationEffect exists only from API 26, so older
    // devices use the plain duration overload.
    private fun vibratePhone() {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(500)
        }
    }

    // The receiver is registered only here, from onCreate, and is removed in onPause.
    private fun checkBattery() {
        registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private fun initViews() {

        // The progress circle is sized to two thirds of the screen width, for example 1080 / 1.5 =
        // 720 px on each side.
        progressBar.layoutParams.width = (screenWidth(this).toDouble() / 1.5).toInt()
        progressBar.layoutParams.height = (screenWidth(this).toDouble() / 1.5).toInt()

        // The timer ticks every 50 ms for 60 s. Progress is millisUntilFinished / 50, so 45000 ms
        // left gives progress 900 and a label of "45 s".
        mTimer = object : CountDownTimer(60000, 50) {

            override fun onTick(millisUntilFinished: Long) {
                val timeLeft = (millisUntilFinished / 1000).toInt()
                // This check matches every tick during the 30th second, about twenty of them, and
                // it replaces any orange drawable set below with red.
                if (timeLeft == 30) progressBar.progressDrawable =
                    ContextCompat.getDrawable(this@AcceptDialogActivity, R.drawable.circle_progress_bar_red)
                progressBar.progress = (millisUntilFinished / 50).toInt()

                textViewTimer.text = "$timeLeft s"
            }

            // A timeout is treated the same as a rejection.
            override fun onFinish() {
                setResult(Activity.RESULT_CANCELED)
                TransportUtils().clearShipmentRequestID()
                finish()
            }
        }.start()

        // The pending request ID is cleared before the shipment and customer are stored as
        // current.
        buttonAcceptNow.setOnClickListener {
            TransportUtils().clearShipmentRequestID()
            TransportUtils().setCurrentShipmentID(mDriverRequest!!.shipmentId.toString(),mDriverRequest!!.customerId.toString())
            setResult(RESULT_OK)
            finish()
        }

        buttonRejectNow.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            TransportUtils().clearShipmentRequestID()
            finish()
        }

        // helpCount must not be null, or the !! throws. Above zero, it is shown as a label.
        if (mDriverRequest?.helpCount!!.toIntOrZero() > 0) {
            textViewExtraHelp.visibility = View.VISIBLE
            textViewExtraHelp.text = (getString(R.string.extra_help) + " : " + (mDriverRequest?.helpCount).toString())
        }

        // Only a pick_pay value of 1 shows the amount and tints the progress bar orange until the
        // 30-second mark.
        if (mDriverRequest?.pick_pay!!.toIntOrZero() == 1) {
            textViewPickAndPay.visibility = View.VISIBLE
            textViewPickAndPay.text =
                (getString(R.string.pick_and_pay) + " : " + formatPrice((mDriverRequest?.pick_pay_amount).toString()))
            progressBar.progressDrawable =
                ContextCompat.getDrawable(this, R.drawable.circle_progress_bar_orange)
        }
    }

    override fun onPause() {
        super.onPause()
        // The exception is swallowed because unregistering a receiver that is not registered
        // throws.
        try {
            unregisterReceiver(mBatInfoReceiver)
        } catch (e: Exception) {

        }
    }

    // An answer before the timeout ends the countdown with the screen.
    override fun onDestroy() {
        super.onDestroy()
        mTimer?.cancel()
    }

    // Back is ignored, so the dialog cannot be dismissed without answering or waiting out the
    // timer.
    override fun onBackPressed() {

    }

    companion object {
        var REJECTED = 5
    }
}
