/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds the clients that call them.
 * The companion factory turns the interface into working services. create() targets the main
 * backend and adds a bearer token read from shared preferences. It also installs a 401 handler
 * that opens the login screen. createFirebase() and createGoogleMap() use other base URLs and add
 * only a logging interceptor. Every method exists on every instance, so the caller must pick the
 * factory whose base URL suits the endpoint. Most calls return RxJava Observables that send the
 * request on subscription, while the server-time call returns a plain Retrofit Call.
 */
package com.talmeto.wagondriver.services

import android.content.Context
import android.content.Intent
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talmeto.models.response.ShipmentDetailsResponse
import com.talmeto.wagondriver.activity.login.LoginActivity
import com.talmeto.wagondriver.services.Models.DateTimeResponse
import com.talmeto.wagondriver.utils.Constants
import com.talmeto.wagondriver.utils.SharedPreferencesHelper
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WagonServices {
    /**
     * Sends the dialling code and mobile number as form fields, and Gson parses the reply into
     * LoginResponse; a non-2xx status reaches the subscriber as an error rather than as a value.
     */
    @POST("driver/api/verify_driver_mobile")
    @FormUrlEncoded
    fun login(
        @Field("code") code: String,
        @Field("mobile") phone: String
    ): Observable<LoginResponse>

    @POST("driver/api/logout")
    @FormUrlEncoded
    fun logout(
        @Field("mobile") mobile: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String
    ): Observable<JsonElement>

    @POST("customer/api/resend_otp")
    @FormUrlEncoded
    fun resendOTP(
        @Field("code") code: String,
        @Field("mobile") phone: String
    ): Observable<ResendOTPResponse>

    /**
     * Returns the same LoginResponse type as login(), so both sign-in steps share one model; the
     * device location is sent as strings alongside the code.
     */
    @POST("driver/api/verify_driver_otp")
    @FormUrlEncoded
    fun verifyOTP(
        @Field("code") code: String,
        @Field("mobile") phone: String,
        @Field("otp") otp: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String
    ): Observable<LoginResponse>

    /**
     * Takes a raw JSON body instead of form fields, and the leading slash makes Retrofit resolve
     * the path against the host root, dropping any path part of the base URL.
     */
    @POST("/driverReached")
    fun driverReached(@Body body: JsonObject): Observable<JsonElement>

    @POST("driver/api/register_driver")
    @FormUrlEncoded
    fun registerDriver(@Field("driver_details") driver_details: String): Observable<JsonElement>

    /**
     * Int arguments such as driver_id and scan are sent in the form body as their decimal text.
     */
    @POST("shipment/api/accept_shipment")
    @FormUrlEncoded
    fun acceptShipment(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int,
        @Field("vehicle_id") vehicle_id: Int,
        @Field("scan") scan: Int
    ): Observable<JsonElement>

    @POST("shipment/api/get_cancelation_reason")
    @FormUrlEncoded
    fun getCancellationReasons(@Field("type") type: String): Observable<CancellationReasonResponse>

    @POST("shipment/api/on_route")
    @FormUrlEncoded
    fun pickupShipment(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    @POST("shipment/api/arrived_for_pickup")
    @FormUrlEncoded
    fun arrvedForPickup(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    @POST("shipment/api/shipment_reached")
    @FormUrlEncoded
    fun reachedDestination(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    @POST("shipment/api/mark_pickup_done_for_shipment")
    @FormUrlEncoded
    fun markPickupDone(
        @Field("shipment_id") shipment_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    @POST("shipment/api/shipment_completed")
    @FormUrlEncoded
    fun shipmentCompleted(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    @POST("cashshipment/api/collect_cash_from_customer")
    @FormUrlEncoded
    fun cashShipmentCompleted(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int
    ): Observable<JsonElement>

    /**
     * Overloaded with the GET cancelShipment below; Kotlin chooses by argument types, so String
     * ids select this form POST and Int ids select the query-string GET.
     */
    @POST("shipment/api/canceled_by_driver")
    @FormUrlEncoded
    fun cancelShipment(
        @Field("shipment_id") shipment_id: String,
        @Field("customer_id") customer_id: String,
        @Field("driver_id") driver_id: Int,
        @Field("cancelation_reason") cancelation_reason: String
    ): Observable<JsonElement>

    /**
     * Sends the ids as URL query parameters; with no leading slash the path is appended to the
     * base URL's own path.
     */
    @GET("cancelShipmentRequestDriver")
    fun cancelShipment(
        @Query("shipment_id") shipment_id: Int,
        @Query("vehicle_id") vehicle_id: Int
    ): Observable<JsonElement>

    @POST("driver/api/avail_status_change")
    @FormUrlEncoded
    fun updateOnlineStatus(
        @Field("mobile") mobile: String,
        @Field("latitude") latitude: String,
        @Field("longitude") longitude: String,
        @Field("status") status: Int
    ): Observable<JsonElement>


    /**
     * Coordinates are passed as strings, so the caller controls their formatting and precision
     * before they reach the form body.
     */
    @POST("driver/api/location_update")
    @FormUrlEncoded
    fun logLocation(
        @Field("driver_id") driver_id: String,
        @Field("shipment_id") shipment_id: String,
        @Field("vehicle_id") vehicle_id: String,
        @Field("lat") lat: String,
        @Field("lng") lng: String
    ): Observable<JsonElement>

    /**
     * The fixed mode=driving query stays in the path and Retrofit appends origins, destinations
     * and key after it; the leading slash resolves against the host root of whichever instance is
     * used, and createGoogleMap() supplies BASE_URL_MAPS.
     */
    @GET("/maps/api/distancematrix/json?mode=driving")
    fun getETA(
        @Query("origins") origin: String,
        @Query("destinations") destination: String,
        @Query("key") key: String
    ): Observable<JsonElement>

    @GET("/maps/api/directions/json")
    fun getPaths(
        @Query("units") units: String,
        @Query("origin") origin: String,
        @Query("destination") destination: String,
        @Query("key") key: String
    ): Observable<JsonElement>

    @GET("customer/api/auth_check")
    fun checkAuthStatus(
        @Query("id") id: Int
    ): Observable<CheckAuthStatusResponse>


    /**
     * Returns LoginResponse, the same model as sign-in, with all vehicle details packed into one
     * string field.
     */
    @POST("driver/api/add_vehicle")
    @FormUrlEncoded
    fun addVehicle(
        @Field("id") id: String,
        @Field("vehicle_details") vehicle_details: String
    ): Observable<LoginResponse>


    @GET("driver/api/vehicle_type")
    fun getVehicleTypes(): Observable<WagonResponse>

    @GET("driver/api/brand_list")
    fun getBrandList(): Observable<BrandResponse>

    @GET("driver/api/vehicle_model")
    fun getVehicleModels(
        @Query("brand_id") id: String
    ): Observable<ModelResponse>

    @GET("driver/api/get_scheduled")
    fun scheduledShipment(
        @Query("driver") id: Int
    ): Observable<ScheduledResponse>

    @GET("driver/api/driver_earnings")
    fun getEarnings(@Query("id") id: Int): Observable<EarningResponse>

    @GET("shipment/api/get_shipment_details")
    fun getShipmentDetails(
        @Query("id") mShipmentID: String
    ): Observable<ShipmentDetailsResponse>

    @GET("driver/api/driver_get_profile")
    fun getProfile(@Query("id") id: Int): Observable<ProfileResponse>

    @GET("driver/api/get_driver_rating")
    fun getReviews(@Query("id") id: Int): Observable<ReviewsResponse>

    @FormUrlEncoded
    @POST("driver/api/report_issue")
    fun reportIssue(
        @Field("id") id: String,
        @Field("issue") issue: String,
        @Field("images") images: String
    ): Observable<JsonElement>

    /**
     * The Float rating is written as its text form, for example 4.5, and shipment_id is an Int
     * here while most other calls take it as a String.
     */
    @FormUrlEncoded
    @POST("customer/api/post_customer_rating")
    fun postCustomerRating(
        @Field("id") id: String,
        @Field("driver_id") driver_id: String,
        @Field("rating") rating: Float,
        @Field("comment") comment: String,
        @Field("shipment_id") shipment_id: Int
    ): Observable<JsonElement>


    /**
     * Returns a Retrofit Call instead of an Observable, so the RxJava adapter is not involved and
     * callers must execute() or enqueue() it themselves.
     */
    @GET("customer/api/get_time")
    fun getDateTimeFromServer(): Call<DateTimeResponse>

    companion object Factory {
        // Declared as a getter, so each factory reads the level when it builds a client; it
        // returns NONE, so every logging interceptor prints nothing until this value is changed.
        private val loggerLevel: HttpLoggingInterceptor.Level
            get() = HttpLoggingInterceptor.Level.NONE

        // Builds the authenticated service for the main backend; each call creates a new
        // OkHttpClient and Retrofit instance, so repeated calls produce separate clients with
        // their own connection pools.
        fun create(context: Context): WagonServices {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = loggerLevel

            // Application interceptors run in the order they are added, so the logger sees each
            // request before the Authorization header is attached further down the chain.
            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor { chain ->
                    val newRequest: Request = chain.request().newBuilder()
                        .addHeader(
                            "Authorization",
                            "Bearer ${
                                SharedPreferencesHelper(context).getString(
                                    Constants.SharedPrefs.TOKEN,
                                    ""
                                )
                            }"
                        )
                        .build()
                    // The token is read from preferences inside the interceptor on every request,
                    // not captured once at create(), so a token stored later is used without
                    // rebuilding the service.
                    chain.proceed(newRequest)
                }
                // On an authentication challenge, send the user back to the login screen
                .authenticator { _: Route?, _: Response ->
                    val intent = Intent(context, LoginActivity::class.java).apply {
                        // NEW_TASK allows starting the activity from a non-Activity context, and
                        // CLEAR_TASK removes the existing back stack so the user cannot navigate
                        // back into the previous screens.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    // OkHttp calls the authenticator when a response is 401, on the thread running
                    // that request, so this screen switch is triggered from network code.
                    context.startActivity(intent)
                    // Returning null tells OkHttp not to retry, so the 401 response is still
                    // delivered to the caller's Observable or Call.
                    null
                }
                .build()

            // The RxJava2 adapter lets methods return Observable, the Gson converter maps JSON
            // bodies onto the response models, and relative paths resolve against
            // Constants.BASE_URL.
            return Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constants.BASE_URL)
                .build()
                .create(WagonServices::class.java)
        }

        // Same setup as create() but against BASE_URL_FIREBASE and without the token header or
        // authenticator, so requests carry no Authorization header and a 401 does not open the
        // login screen.
        fun createFirebase(): WagonServices {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = loggerLevel

            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()

            return Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constants.BASE_URL_FIREBASE)
                .build()
                .create(WagonServices::class.java)
        }

        // Builds a service on BASE_URL_MAPS for getETA() and getPaths(); their key travels as a
        // query parameter, so no header interceptor is added.
        fun createGoogleMap(): WagonServices {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = loggerLevel

            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()

            return Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constants.BASE_URL_MAPS)
                .build()
                .create(WagonServices::class.java)
        }
    }

}
