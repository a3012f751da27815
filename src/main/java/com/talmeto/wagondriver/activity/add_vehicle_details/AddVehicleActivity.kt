/*
 * Collects a driver's vehicle details (name, registration, colour, brand, model, wagon type,
 * description and up to four cropped photos) and passes them to AddVehiclePresenter for validation
 * and submission. On start it loads the brand and wagon lists into popup menus and keeps three
 * name-to-id maps in step with them. Picking a brand clears the model list and fetches it again.
 * If login data came with the intent, Save submits at once under that driver's id. Otherwise the
 * form is first only validated, the driver is signed up, and the returned driver id is used to
 * submit. A successful submission clears stored preferences except the language and restarts at
 * the login screen.
 */
package com.talmeto.wagondriver.activity.add_vehicle_details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.AWSStartupHandler
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.activity.signup.ISignUpView
import com.talmeto.wagondriver.activity.signup.SignUpPresenter
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.services.BrandResponse
import com.talmeto.wagondriver.services.Doc
import com.talmeto.wagondriver.services.LoginResponse
import com.talmeto.wagondriver.services.ModelResponse
import com.talmeto.wagondriver.services.SignUpRequest
import com.talmeto.wagondriver.services.VehicleRequest
import com.talmeto.wagondriver.services.WagonResponse
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.PathUtil
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import com.talmeto.wagondriver.utils.showToast
import kotlinx.android.synthetic.main.activity_add_vehicle.*

class AddVehicleActivity : BaseActivity(), IAddVehicleView {

    val mAddVehiclePresenter = AddVehiclePresenter(this, this)
    // Each map links a display name to its server id. The on...Success callbacks fill them, and
    // initAddVehicle reads them by the text shown in each field, so a name that is not in the map
    // yields a null id.
    var wagonList = HashMap<String, Int>()
    var brandList = HashMap<String, Int>()
    var modelList = HashMap<String, Int>()
    // Tells onActivityResult which photo slot the crop belongs to: 1 front, 2 back, 3 left, 4
    // right. It is 0 until a photo view is tapped.
    var mSelectedImage = 0
    // Local file paths from PathUtil. They stay null until a crop succeeds, and null or empty
    // paths are left out of the upload.
    var mFrontImage: String? = null
    var mBackImage: String? = null
    var mLeftSideImage: String? = null
    var mRightSideImage: String? = null
    // Set only when the intent carries "DATA". Its presence decides whether Save submits directly
    // or signs the driver up first.
    var mLoginResponse: LoginResponse? = null

    // Created in initViews before any presenter request is made, so the success callbacks always
    // find them ready to fill.
    lateinit var popupWagon: PopupMenu
    lateinit var popupModel: PopupMenu
    lateinit var popupBrand: PopupMenu

