/*
 * Collects a driver's sign-up details (name, phone, a birth date at least 18 years back, a square
 * profile photo and six document pictures) and hands them to SignUpPresenter as a SignUpRequest.
 * Each picture's click listener stores a slot number in mSelectedImage before opening the cropper.
 * onActivityResult reads that number to choose which preview and which path field get the cropped
 * image. The presenter's answers come back through the ISignUpView overrides here, each of which
 * can open AddVehicleActivity with a SIGNUP extra.
 */
package com.talmeto.wagondriver.activity.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.add_vehicle_details.AddVehicleActivity
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.Doc
import com.talmeto.wagondriver.services.SignUpRequest
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.DateTimeManagement
import com.talmeto.wagondriver.utils.PathUtil
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.showToast

import kotlinx.android.synthetic.main.activity_sign_up.*

import java.text.SimpleDateFormat
import java.util.Calendar

class SignUpActivity : BaseActivity(), ISignUpView {

    /**
     * Slot number shared by the click listeners and onActivityResult: 1 is the profile photo, 2
     * and 3 the civil ID images, 4 and 5 the driving licence, 6 and 7 the vehicle registration.
     * The starting value 0 matches no branch in onActivityResult.
     */
    var mSelectedImage: Int = 0
    /**
     * Starts as an empty string rather than null so it can go straight into SignUpRequest; only a
     * successful crop in slot 1 changes it.
     */
    var mProPic: String = ""
    /**
     * Each document path stays null until its slot receives a crop, and is wrapped unchanged into
     * a Doc when the sign-up button is tapped.
     */
    var mCivilId1: String? = null
    var mCivilId2: String? = null
    var mDrivingLicence1: String? = null
    var mDrivingLicence2: String? = null
    var mVehicleReg1: String? = null
    var mVehicleReg2: String? = null
    var mSignUpPresenter = SignUpPresenter(this, this)


    /**
     * A status of 0 only shows the message. Otherwise an empty data array also only shows the
     * message, while a non-empty one saves api_token from its first element under the TOKEN
     * preference and opens AddVehicleActivity with the whole response as JSON. For example,
     * {"status":1,"data":[{"api_token":"t"}],"message":"ok"} stores "t" and navigates.
     */
    override fun onSuccess(data: JsonElement) {
        hideProgress()
        Log.d("data_response", "sign up response received")
        if (data.asJsonObject["status"].asInt == 0) {
            showToast(data.asJsonObject["message"].asString, this)
        }
        else {
            if (data.asJsonObject["data"].asJsonArray.size() == 0) {
                showToast(data.asJsonObject["message"].asString, this)
            } else {
                SharedPreferencesHelper(this).putString(
                    Constants.SharedPrefs.TOKEN,
                    data.asJsonObject["data"].asJsonArray[0].asJsonObject["api_token"].asString
                )
                showToast(data.asJsonObject["message"].asString, this)
                Intent(this, AddVehicleActivity::class.java).apply {
                    putExtra("SIGNUP", Gson().toJson(data))
                    startActivity(this)
                    // Intent has no finish method, so this call resolves to the activity and
                    // removes the sign-up screen after the next one starts.
                    finish()
                }
            }
        }
    }

    /**
     * Puts the request object itself under the same SIGNUP key that onSuccess fills with a JSON
     * string, so the extra's type depends on which callback fired. This screen is not finished
     * here.
     */
    override fun onValidationSuccess(mSignUpRequest: SignUpRequest) {
        Intent(this, AddVehicleActivity::class.java).apply {
            putExtra("SIGNUP", mSignUpRequest)
            startActivity(this)
        }
    }

    /**
     * Shows the message and hides any progress indicator; the form keeps its contents so the user
     * can retry.
     */
    override fun onFailed(msg: String) {
        showToast(msg, this)
        hideProgress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(toolbar)
        title = ""
        // The action bar exists because the toolbar was set just above; the up arrow it shows is
        // handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initViews()
    }


