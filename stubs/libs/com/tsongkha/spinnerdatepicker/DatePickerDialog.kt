// Stands in for the spinner date picker's dialog (package com.tsongkha.spinnerdatepicker): the
// framework's DatePickerDialog in spinner mode, with the date as its title when asked.
package com.tsongkha.spinnerdatepicker

import android.content.Context
import android.widget.DatePicker
import java.text.DateFormat
import java.util.Calendar

/**
 * Relays the framework dialog's date callback to its own listener type; with no listener given,
 * the framework dialog gets none.
 */
class DatePickerDialog internal constructor(
    context: Context, theme: Int, callback: OnDateSetListener?, year: Int, monthOfYear: Int, dayOfMonth: Int
) : android.app.DatePickerDialog(context, theme,
    callback?.let { android.app.DatePickerDialog.OnDateSetListener { view, y, m, d -> it.onDateSet(view, y, m, d) } },
    year, monthOfYear, dayOfMonth) {

    internal var showTitle = false

    fun interface OnDateSetListener {
        fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    override fun onDateChanged(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        super.onDateChanged(view, year, month, dayOfMonth)
        updateTitle(year, month, dayOfMonth)
    }

    internal fun updateTitle(year: Int, month: Int, dayOfMonth: Int) {
        if (showTitle) {
            val date = Calendar.getInstance().apply { set(year, month, dayOfMonth) }
            setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(date.time))
        }
    }
}
