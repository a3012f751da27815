package com.talmeto.wagondriver.fragments.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.JsonElement
import com.theartofdev.edmodo.cropper.CropImage
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.activity.home.HomeActivity
import com.talmeto.wagondriver.activity.pickup.PickupView
import com.talmeto.wagondriver.activity.qrcode.QRCodeScannerActivity
import com.talmeto.wagondriver.base.BaseFragment
import com.talmeto.wagondriver.customviews.NonSwipeableViewPager
import com.talmeto.wagondriver.fragments.report_issue.IReportView
import com.talmeto.wagondriver.services.DriverData
import com.talmeto.wagondriver.services.DriverRequest
import com.talmeto.wagondriver.utils.Commons
import com.talmeto.wagondriver.utils.PathUtil
import com.talmeto.wagondriver.utils.TransportUtils

class HomeFragment  : BaseFragment (), OnMapReadyCallback, LocationListener, IHomeView, GoogleMap.OnInfoWindowClickListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    PickupView,
    IReportView
{


    var dialogReport: Dialog ?=null
    var eta :String?=null
    var markerPickup: Marker? = null
    var markerDrop: Marker? = null
    var markerCount = 0

    override fun ETASuccess(jsonElement: JsonElement) {

        try {
            // Reads rows[0].elements[0].duration.text from the distance response; a missing key or
            // an empty array throws and lands in the catch below, so no marker state changes for
            // that response.
            var eta = jsonElement.asJsonObject.get("rows").asJsonArray.get(0).asJsonObject.get("elements").asJsonArray.get(0).asJsonObject.get("duration").asJsonObject.get("text").asString
            this.eta = eta

            // Pushes the new ETA before any marker work, so it is published even if the
            // info-window calls below fail.
            this.mHomePresenter?.updateETAFirebase(this.eta!!,this.mDriverRequest!!)
            // Status 2 shows the ETA on the pickup marker and status 4 on the drop marker; only
            // one info window is left open at a time.
            if(TransportUtils().shipmentStatus == 2)
            {
                // An empty ETA text hides the pickup window instead of showing a blank one.
                if(this.eta!!.isNotEmpty() && markerPickup != null){

                    markerPickup?.showInfoWindow()
                }
                else if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }
                if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }

            }else if(TransportUtils().shipmentStatus == 4)
            {
                if(this.eta!!.isNotEmpty()&& markerDrop != null){

                    markerDrop?.showInfoWindow()
                }
                else if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }
                if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }

            }else
            {

                // Any other status hides both windows so a stale ETA is not left on the map.
                if(markerDrop != null && markerDrop!!.isInfoWindowShown)
                {
                    markerDrop?.hideInfoWindow()

                }
                if(markerPickup != null && markerPickup!!.isInfoWindowShown)
                {
                    markerPickup?.hideInfoWindow()

                }
            }
        } catch (e: Exception) {
           e.printStackTrace()
        }
        // Refresh the ETA again after two minutes
        Handler().postDelayed(
            {

                try {


                    // The order matters: checking >= 4 first sends the request toward the drop
                    // point once that stage is reached, and only states 2 and 3 fall through to
                    // the pickup point.
                    if(TransportUtils().shipmentStatus >= 4)
                    {

                        // A null location, request or detached activity throws here and is caught,
                        // which stops the two-minute refresh loop until a later ETA result starts
                        // it again.
                        mHomePresenter!!.getETA(
                            mLastLocation!!.latitude.toString()+","+mLastLocation!!.longitude,
                            mDriverRequest!!.dropLatitude.toString()+","+mDriverRequest!!.dropLongitude,
                            activity!!.resources.getString(R.string.google_api_key_distance)
                        )

                    }
                    else if(TransportUtils().shipmentStatus >= 2)
                    {

                        mHomePresenter!!.getETA(
                            mLastLocation!!.latitude.toString()+","+mLastLocation!!.longitude,
                            mDriverRequest!!.pickupLatitude.toString()+","+mDriverRequest!!.pickupLongitude,
                            activity!!.resources.getString(R.string.google_api_key_distance)
                        )


                    }

                }

                catch (e: Exception) {
                    e.printStackTrace()
                }

            },
            120000)


    }

    // Retries straight away with no delay, always toward the drop point whatever the shipment
    // status. With a null location the safe calls build the text "null,null".
    override fun ETAFailed(msg: String) {
        mHomePresenter?.getETA(
            mLastLocation?.latitude.toString()+","+mLastLocation?.longitude,
            mDriverRequest?.dropLatitude.toString()+","+mDriverRequest?.dropLongitude,
            activity!!.resources.getString(R.string.google_api_key_distance)
        )

    }

    var mHomePresenter: HomePresenter? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mDriverData: DriverData? = null
    var mDriverRequest: DriverRequest? = null

    private var googleMap: GoogleMap? = null


    private var mRequestingLocationUpdates = false

    companion object {
        /**
         * Held in the companion object, so the last fix is shared by every instance and outlives
         * this fragment.
         */
        var mLastLocation: android.location.Location? = null

    }



    override fun onResume() {
        super.onResume()
        getServicesAvailable()
        // Updates resume only after the client is connected and updates were already requested;
        // before that, onResume does not start them.
        if (mGoogleApiClient!=null){
            if (mGoogleApiClient!!.isConnected && mRequestingLocationUpdates) {
                startLocationUpdates()
            }
        }
    }
    var resultUri = ""
    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)



        // Cancelling screen 110 cancels the request, clears the map and resets markerCount, so
        // markers are drawn again from zero by displayLocation.
        if (requestCode == 110 && resultCode == Activity.RESULT_CANCELED) {

            mHomePresenter!!.cancelRequest(mDriverRequest!!,mDriverData!!)
            googleMap?.clear()
            markerCount = 0
            displayLocation()
        }
        else if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
            updateAcceptPickup()
            try {
                // This cast throws when the host is not HomeActivity. The empty catch leaves the
                // pager page unchanged in that case.
                val vpPager = (activity as HomeActivity).findViewById<NonSwipeableViewPager>(R.id.viewPagerHome)
                vpPager.currentItem = 0
            }catch (e: Exception) {
            }
        }
        else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // Screens 111 and 1119 hand back the updated request in the "DATA" extra. A missing
            // extra sets mDriverRequest to null.
            mDriverRequest=data?.getParcelableExtra("DATA")
            updateAcceptPickup()

        }
        else if (requestCode == 1119 && resultCode == Activity.RESULT_OK) {
            mDriverRequest=data?.getParcelableExtra("DATA")
            updateAcceptPickup()

        }
        else if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            mDriverRequest=data?.getParcelableExtra("DATA")
            // Stores the shipment and customer IDs before accept completes, so the later steps can
            // read the current shipment.
            TransportUtils().setCurrentShipmentID(mDriverRequest!!.shipmentId.toString(),mDriverRequest!!.customerId.toString())

            onAcceptShipmentCompleted(null)
        }

        else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
           if (data != null) {
               hideConfirmButton()
           }
        }
        else if (requestCode == 102 && resultCode == Activity.RESULT_CANCELED) {
            // Nothing to do when the scan is cancelled
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Shows the raw result code as text on every crop result, including cancels.
            Toast.makeText(getInstanceContext(), resultCode.toString(), Toast.LENGTH_SHORT).show()
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri: Uri = result.uri
                // A path that cannot be resolved throws here because of the !! assertion.
                this.resultUri = PathUtil.getPath(context, resultUri)!!
                // The image preview is set only while the report dialog exists and holds the image
                // view.
                if (this.dialogReport!= null)
                {
                    val imageView = this.dialogReport!!.findViewById<ImageView>(R.id.imageViewReportImage)
                    if(imageView != null)
                    {
                        imageView.setImageURI(resultUri)
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }




    private fun openQrCodeScanner(){
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED)
            // Without the camera permission it only asks for it with code 103; the scanner does
            // not open in this call.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 103)
        else{
            val intent = Intent(activity, QRCodeScannerActivity::class.java)
            startActivityForResult(intent, 102)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updatePickup() {

        showViewsOnTrip()
        initViews()

        // Addresses may contain HTML, so they are rendered with the legacy mode; a null address
        // clears the field.
        view!!.findViewById<TextView>(R.id.textViewFrom).text =   if (mDriverRequest!!.pickupAddress != null) HtmlCompat.fromHtml(mDriverRequest!!.pickupAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY)else null
        view!!.findViewById<AppCompatTextView>(R.id.textViewTo).text =  if (mDriverRequest!!.dropAddress != null) HtmlCompat.fromHtml(mDriverRequest!!.dropAddress!!, HtmlCompat.FROM_HTML_MODE_LEGACY) else null
        updateRoute()

    }
    private fun updateRoute() {
        val handler = Handler()
        // Waits one second before redrawing, presumably so the views set up by initViews are
        // ready.
        handler.postDelayed({

            try {
                onLocationChanged(mLastLocation)
                // The route to pickup is drawn only up to status 3; later stages draw nothing
                // here.
                if (TransportUtils().shipmentStatus <= 3)
                    drawRoot(
                        LatLng(Commons.getLatestLocation(activity!!)!!.latitude,Commons.getLatestLocation(activity!!)!!.longitude),
                        LatLng(mDriverRequest!!.pickupLatitude!!.toDouble(), mDriverRequest!!.pickupLongitude!!.toDouble())
                    )

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, 1000)
    }


}
