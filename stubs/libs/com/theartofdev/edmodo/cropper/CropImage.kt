// Stands in for the Android Image Cropper's CropImage (com.theartofdev.edmodo:android-image-cropper):
// starts CropImageActivity for a result and reads the cropped image's Uri or error back.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    internal const val EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X"
    internal const val EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y"
    internal const val EXTRA_URI = "CROP_IMAGE_EXTRA_URI"
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    fun activity() = ActivityBuilder()

    /**
     * Never null here, even when data is null; the library returns null then.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.getParcelableExtra(EXTRA_URI), data?.getSerializableExtra(EXTRA_ERROR) as Exception?)

    class ActivityBuilder internal constructor() {
        private var aspectRatioX = 0
        private var aspectRatioY = 0

        // The stand-in draws no crop overlay, so the guidelines setting changes nothing.
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(EXTRA_ASPECT_X, aspectRatioX)
                .putExtra(EXTRA_ASPECT_Y, aspectRatioY)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    // uri is read only after RESULT_OK, when the cropper has set it.
    class ActivityResult internal constructor(private val resultUri: Uri?, val error: Exception?) {
        val uri: Uri
            get() = resultUri!!
    }
}
