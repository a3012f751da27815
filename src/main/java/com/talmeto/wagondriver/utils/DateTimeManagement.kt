/*
 * Keeps a process-wide offset between the server clock and the device clock and uses it to present
 * server-aligned time. LoadManagement requests the server time only while the offset in the
 * companion is still zero. loadServerTiming fetches the date and time asynchronously through
 * Retrofit, and on a successful response it stores server minus device milliseconds.
 * serverCalender then adds that offset, truncated to whole seconds, to the current device time, so
 * until the callback has run it returns plain device time.
 */
package com.talmeto.wagondriver.utils

import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.services.Models.DateTimeResponse

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DateTimeManagement {

    fun LoadManagement() {
        // Zero doubles as "not loaded", so a genuine zero offset, or a failed or unparseable
        // fetch, leaves it zero and each call fetches again.
        if (difference == 0L)
            loadServerTiming()

    }

    // Device time shifted by the offset to the server clock
    val serverCalender: Calendar get() {
        val cal = Calendar.getInstance()
        // Only whole seconds are added: an offset of 2500 ms shifts the calendar by 2 seconds.
        cal.add(Calendar.SECOND, TimeUnit.MILLISECONDS.toSeconds(difference).toInt())
        return cal
    }

    fun loadServerTiming() {
        val wagonServices = WagonServices.create(WagonApplication.instance)
        wagonServices.getDateTimeFromServer().enqueue(object : Callback<DateTimeResponse>{
            override fun onResponse(
                call: Call<DateTimeResponse>,
                response: Response<DateTimeResponse>
            ) {
                if (response.isSuccessful) {
                    val serverDate = response.body()!!.data!![0].date
                    val serverTime = response.body()!!.data!![0].time
                    val calendar = Calendar.getInstance()
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                    // Device time is formatted and reparsed with the same pattern so that both
                    // dates are cut to whole seconds in the same time zone before subtracting.
                    val deviceDateTime = simpleDateFormat.format(calendar.time)
                    val serverCurrentDateTime = "$serverDate $serverTime"

                    var deviceParseDate: Date? = null
                    var serverParseDate: Date? = null

                    try {
                        serverParseDate = simpleDateFormat.parse(serverCurrentDateTime)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    try {
                        deviceParseDate = simpleDateFormat.parse(deviceDateTime)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    if (serverParseDate != null && deviceParseDate != null) {
                        // For example, server 10:00:05 against device 10:00:00 gives a difference
                        // of 5000.
                        difference = serverParseDate!!.getTime() - deviceParseDate!!.getTime()
                    }

                }
            }

            override fun onFailure(call: Call<DateTimeResponse>, t: Throwable) {

            }

        })

    }

    companion object {

        var difference : Long = 0
    }
}
