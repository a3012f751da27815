/*
 * Holds stateless helpers for the app's screens: pixel measurements of the display, toolbar and
 * status bar, toasts, and dp conversion. It also has circular show and hide animations, email,
 * price and integer parsing, two great-circle distance calculations and a static map image URL.
 * Each function reads only its arguments, the given Context or Activity, and platform services.
 * The two distance functions differ in result: one returns kilometres as a Double, the other a
 * three-decimal string.
 */
package com.talmeto.wagondriver.utils

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.talmeto.wagondriver.R

import java.text.DecimalFormat
import java.util.Locale

/**
 * Reads the metrics of the default display, so the width is in pixels as that display reports it.
 */
fun screenWidth(context: Activity):Int{
    val metrics: DisplayMetrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getMetrics(metrics)
    return metrics.widthPixels
}

/**
 * Resolves the theme's actionBarSize attribute and converts it to pixels; returns 0 when the theme
 * does not define the attribute.
 */
fun toolbarHeight(context: Context):Int{
    var height: Int = 0;
    val tv: TypedValue = TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true))
        height = TypedValue.complexToDimensionPixelSize(tv.data,context.resources.displayMetrics)
    return height
}

/**
 * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when it is
 * absent, so the result stays 0.
 */
fun getStatusBarHeight(context: Context): Int {
    var result = 0;
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
        result = context.resources.getDimensionPixelSize(resourceId);
    }
    return  result;
}

/**
 * An empty string shows nothing, so callers can pass an optional message without checking it
 * first.
 */
fun String.showToast(context: Context) {
    if (this.isNotEmpty())
        Toast.makeText(context, this, Toast.LENGTH_LONG).show()
}

/**
 * Converts this dp value to pixels with the display density, e.g. 8 dp at a density of 2.0 gives
 * 16.0.
 */
fun Int.dpTopixel(context: Context): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    )
}

/**
 * Haversine formula on a sphere of radius 6371 km; the value returned is Radius * c in km,
 * unrounded. Example: points one degree of latitude apart give dLat ≈ 0.017453, a ≈ 7.6e-5 and c ≈
 * 0.017453, for a result of about 111.19 km.
 */
fun CalculationByDistance(StartP: LatLng, EndP: LatLng): Double {
    val Radius = 6371 // radius of earth in km
    val lat1 = StartP.latitude
    val lat2 = EndP.latitude
    val lon1 = StartP.longitude
    val lon2 = EndP.longitude
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = (Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            * Math.sin(dLon / 2) * Math.sin(dLon / 2)))
    val c = 2 * Math.asin(Math.sqrt(a))
    val valueResult = Radius * c
    val km = valueResult / 1
    val newFormat = DecimalFormat("####")
    val kmInDec = Integer.valueOf(newFormat.format(km)).toInt()
    val meter = valueResult % 1000
    val meterInDec = Integer.valueOf(newFormat.format(meter)).toInt()
    val newDouble = (Radius * c).toDouble()
    return newDouble
}

/**
 * Grows a circle from the view's centre, radius 0 to half its larger side, over 200 ms. The view
 * is made VISIBLE before the start so the circle is drawn; on older APIs or on any exception it
 * simply becomes visible.
 */
fun View.showButtonRevealAnim() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val animator =
                        ViewAnimationUtils.createCircularReveal(
                                this,
                                (this.measuredWidth /2) ,
                                this.measuredHeight / 2,
                        0.0f,
                        (Math.max(this.width, this.height) / 2).toFloat())
                        animator.duration = 200 //time
                this.visibility = View.VISIBLE
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {}
                    override fun onAnimationRepeat(animation: Animator?) {}
                })
                animator.start()
        } else {
            this.visibility = View.VISIBLE
        }
    } catch (e: Exception) {
        this.visibility = View.VISIBLE
    }
}

/**
 * Shrinks a circle on the view's centre from half its width to 0 over 200 ms. INVISIBLE is set
 * only in onAnimationEnd so the view stays drawn while it shrinks, and it keeps its layout space
 * afterwards.
 */
fun View.hideButtonRevealAnim() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val animator =
                ViewAnimationUtils.createCircularReveal(this, (this.measuredWidth /2), this.measuredHeight / 2, (this.width / 2).toFloat(), 0f)
            animator.duration = 200
            val btn = this
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    btn.visibility = View.INVISIBLE
                }
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
            })
            animator.start()
        } else {
            this.visibility = View.INVISIBLE
        }
    } catch (e: Exception) {
        this.visibility = View.INVISIBLE
    }
}



fun String.isValidEmail(): Boolean {
    return !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

/**
 * Spherical law of cosines; the angle in degrees times 60 gives nautical miles, and times 1.1515
 * gives statute miles, times 1.609344 kilometres, formatted to three decimals with a dot.
 */
fun  distance(lat1:Double, lon1:Double, lat2:Double, lon2:Double):String {
    val theta = lon1 - lon2;
    var dist = Math.sin(deg2rad(lat1))* Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

    dist = Math.acos(dist)
    dist = rad2deg(dist)
    // Example: an angle of 1 degree gives 60 * 1.1515 * 1.609344 ≈ 111.1896 km, returned as
    // "111.190".
    dist = dist * 60.toDouble()* 1.1515 * 1.609344


    return "%.3f".format(Locale.US, dist)
}

private fun deg2rad(deg:Double):Double {
    return (deg * Math.PI / 180.0)
}
private fun rad2deg(rad:Double):Double {
    return (rad * 180.0 / Math.PI)
}

/**
 * Parses the string as a Double and prefixes KD with three decimals, e.g. "12.5" becomes "KD
 * 12.500"; text that does not parse is returned unchanged.
 */
fun String.formatPrice():String{
    try {
        return String.format(Locale.US, "KD %.3f", this.toDouble())
    }catch (e:Exception){
        return this
    }
}

/**
 * Integer.parseInt accepts only whole numbers, so "12.0", "" or "abc" all give 0.
 */
fun String.toIntOrZero():Int{
    try {
        return Integer.parseInt(this)
    }catch (e:Exception){

    }
    return 0
}
/**
 * Same as toIntOrZero but with a caller-chosen fallback.
 */
fun String.toIntDefault(def:Int):Int{
    try {
        return Integer.parseInt(this)
    }catch (e:Exception){

    }
    return def
}

/**
 * mFrom and mTo follow the marker icons as their locations, and mRoute follows enc: as an encoded
 * polyline; all three are joined as given. The key comes from the google_api_key_distance string
 * resource.
 */
fun generateRouteImageUrl(mRoute:String ,mContext: Context,mFrom:String,mTo:String): String {

    return "https://maps.googleapis.com/maps/api/staticmap?size=600x300" +
            "&style=visibility:on&style=feature:water|element:geometry|visibility:on&" +
            "style=feature:landscape|element:geometry|visibility:on&" +
            "markers=anchor:center|icon:https://assets.example/staticmapsicons/pickupDot2.png|" + mFrom +
            "&markers=anchor:center|icon:https://assets.example/staticmapsicons/dropDot.png|" + mTo +
            "&key=" + mContext.getString(R.string.google_api_key_distance) +
            "&path=weight:3|color:0x333E54ff|enc:" + mRoute
}
