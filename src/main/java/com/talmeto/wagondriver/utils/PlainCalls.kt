package com.talmeto.wagondriver.utils

import android.content.Context

// Plain-call forms of String.showToast and String.formatPrice (Extensions.kt), kept in their own
// file so their JVM signatures don't clash with the extensions'.
fun showToast(message: String, context: Context) = message.showToast(context)

/**
 * This delegates unchanged, so the formatting rules live only in the extension.
 */
fun formatPrice(price: String): String = price.formatPrice()
