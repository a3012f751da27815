// Stands in for the Android Image Cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper):
// picks an image, crops its centre to the asked aspect ratio, saves it as a JPEG in the cache dir
// and returns its file Uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Picks an image and crops it at once: unlike the library's activity, which shows a crop window
 * the user can move and resize, it shows nothing, and with no aspect ratio set the whole image is
 * kept.
 */
class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED)
        } else try {
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_URI, crop(picked)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }

    private fun crop(source: Uri): Uri {
        val bitmap = contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode image $source")
        val ratioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0)
        val ratioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
        var width = bitmap.width
        var height = bitmap.height
        if (ratioX > 0 && ratioY > 0) {
            height = maxOf(1, width * ratioY / ratioX)
            if (height > bitmap.height) {
                height = bitmap.height
                width = maxOf(1, height * ratioX / ratioY)
            }
        }
        val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        val file = File.createTempFile("cropped", ".jpg", cacheDir)
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private companion object {
        const val PICK_IMAGE_REQUEST_CODE = 1
    }
}
