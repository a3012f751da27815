// Stands in for the spinner date picker's builder (package com.tsongkha.spinnerdatepicker): hands
// the settings on to the framework's DatePickerDialog in spinner mode.
package com.tsongkha.spinnerdatepicker

import android.content.Context
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.View
import java.util.Calendar

/**
 * build() hands the collected settings to a Holo-themed framework dialog; maxDate is taken as
 * 23:59:59 of its day, and the day column is hidden only where the platform's "day" view id is
 * found.
 */
class SpinnerDatePickerDialogBuilder {
    private lateinit var context: Context
    private var callback: DatePickerDialog.OnDateSetListener? = null
    private var spinnerTheme = 0
    private var showTitle = true
    private var showDaySpinner = true
    private val defaultDate = Calendar.getInstance()
    private var maxDate: Calendar? = null

    fun context(context: Context) = apply { this.context = context }

    fun callback(callback: DatePickerDialog.OnDateSetListener) = apply { this.callback = callback }

    fun spinnerTheme(spinnerTheme: Int) = apply { this.spinnerTheme = spinnerTheme }

    fun showTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }

    fun showDaySpinner(showDaySpinner: Boolean) = apply { this.showDaySpinner = showDaySpinner }

    fun defaultDate(year: Int, monthIndexed: Int, day: Int) = apply { defaultDate.set(year, monthIndexed, day) }

    fun maxDate(year: Int, monthIndexed: Int, day: Int) = apply {
        maxDate = Calendar.getInstance().apply { set(year, monthIndexed, day, 23, 59, 59) }
    }

    fun build(): DatePickerDialog {
        // The Holo dialog theme gives the spinner-mode picker; the spinner theme is applied over it.
        val themed = ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)
        val dialog = DatePickerDialog(themed, spinnerTheme, callback, defaultDate.get(Calendar.YEAR),
            defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH))
        maxDate?.let { dialog.datePicker.maxDate = it.timeInMillis }
        if (!showDaySpinner) {
            dialog.datePicker.findViewById<View>(Resources.getSystem().getIdentifier("day", "id", "android"))
                ?.visibility = View.GONE
        }
        dialog.showTitle = showTitle
        dialog.updateTitle(dialog.datePicker.year, dialog.datePicker.month, dialog.datePicker.dayOfMonth)
        return dialog
    }
}
