package com.talmeto.wagondriver.base

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    private var progressView: View? = null

    /**
     * Every screen starts in the stored language ("en" or "ar"); Arabic also turns the layout right-to-left.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(SharedPreferencesHelper(newBase).getString(Constants.SharedPrefs.LANGUAGE, "en") ?: "en")
        // This also sets the JVM default, so locale-dependent formatting follows the stored
        // language.
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // This runs before onCreate, so every view of the screen is inflated with this
        // configuration.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * A spinner over the whole content that also blocks touches until hideProgress.
     */
    fun showProgress() {
        if (progressView == null) {
            progressView = FrameLayout(this).apply {
                isClickable = true
                addView(ProgressBar(this@BaseActivity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        }
        // setContentView clears the content, so the overlay is added again when it was dropped
        if (progressView!!.parent == null) {
            addContentView(progressView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        progressView!!.visibility = View.VISIBLE
        // Brought to front because views added after the overlay would otherwise draw over it.
        progressView!!.bringToFront()
    }

    fun hideProgress() {
        // The overlay is only hidden; it stays attached and is reused by the next showProgress.
        progressView?.visibility = View.GONE
    }

    /**
     * Swaps the stored language between English and Arabic and restarts this screen in it.
     */
    fun changeLanguage() {
        val preferences = SharedPreferencesHelper(this)
        val language = if (preferences.getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar") "en" else "ar"
        preferences.putString(Constants.SharedPrefs.LANGUAGE, language)
        // recreate runs attachBaseContext again, and that is where the new language is applied.
        recreate()
    }
}
