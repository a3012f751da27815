/*
 * Builds the about screen once in onCreate and wires each text view to an outside app through an
 * intent. The terms URL is chosen when the screen is created, so a language change shows the other
 * terms only after the screen is created again.
 */
package com.talmeto.wagondriver.activity.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.talmeto.wagondriver.R
import com.talmeto.wagondriver.base.BaseActivity
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper

/**
 * Links to the terms (Arabic or English, as the stored language) and the privacy policy, and the
 * contact e-mail address.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Any stored value other than "ar", including the "en" default when nothing is stored,
        // picks DOC_VIEWER_TERMS.
        val terms = if (SharedPreferencesHelper(this).getString(Constants.SharedPrefs.LANGUAGE, "en") == "ar")
            Constants.TERMS_URL_AR else Constants.DOC_VIEWER_TERMS
        findViewById<TextView>(R.id.textViewTerms).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(terms)))
        }
        findViewById<TextView>(R.id.textViewPrivacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DOC_VIEWER_PRIVACY)))
        }
        findViewById<TextView>(R.id.textViewEmail).text = Constants.EMAIL
        findViewById<TextView>(R.id.textViewEmail).setOnClickListener {
            // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto: links, and the
            // chooser's title is the address itself.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.EMAIL)), Constants.EMAIL))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts like the back key, and the call still falls through to the
            // superclass, whose result is returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