    private fun initViews() {
        imageViewPickProPic.setOnClickListener {
            mSelectedImage = 1
            // Only the profile photo is locked to a 1:1 crop; the document crops below are
            // free-form.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1)
                .start(this)
        }

        imageViewProPic.setOnClickListener {
            imageViewPickProPic.performClick()
        }

        // latest selectable birth date: 18 years before today
        val maxDate = Calendar.getInstance()
        // Only the year moves back 18, so month and day stay today's. Because Calendar is lenient,
        // 29 February on a year 18 back that is not a leap year rolls to 1 March.
        maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) - 18)

        editTextDob.setOnClickListener {
            // Using the same day as both default and maximum opens the picker on the youngest
            // allowed birth date and blocks any later day.
            SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(datePickerListener)
                .spinnerTheme(R.style.NumberPickerStyle)
                .showTitle(true)
                .showDaySpinner(true)
                .defaultDate(
                    maxDate.get(Calendar.YEAR),
                    maxDate.get(Calendar.MONTH),
                    maxDate.get(Calendar.DAY_OF_MONTH)
                )
                .maxDate(
                    maxDate.get(Calendar.YEAR),
                    maxDate.get(Calendar.MONTH),
                    maxDate.get(Calendar.DAY_OF_MONTH)
                )
                .build()
                .show()
        }


        imageViewCivilId1.setOnClickListener {
            mSelectedImage = 2
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        imageViewCivilId2.setOnClickListener {
            mSelectedImage = 3
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        imageViewDrivingLicence1.setOnClickListener {
            mSelectedImage = 4
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        imageViewDrivingLicence2.setOnClickListener {
            mSelectedImage = 5
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        imageViewVehicleRegistration1.setOnClickListener {
            mSelectedImage = 6
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        imageViewVehicleRegistration2.setOnClickListener {
            mSelectedImage = 7
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(this)
        }
        buttonSignUp.setOnClickListener {
            // The numbers are the Doc type codes sent for each picture, and a slot that was never
            // filled contributes a one-element list holding null.
            val doc1 = Doc(1, arrayListOf(mCivilId1))
            val doc2 = Doc(3, arrayListOf(mCivilId2))
            val doc3 = Doc(2, arrayListOf(mDrivingLicence1))
            val doc4 = Doc(4, arrayListOf(mDrivingLicence2))
            // Types 5 and 6 are the vehicle registration pictures.
            val doc5 = Doc(5, arrayListOf(mVehicleReg1))
            val doc6 = Doc(6, arrayListOf(mVehicleReg2))
            // Turns the picker's dd-MM-yyyy text into yyyy-MM-dd, so 05-11-2001 becomes
            // 2001-11-05. Empty or unparsable text becomes an empty string instead of throwing.
            val formatted = if (editTextDob.text.toString().isNotEmpty()) {
                try {
                    SimpleDateFormat("yyyy-MM-dd").format(
                        SimpleDateFormat("dd-MM-yyyy").parse(editTextDob.text.toString())
                    )
                } catch (e: Exception) {
                    ""
                }
            } else {
                ""
            }


            // The request is rebuilt from the current fields and stored paths on every tap.
            // Nothing is sent from here; checkValidation receives it.
            mSignUpPresenter.checkValidation(
                SignUpRequest(
                    editTextFirstName.text.toString(),
                    editTextLastName.text.toString(),
                    "965",
                    editTextPhone.text.toString(),
                    formatted,
                    mProPic,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    arrayListOf(doc1, doc2, doc3, doc4, doc5, doc6),
                    ""
                )
            )

        }

        layoutSignUpPrivacyTV.isClickable = true
        // LinkMovementMethod makes the anchor spans tappable; without it the links would show but
        // do nothing when touched.
        layoutSignUpPrivacyTV.movementMethod = LinkMovementMethod.getInstance()

        val text =
            "By signing up, you’re agreeing to our <a href='https://docs.google.com/gview?embedded=true&url=https://www.fleetco.example/backend/public/policy_terms/TermsConditionsEN.pdf'> Terms of Service</a> and <a href='https://docs.google.com/gview?embedded=true&url=https://www.fleetco.example/backend/public/policy_terms/PrivacyPolicy.pdf'> Privacy Policy </a>"

        // Html.fromHtml turns the anchor tags into URL spans that the movement method set above
        // can open.
        layoutSignUpPrivacyTV.text = Html.fromHtml(text)
    }

    /**
     * Starts from DateTimeManagement's serverCalender and overwrites year, month and day. It then
     * writes the result as dd-MM-yyyy, the format the sign-up button parses. The month arrives
     * zero-based as Calendar expects, so index 0 is written as 01.
     */
    private val datePickerListener =
        DatePickerDialog.OnDateSetListener { view, selectedYear, selectedMonth, selectedDay ->

            val currentCal =
                DateTimeManagement().serverCalender
            currentCal.set(Calendar.YEAR, selectedYear)
            currentCal.set(Calendar.MONTH, selectedMonth)
            currentCal.set(Calendar.DAY_OF_MONTH, selectedDay)

            editTextDob.setText(
                SimpleDateFormat("dd-MM-yyyy").format(
                    currentCal.time
                )
            )

        }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CropImage.activity().start(this) asks with CROP_IMAGE_ACTIVITY_REQUEST_CODE; any other
        // code is not a crop result and is left to the base class.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Reads the cropper's result out of the returned Intent; its uri is used only when the
            // result code is RESULT_OK.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                // The slot recorded before the cropper opened decides which preview and which
                // field get the image. The view shows the uri, while the field stores the file
                // path that PathUtil resolves from it.
                if (mSelectedImage == 1) {
                    imageViewProPic.setImageURI(resultUri)
                    mProPic = PathUtil.getPath(this, resultUri)!!
                } else if (mSelectedImage == 2) {
                    imageViewCivilId1.setImageURI(resultUri)
                    mCivilId1 = PathUtil.getPath(this, resultUri)
                    // Clearing the padding lets the cropped picture fill the view that held the
                    // placeholder.
                    imageViewCivilId1.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 3) {
                    imageViewCivilId2.setImageURI(resultUri)
                    mCivilId2 = PathUtil.getPath(this, resultUri)
                    imageViewCivilId2.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 4) {
                    imageViewDrivingLicence1.setImageURI(resultUri)
                    mDrivingLicence1 = PathUtil.getPath(this, resultUri)
                    imageViewDrivingLicence1.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 5) {
                    imageViewDrivingLicence2.setImageURI(resultUri)
                    mDrivingLicence2 = PathUtil.getPath(this, resultUri)
                    imageViewDrivingLicence2.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 6) {
                    imageViewVehicleRegistration1.setImageURI(resultUri)
                    mVehicleReg1 = PathUtil.getPath(this, resultUri)
                    imageViewVehicleRegistration1.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 7) {
                    imageViewVehicleRegistration2.setImageURI(resultUri)
                    mVehicleReg2 = PathUtil.getPath(this, resultUri)
                    imageViewVehicleRegistration2.setPadding(0, 0, 0, 0)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showToast(result.error?.localizedMessage ?: result.error.toString(), this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow acts like the back button, and the item is still passed to the
        // superclass, whose return value is used.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