    // Handles the sign-up reply. Status 0, or an empty data array, only shows the server message.
    // Otherwise api_token and driver_id are both read from data[0], and the vehicle is submitted
    // for that driver. Any parsing exception is swallowed after the progress indicator has been
    // hidden.
    var mSignUpPresenter = SignUpPresenter(object : ISignUpView {

        override fun onValidationSuccess(mSignUpRequest: SignUpRequest) {

        }

        override fun onSuccess(data: JsonElement) {
            hideProgress()
            try {
                val status = data.asJsonObject["status"]
                if (status.asInt == 0) {
                    val errorMsg = data.asJsonObject["message"]
                    showToast(errorMsg.asString, this@AddVehicleActivity)
                } else {

                    val mData = data.asJsonObject["data"].asJsonArray
                    if (mData.size() == 0) {
                        val errorMsg = data.asJsonObject["message"]
                        showToast(errorMsg.asString, this@AddVehicleActivity)
                    } else {
                        SharedPreferencesHelper(this@AddVehicleActivity).putString(
                            Constants.SharedPrefs.TOKEN,
                            data.asJsonObject.getAsJsonArray("data")[0]
                                .asJsonObject["api_token"].asString
                        )
                        val errorMsg = data.asJsonObject["message"]
                        showToast(errorMsg.asString, this@AddVehicleActivity)
                        // proceed is true here, so checkValidation may go on to submit. The
                        // returned boolean is not used.
                        initAddVehicle(
                            data.asJsonObject["data"].asJsonArray[0]
                                .asJsonObject["driver_id"].asString, true
                        )
                    }
                }
            } catch (e: Exception) {

            }

        }

        override fun onFailed(msg: String) {
            hideProgress()
            showToast(msg, this@AddVehicleActivity)
        }
    }, this@AddVehicleActivity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)
        setSupportActionBar(toolbar)
        title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // "DATA" holds a LoginResponse serialised as a JSON string.
        if (intent.hasExtra("DATA")) {
            mLoginResponse =
                Gson().fromJson(intent.getStringExtra("DATA"), LoginResponse::class.java)
        }
        initAmazonAWS()
        initViews()
    }

    private fun initAmazonAWS() {
        // The startup handler only logs. execute() starts the initialisation.
        AWSMobileClient.getInstance().initialize(this, AWSStartupHandler {
            Log.d(
                "YourMainActivity",
                "AWSMobileClient is instantiated and you are connected to AWS!"
            )
        }).execute()
    }

    private fun initViews() {
        popupWagon = PopupMenu(this, editTextWagonModel)
        popupWagon.setOnMenuItemClickListener { item ->
            editTextWagonModel.setText(item.title)
            true
        }

        popupModel = PopupMenu(this, editTexBrandModel)
        popupModel.setOnMenuItemClickListener { item ->
            editTexBrandModel.setText(item.title)
            true
        }

        popupBrand = PopupMenu(this, editTextVehicleBrand)
        popupBrand.setOnMenuItemClickListener { item ->
            editTextVehicleBrand.setText(item.title)
            editTexBrandModel.setText("")

            // The previous brand's models are cleared before the fetch so none can be picked while
            // loading. The progress shown here is hidden in onVehicleModelSuccess or onFailed. An
            // unknown brand name gives a null id, which toString turns into "null".
            popupModel.menu.clear()
            modelList.clear()
            showProgress()
            mAddVehiclePresenter.getVehicleModel(brandList[item.title.toString()].toString())
            true
        }

        buttonSave.setOnClickListener {

            // The driver id comes from the first entry of data and the first entry of its
            // driver_data.
            if (mLoginResponse != null) {
                initAddVehicle(
                    mLoginResponse!!.data[0].driver_data[0].driver_id.toString(),
                    true
                )
            } else {
                // No logged-in driver yet: validate the vehicle, then sign the driver up first
                try {
                    // The placeholder id "0" with proceed false only validates. Any exception, for
                    // example a missing SIGNUP extra making the cast of null fail, is swallowed
                    // without a message.
                    if (initAddVehicle("0", false)) {
                        showProgress()
                        mSignUpPresenter.signUpDriver(intent.getParcelableExtra<Parcelable>("SIGNUP") as SignUpRequest)
                    }
                } catch (e: java.lang.Exception) {
                }
            }

        }

        editTextVehicleBrand.setOnClickListener {
            popupBrand.show()
        }

        editTexBrandModel.setOnClickListener {
            popupModel.show()
        }
        editTextWagonModel.setOnClickListener {
            popupWagon.show()
        }

        // The slot number must be set before the cropper is launched, because the result arrives
        // later in onActivityResult.
        imageViewVehicleFontImage.setOnClickListener {
            mSelectedImage = 1
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }
        imageViewVehicleBackImage.setOnClickListener {
            mSelectedImage = 2
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }
        imageViewVehicleLeftSideImage.setOnClickListener {
            mSelectedImage = 3
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }
        imageViewVehicleRightSideImage.setOnClickListener {
            mSelectedImage = 4
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
        }

        mAddVehiclePresenter.getVehicleBrand()
        mAddVehiclePresenter.getWagonModels()
    }

    // Builds a VehicleRequest from the current form and returns checkValidation's verdict. Photos
    // are added in the order front, back, left, right, and empty ones are skipped. For example,
    // with only front and right set, files becomes [front, right], so a position in the list does
    // not identify a side. Any exception from validation is treated as an incomplete form: a toast
    // is shown and false is returned.
    private fun initAddVehicle(mDriverID: String, proceed: Boolean): Boolean {
        val files = ArrayList<String>()
        if (!TextUtils.isEmpty(mFrontImage)) {
            files.add(mFrontImage!!)
        }
        if (!TextUtils.isEmpty(mBackImage)) {
            files.add(mBackImage!!)
        }
        if (!TextUtils.isEmpty(mLeftSideImage)) {
            files.add(mLeftSideImage!!)
        }
        if (!TextUtils.isEmpty(mRightSideImage)) {
            files.add(mRightSideImage!!)
        }
        val mDoc = Doc(1, files)

        // Brand, model and wagon ids are looked up from the field text, and the remaining fields
        // are sent as empty strings.
        val request = VehicleRequest(
            editTextVehicleName.text.toString(),
            editTextVehicleRegId.text.toString(),
            "",
            "",
            editTextVehicleColor.text.toString(),
            brandList[editTextVehicleBrand.text.toString()],
            modelList[editTexBrandModel.text.toString()],
            wagonList[editTextWagonModel.text.toString()],
            editTextDescription.text.toString(),
            "",
            arrayListOf(mDoc)
        )
        return try {
            mAddVehiclePresenter.checkValidation(request, mDriverID, proceed)
        } catch (e: Exception) {
            showToast(getString(R.string.please_fill_all_the_fields), this)
            false
        }
    }

    // The menu and map are rebuilt together so every menu title has an id. A repeated name appears
    // twice in the menu but keeps only the last id in the map. A null data list or null item
    // fields throw here. An empty result shows the server message instead.
    override fun onWagonTypeSuccess(data: WagonResponse) {
        Log.d("response_model", "..onWagonTypeSuccess..")
        popupWagon.menu.clear()
        wagonList.clear()
        for (item in data.data!!) {
            popupWagon.menu.add(item!!.vehicleTypeName)
            wagonList[item.vehicleTypeName!!] = item.vehicleTypeId!!
        }
        if (wagonList.isEmpty()) {
            data.message?.let { showToast(it, this) }
        }
    }

    override fun onVehicleModelSuccess(data: ModelResponse) {
        Log.d("response_model", "..onVehicleModelSuccess..")
        // Hides the progress indicator that was shown when a brand was picked.
        hideProgress()
        popupModel.menu.clear()
        modelList.clear()
        for (item in data.data!!) {
            popupModel.menu.add(item!!.vehicleModelName)
            modelList[item.vehicleModelName!!] = item.vehicleModelId!!
        }
        if (modelList.isEmpty()) {
            data.message?.let { showToast(it, this) }
        }
    }

    override fun onVehicleBrandSuccess(data: BrandResponse) {
        Log.d("response_model", "..onVehicleBrandSuccess..")
        popupBrand.menu.clear()
        brandList.clear()
        for (item in data.data!!) {
            popupBrand.menu.add(item!!.brandName)
            brandList[item.brandName!!] = item.brandId!!
        }
        if (brandList.isEmpty()) {
            data.message?.let { showToast(it, this) }
        }
    }

    // The message is shown whatever the status. On status 1 the language (default "en") is read
    // first, all preferences are cleared, and the language is written back. Login then starts on a
    // new task that clears the back stack.
    override fun onSuccess(data: LoginResponse) {
        Log.d("response_model", "..LoginResponseSuccess..")
        hideProgress()
        showToast(data.message, this)
        if (data.status == 1) {
            val mLanguage = SharedPreferencesHelper(this).getString(
                Constants.SharedPrefs.LANGUAGE,
                "en"
            )

            SharedPreferencesHelper(this).clearPreferences()
            SharedPreferencesHelper(this).putString(Constants.SharedPrefs.LANGUAGE, mLanguage)

            val intent = Intent(this, LoginActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    // Hides any progress indicator and shows the message only when one was given.
    override fun onFailed(msg: String?) {
        hideProgress()
        if (msg != null) {
            showToast(msg, this)
        }
    }

    // Progress shown here is hidden by onSuccess or onFailed.
    override fun onValidationSuccess() {
        showProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only crop results are handled. A slot value outside 1 to 4 drops the image, and zero
        // padding lets the picture fill its view.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                if (mSelectedImage == 1) {
                    imageViewVehicleFontImage.setImageURI(resultUri)
                    mFrontImage = PathUtil.getPath(this, resultUri)
                    imageViewVehicleFontImage.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 2) {
                    imageViewVehicleBackImage.setImageURI(resultUri)
                    mBackImage = PathUtil.getPath(this, resultUri)
                    imageViewVehicleBackImage.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 3) {
                    imageViewVehicleLeftSideImage.setImageURI(resultUri)
                    mLeftSideImage = PathUtil.getPath(this, resultUri)
                    imageViewVehicleLeftSideImage.setPadding(0, 0, 0, 0)
                } else if (mSelectedImage == 4) {
                    imageViewVehicleRightSideImage.setImageURI(resultUri)
                    mRightSideImage = PathUtil.getPath(this, resultUri)
                    imageViewVehicleRightSideImage.setPadding(0, 0, 0, 0)
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Shows the error's localised message, or the error's toString when there is none.
                showToast(result.error?.localizedMessage ?: result.error.toString(), this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar up arrow acts as back, and the item is still passed on to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

}
