/*
 * Screen where a driver enters a 4-digit OTP, confirms it, or asks for a new one once a two-minute
 * countdown ends. It reads CODE, PHONE, latitude and longitude from its launching intent and
 * passes them to a new OTPPresenter on each click, acting itself as the OTPView. A successful
 * verification leads, depending on the driver's approval and vehicle fields, to the home screen,
 * the vehicle details screen or a pending-approval message.
 */
package com.talmeto.wagondriver.activity.otp

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.google.gson.Gson
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.add_vehicle_details.AddVehicleActivity
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ResendOTPResponse
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.TransportUtils
import com.talmeto.wagondriver.utils.hideButtonRevealAnim
import com.talmeto.wagondriver.utils.showButtonRevealAnim
import com.talmeto.wagondriver.utils.showToast

class OtpVerificationActivity : BaseActivity(), OTPView {

    /**
     * Built in initViews, restarted after each successful resend and cancelled in onDestroy.
     */
    var timer: CountDownTimer? = null
    override fun onResendOTPCompleted(data: ResendOTPResponse) {
        hideProgress()
        // Resend stays disabled until the restarted countdown's onFinish enables it again.
        findViewById<AppCompatTextView>(R.id.textViewResendOTP).isEnabled = false
        timer?.start()
    }

    override fun showProgressView() {
        // The PIN field is locked while verification runs; hideProgressView reverses both steps.
        findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).hideButtonRevealAnim()
        findViewById<AppCompatEditText>(R.id.pinView).isEnabled = false
    }

    override fun hideProgressView() {

        hideProgress()
        findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).showButtonRevealAnim()
        findViewById<AppCompatEditText>(R.id.pinView).isEnabled = true

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        initViews()
    }

    private fun initViews() {
        findViewById<AppCompatTextView>(R.id.textViewNumber).text =
            getString(R.string.we_have_sent_4_digit_otp_to_the_number) + " " + intent.getStringExtra(
                "PHONE"
            )

        findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).setOnClickListener {
            // Only a 4-digit entry is sent, and the CODE, PHONE, latitude and longitude extras
            // must be present or the !! assertions throw.
            if (findViewById<AppCompatEditText>(R.id.pinView).text!!.length == 4) {
                val presenter = OTPPresenter()
                presenter.verifyOTP(
                    intent.getStringExtra("CODE")!!,
                    intent.getStringExtra("PHONE")!!,
                    findViewById<AppCompatEditText>(R.id.pinView).text.toString(),
                    intent.getStringExtra("latitude")!!,
                    intent.getStringExtra("longitude")!!,
                    this,
                    this
                )
            } else {
                showToast(getString(R.string.enter_a_valid_otp), this)
            }
        }

        findViewById<AppCompatEditText>(R.id.pinView).setOnEditorActionListener { view, i, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || i == EditorInfo.IME_ACTION_DONE) {
                if (findViewById<AppCompatEditText>(R.id.pinView).text!!.length == 4) {
                    findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).performClick()
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs.
            return@setOnEditorActionListener false
        }

        // Replaced by the resend listener set below
        findViewById<AppCompatTextView>(R.id.textViewResendOTP).setOnClickListener {


        }

        // 120000 ms in total with 1000 ms ticks; each tick shows mm:ss, e.g. 95000 ms gives
        // 95000/60000 = 1 and 95000%60000/1000 = 35, so 01:35.
        timer = object : CountDownTimer(120000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                findViewById<AppCompatTextView>(R.id.textViewResendOTP).text = String.format(
                    "%02d",
                    millisUntilFinished / 60000
                ) + ":" + String.format("%02d", millisUntilFinished % 60000 / 1000)
            }

            override fun onFinish() {
                // When the wait ends, the label goes back to the resend text and becomes
                // clickable.
                findViewById<AppCompatTextView>(R.id.textViewResendOTP).text =
                    getString(R.string.resend_otp)
                findViewById<AppCompatTextView>(R.id.textViewResendOTP).isEnabled = true
            }
        }
        timer!!.start()
        findViewById<AppCompatTextView>(R.id.textViewResendOTP).setOnClickListener {
            // This progress ends in onResendOTPCompleted on success or in onFailed on error.
            showProgress()
            val presenter = OTPPresenter()
            presenter.resendOTP(
                intent.getStringExtra("CODE")!!,
                intent.getStringExtra("PHONE")!!,
                this,
                this
            )
        }
    }

    override fun onCompleted(data: LoginResponse) {
        // Only the first entries of data and driver_data are read; when all three fields are
        // nonzero, the token and driver details are saved and home replaces the whole task.
        if (data.data[0].driver_data[0].approved != 0 && data.data[0].driver_data[0].model_id != 0 && data.data[0].driver_data[0].vehicle_id != 0) {
            TransportUtils().setToken(data.data[0].api_token)
            TransportUtils().setDriverDetails(data.data[0].driver_data[0])
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else if (data.data[0].driver_data[0].model_id == 0 || data.data[0].driver_data[0].vehicle_id == 0) {
            // A missing model or vehicle stores the token and sends the full response as JSON
            // under DATA to AddVehicleActivity, with this screen kept on the back stack.
            SharedPreferencesHelper(this).putString(
                Constants.SharedPrefs.TOKEN,
                data.data[0].api_token
            )
            val intent = Intent(this, AddVehicleActivity::class.java)
            val json: String = Gson().toJson(data)
            intent.putExtra("DATA", json)
            startActivity(intent)
        } else {
            // Reached when model and vehicle are set but approved is 0.
            showToast(getString(R.string.your_approval_is_pending), this)
        }
    }

    override fun onFailed(msg: String) {
        showToast(msg, this)
        // A failed resend ends its progress here.
        hideProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from updating views after the screen is gone.
        timer?.cancel()
    }

    override fun invalidOTP() {
        showToast(getString(R.string.enter_a_valid_otp), this)
    }
}
