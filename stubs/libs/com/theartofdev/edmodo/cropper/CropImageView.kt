// Stands in for the Android Image Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper):
// only its Guidelines setting is used.
package com.theartofdev.edmodo.cropper

/**
 * No instance can be made here; the library's class is a View.
 */
class CropImageView private constructor() {
    enum class Guidelines { OFF, ON_TOUCH, ON }
}
