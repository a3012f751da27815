// Stands in for the backend REST API, its cloud functions (cancelShipmentRequestDriver,
// driverReached), the Maps web APIs (directions, distance matrix) and the S3 upload storage:
// one HTTP server on the loopback address over an in-memory store seeded from
// stubs/server/seed.json, writing the Firebase nodes the backend writes.
package com.talmeto.stubs.server

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talmeto.wagondriver.utils.Constants
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves one loopback HTTP server. Backend calls pass a bearer-token check unless listed in
 * public, and run against a JSON store that reset() rebuilds from the seed file, turning {today±n}
 * and {now} into dates and times in the seed's time zone. The function and Maps paths use the same
 * store, and other PUTs and GETs store and serve uploaded bytes. Shipment changes reach Firebase
 * through publish(), while published records what was written, so put() can drop stale nodes and
 * send only changed fields. start() points the app's Constants here, and each request is routed
 * under this object's lock.
 */
typealias Point = Pair<Double, Double>

object BackendStandIn {
    private const val BUCKET = "images"
    private val gson = Gson()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var root = ""
    private var db = JsonObject()
    private var zone = ZoneId.systemDefault()
    private val tokens = HashMap<String, Int>()
    private val otps = HashMap<String, String>()
    private val objects = HashMap<String, Pair<String, ByteArray>>()
    private val published = HashMap<String, JsonObject>()
    private val public = setOf(
        "driver/api/verify_driver_mobile", "customer/api/resend_otp", "driver/api/verify_driver_otp",
        "driver/api/register_driver", "driver/api/vehicle_type", "driver/api/brand_list",
        "driver/api/vehicle_model", "customer/api/get_time", "shipment/api/get_cancelation_reason"
    )

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    @Synchronized
    fun start(): String {
        if (server == null) {
            reset()
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { handle(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            s.start()
            val a = s.address.address
            root = "http://${if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress}:${s.address.port}/"
            server = s
        }
        Constants.BASE_URL = root + "backend/"
        Constants.BASE_URL_FIREBASE = root + "functions/"
        Constants.BASE_URL_MAPS = root
        Constants.Bucket.ENDPOINT = root
        Constants.Bucket.REGION = "$root$BUCKET/"
        return root
    }

    @Synchronized
    fun reset() {
        FirebaseDatabase.getInstance().reference.removeValue()
        listOf(tokens, otps, objects, published).forEach { it.clear() }
        val raw = File("stubs/server/seed.json").readText()
        zone = ZoneId.of(gson.fromJson(raw, JsonObject::class.java)["settings"].asJsonObject.s("time_zone"))
        val text = Regex("\\{today([+-]\\d+)?\\}").replace(raw) { m ->
            ZonedDateTime.now(zone).plusDays(m.groupValues[1].ifEmpty { "0" }.toLong()).format(DateTimeFormatter.ISO_LOCAL_DATE)
        }.replace("{now}", now("HH:mm:ss"))
        db = gson.fromJson(text, JsonObject::class.java)
        list("package_properties").forEach { put("package_properties/${it.i("itemPropertyId")}", it) }
        list("shipments").forEach { s ->
            if (!s.has("pickup_code")) s.addProperty("pickup_code", 100000 + random.nextInt(900000))
            if (!s.has("shipment_otp")) s.addProperty("shipment_otp", 1000 + random.nextInt(9000))
            if (!s.has("shipment_polyline")) s.addProperty("shipment_polyline", encode(route(at(s, "pickup"), at(s, "drop"))))
            publish(s)
        }
    }

    @Synchronized
    fun lastOtp(mobile: String): String? = otps[mobile]

    /** As the customer app's booking does: offers an open shipment to every approved vehicle of its wagon type. */
    @Synchronized
    fun putRequestToDriver(shipmentId: String) {
        val s = shipment(shipmentId) ?: error("No shipment $shipmentId")
        check(s.i("status") == 1 && s.i("driver_id") == 0) { "Shipment $shipmentId is not open" }
        list("vehicles").filter { it.i("model_id") == s.i("model_id") && driver(it.i("driver_id"))?.i("approved") == 1 }
            .forEach { put("shipments/driver/${it.i("vehicle_id")}/$shipmentId", s) }
    }

    @Synchronized
    fun setCustomerPayment(shipmentId: String, paymentStatus: Int) {
        val s = shipment(shipmentId) ?: error("No shipment $shipmentId")
        s.addProperty("payment_status", paymentStatus)
        publish(s)
    }

    @Synchronized
    fun cancelByCustomer(shipmentId: String) {
        val s = shipment(shipmentId) ?: error("No shipment $shipmentId")
        s.addProperty("status", Constants.Defaults.ShipmentStatus.ON_CUSTOMER_CANCELLED)
        publish(s)
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            val body = ex.requestBody.readBytes()
            val isForm = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
            val p = form(ex.requestURI.rawQuery) + if (isForm) form(String(body)) else emptyMap()
            synchronized(this) { route(ex, p, body) }
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, fail(e.toString()))
        }
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
        ex.close()
    }

    private fun route(ex: HttpExchange, p: Map<String, String>, body: ByteArray): Reply {
        val path = ex.requestURI.path
        return when {
            path.startsWith("/backend/") -> {
                val name = path.removePrefix("/backend/")
                val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
                val d = tokens[token]?.let { driver(it) }
                if (name !in public && d == null) json(401, fail("Unauthenticated"))
                else backend(name, p, d, token)?.let { json(200, it) } ?: json(404, fail("Not found"))
            }
            path == "/functions/cancelShipmentRequestDriver" -> json(200, rejectRequest(p))
            path == "/driverReached" -> json(200, driverReached(gson.fromJson(String(body), JsonObject::class.java)))
            path == "/maps/api/directions/json" -> json(200, directions(p))
            path == "/maps/api/distancematrix/json" -> json(200, matrix(p))
            // Unlike S3, any other PUT path is stored with no check of its signature or bucket;
            // the ETag is the data's hex MD5 in quotes, as S3 gives for a plain single-part
            // upload.
            ex.requestMethod == "PUT" -> {
                val data = unchunk(ex, body)
                objects[path] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to data
                val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
                Reply(200, ByteArray(0), headers = mapOf("ETag" to "\"$md5\""))
            }
            // Stored objects come back without any signature check, whereas S3 asks for one on
            // objects that are not public; a missing key falls to the JSON 404 below, not S3's XML
            // NoSuchKey error.
            ex.requestMethod == "GET" && path in objects -> objects.getValue(path).let { Reply(200, it.second, it.first) }
            else -> json(404, fail("Not found"))
        }
    }

    private fun backend(name: String, p: Map<String, String>, d: JsonObject?, token: String): JsonObject? = when (name) {
        "driver/api/verify_driver_mobile", "customer/api/resend_otp" -> {
            val mobile = p["mobile"].orEmpty()
            if (list("drivers").none { it.s("driver_mobile") == mobile && it.s("code") == p["code"] }) fail("This mobile number is not registered")
            else {
                val otp = (1000 + random.nextInt(9000)).toString()
                otps[mobile] = otp
                println("[backend] SMS to +${p["code"]} $mobile: your verification code is $otp")
                ok("We have sent a 4 digit OTP to +${p["code"]} $mobile", obj("api_token" to "", "driver_data" to JsonArray()))
            }
        }
        "driver/api/verify_driver_otp" -> {
            val mobile = p["mobile"].orEmpty()
            val dd = list("drivers").find { it.s("driver_mobile") == mobile && it.s("code") == p["code"] }
            if (dd == null || otps[mobile] == null || otps[mobile] != p["otp"]) fail("Invalid OTP")
            else {
                otps.remove(mobile)
                dd.addProperty("latitude", p["latitude"]); dd.addProperty("longitude", p["longitude"])
                ok("Login successful", obj("api_token" to issueToken(dd), "driver_data" to listOf(driverData(dd))))
            }
        }
        "driver/api/register_driver" -> {
            val r = gson.fromJson(p["driver_details"].orEmpty(), JsonObject::class.java) ?: JsonObject()
            val mobile = r.f("mobile")
            when {
                r.f("first_name").isEmpty() || mobile.length < 8 -> fail("Please fill all the fields")
                list("drivers").any { it.s("driver_mobile") == mobile } -> fail("This mobile number is already registered")
                else -> {
                    val nd = obj(
                        "driver_id" to nextId("drivers", "driver_id"), "driver_name" to "${r.f("first_name")} ${r.f("last_name")}".trim(),
                        "driver_mobile" to mobile, "code" to r.f("code").ifEmpty { "965" }, "dob" to r.f("dob"),
                        "image" to r.f("image").ifEmpty { null }, "email" to r.f("email"), "approved" to 0, "vehicle_id" to 0,
                        "joining_date" to now("yyyy-MM-dd"), "documents" to r.fe("user_docs")
                    )
                    db.getAsJsonArray("drivers").add(nd)
                    ok("Registration successful, please add your vehicle", obj("api_token" to issueToken(nd), "driver_id" to nd.i("driver_id"), "driver_name" to nd.s("driver_name"), "driver_mobile" to mobile))
                }
            }
        }
        "driver/api/add_vehicle" -> {
            val r = gson.fromJson(p["vehicle_details"].orEmpty(), JsonObject::class.java) ?: JsonObject()
            val brand = r.f("vehicle_brand").toDoubleOrNull()?.toInt()
            val model = r.f("vehicle_model").toDoubleOrNull()?.toInt()
            val type = r.f("vehicle_type").toDoubleOrNull()?.toInt()
            when {
                p.i("id") != d!!.i("driver_id") -> fail("Not authorised", 2)
                list("wagon_types").none { it.i("vehicle_type_id") == type } || list("models").none { it.i("vehicle_model_id") == model && it.i("brand_id") == brand } ->
                    fail("Please select the vehicle brand, model and wagon type")
                else -> {
                    val v = obj(
                        "vehicle_id" to nextId("vehicles", "vehicle_id"), "driver_id" to d.i("driver_id"), "vehicel_name" to r.f("vehicle_name"),
                        "registration_number" to r.f("registration_number"), "vehicle_color" to r.f("vehicle_color"), "vehicle_brand" to brand,
                        "vehicle_model" to model, "model_id" to type, "description" to r.f("description"), "documents" to r.fe("docs")
                    )
                    db.getAsJsonArray("vehicles").add(v)
                    d.addProperty("vehicle_id", v.i("vehicle_id"))
                    ok("Vehicle added successfully", obj("api_token" to token, "driver_data" to listOf(driverData(d))))
                }
            }
        }
        "driver/api/logout" -> { tokens.remove(token); d!!.addProperty("online", 0); ok("Logged out successfully") }
        "driver/api/avail_status_change" -> {
            listOf("latitude", "longitude", "status").forEach { d!!.addProperty(if (it == "status") "online" else it, p[it]) }
            ok(if (p.i("status") == 1) "You are online now" else "You are offline now")
        }
        "driver/api/location_update" -> { d!!.addProperty("latitude", p["lat"]); d.addProperty("longitude", p["lng"]); ok("Location updated") }
        "customer/api/auth_check" -> ok("Authorised")
        "customer/api/get_time" -> ok("", obj("Date" to now("dd-MM-yyyy"), "Time" to now("HH:mm:ss")))
        "driver/api/vehicle_type" -> ok("", *list("wagon_types").toTypedArray())
        "driver/api/brand_list" -> ok("", *list("brands").toTypedArray())
        "driver/api/vehicle_model" -> list("models").filter { it.s("brand_id") == p["brand_id"] }
            .let { if (it.isEmpty()) fail("No models found for this brand") else ok("", *it.toTypedArray()) }
        "shipment/api/get_cancelation_reason" -> db.getAsJsonObject("cancel_reasons").getAsJsonArray(p["type"].orEmpty())
            ?.let { ok("", obj("reasons" to it)) } ?: fail("No reasons found")
        "driver/api/get_scheduled" -> {
            val model = driver(p.i("driver"))?.let { vehicle(it.i("vehicle_id")) }?.i("model_id")
            val items = list("shipments").filter { it.i("status") == 1 && it.i("driver_id") == 0 && it.i("model_id") == model && it.s("date_of_pickup") > now("yyyy-MM-dd") }
                .sortedBy { it.s("date_of_pickup") + it.s("pickup_time") }
                .map { obj("shipment_id" to it.s("shipment_id"), "customer_id" to it.s("customer_id"), "pickup_address" to it.s("pickup_address"), "pickup_latitude" to it.s("pickup_latitude"), "pickup_longitude" to it.s("pickup_longitude"), "scheduled_date" to it.s("date_of_pickup"), "scheduled_time" to it.s("pickup_time")) }
            ok(if (items.isEmpty()) "No scheduled shipments found" else "", *items.toTypedArray())
        }
        "driver/api/driver_earnings" -> {
            val e = list("earnings").filter { it.i("driver_id") == p.i("id") }.sortedByDescending { it.s("shipment_date") }
            ok("", obj("total" to money(e.sumOf { it.d("earnings") }), "shipment_earning" to e.map { x ->
                val s = shipment(x.s("shipment_id"))
                obj("shipment_id" to x.s("shipment_id"), "shipment_date" to x.s("shipment_date"), "earnings" to x.s("earnings"), "pickup_address" to s?.s("pickup_address"), "drop_address" to s?.s("drop_address"))
            }))
        }
        "shipment/api/get_shipment_details" -> shipment(p["id"])?.takeIf { it.i("driver_id") == d!!.i("driver_id") }?.let { s ->
            val e = list("earnings").find { it.s("shipment_id") == s.s("shipment_id") }
            ok("", s.deepCopy().apply {
                addProperty("earnings", e?.s("earnings")); addProperty("shipment_date", e?.s("shipment_date")); addProperty("amount", s.s("invoice_amount"))
                addProperty("distance", String.format(Locale.US, "%.1f", length(route(at(s, "pickup"), at(s, "drop")))))
            })
        } ?: fail("Shipment not found")
        "driver/api/driver_get_profile" -> driver(p.i("id"))?.let { dd ->
            val v = vehicle(dd.i("vehicle_id"))
            val done = list("shipments").filter { it.i("driver_id") == dd.i("driver_id") && it.i("status") == 6 && it.s("is_cash_shipment") == "1" }
            val earned = list("earnings").filter { it.i("driver_id") == dd.i("driver_id") }
            val rates = list("reviews").filter { it.i("driver_id") == dd.i("driver_id") }.map { it.d("rating") }
            ok("", obj(
                "driver_id" to dd.i("driver_id"), "driver_mobile" to dd.s("driver_mobile"), "driver_name" to dd.s("driver_name"),
                "vehicle_id" to (v?.i("vehicle_id") ?: 0), "vehicel_name" to v?.s("vehicel_name"), "model_id" to (v?.i("model_id") ?: 0),
                "model_name" to list("wagon_types").find { it.i("vehicle_type_id") == v?.i("model_id") }?.s("vehicle_type_name"),
                "image" to dd["image"], "email" to dd.s("email"), "joining_date" to dd.s("joining_date"), "registration_number" to v?.s("registration_number"),
                "rating" to if (rates.isEmpty()) 0f else (rates.average() * 10).roundToInt() / 10f,
                "wallet_balance" to money(earned.sumOf { it.d("earnings") }), "amount_collect" to money(done.sumOf { it.d("invoice_amount") })
            ))
        } ?: fail("Driver not found")
        "driver/api/get_driver_rating" -> list("reviews").filter { it.i("driver_id") == p.i("id") }.sortedBy { it.s("shipment_on") }
            .map { obj("rating" to it.d("rating"), "shipment_on" to it.s("shipment_on"), "customer" to it.s("customer"), "comment" to it.s("comment")) }
            .let { obj("status" to 1, "message" to if (it.isEmpty()) "No reviews yet" else null, "data" to it) }
        "driver/api/report_issue" -> {
            if (!db.has("issues")) db.add("issues", JsonArray())
            db.getAsJsonArray("issues").add(obj("driver_id" to p["id"], "issue" to p["issue"], "images" to p["images"], "reported_on" to now("yyyy-MM-dd HH:mm:ss")))
            ok("Your issue has been reported, we will get back to you soon")
        }
        "customer/api/post_customer_rating" -> mine(p, d!!, 6..6) { s ->
            s.addProperty("customer_rating", p["rating"]); s.addProperty("customer_comment", p["comment"]); "Thank you for rating the customer"
        }
        "shipment/api/accept_shipment" -> {
            val s = shipment(p["shipment_id"])
            val v = vehicle(d!!.i("vehicle_id"))
            when {
                s == null -> fail("Shipment not found")
                d.i("approved") == 0 || v == null -> fail("Your account is not approved to take shipments", 2)
                s.i("driver_id") == d.i("driver_id") && s.i("status") in 2..5 -> ok("Shipment already accepted", s)
                s.i("status") != 1 || s.i("driver_id") != 0 -> fail("This shipment has been assigned to another driver")
                s.i("model_id") != v.i("model_id") -> fail("This shipment needs another wagon type")
                else -> {
                    s.addProperty("driver_id", d.s("driver_id")); s.addProperty("vehicle_id", v.i("vehicle_id")); s.addProperty("status", 2)
                    publish(s)
                    ok(if (p["scan"] == "1") "Shipment accepted by scan" else "Shipment accepted", s)
                }
            }
        }
        "shipment/api/arrived_for_pickup" -> mine(p, d!!, 2..2) { it.addProperty("status", 3); "Customer informed of your arrival" }
        "shipment/api/on_route" -> mine(p, d!!, 3..3) { it.addProperty("status", 4); "Pickup confirmed, trip started" }
        "shipment/api/shipment_reached" -> mine(p, d!!, 4..4) { it.addProperty("status", 5); "Reached the delivery point" }
        "shipment/api/mark_pickup_done_for_shipment" -> mine(p, d!!, 4..4) { s ->
            if (s.s("next_day_delivery") != "1") null else { s.addProperty("next_day_delivery", "2"); "Shipment marked for next day delivery" }
        }
        "shipment/api/shipment_completed" -> mine(p, d!!, 5..5) { s ->
            if (s.s("is_cash_shipment") == "1" && s.i("payment_status") != 2) null else complete(s)
        }
        "cashshipment/api/collect_cash_from_customer" -> mine(p, d!!, 5..5) { s -> s.addProperty("payment_status", 2); complete(s) }
        "shipment/api/canceled_by_driver" -> mine(p, d!!, 2..4) { s ->
            s.addProperty("status", Constants.Defaults.ShipmentStatus.ON_DRIVER_CANCELLED); s.addProperty("cancelation_reason", p["cancelation_reason"]); "Shipment cancelled"
        }
        else -> null
    }

    /** A step on the signed-in driver's own shipment in one of the given states; the change returns its message, or null when not allowed. */
    private fun mine(p: Map<String, String>, d: JsonObject, states: IntRange, change: (JsonObject) -> String?): JsonObject {
        val s = shipment(p["shipment_id"]) ?: return fail("Shipment not found")
        if (s.i("driver_id") != d.i("driver_id")) return fail("You are not assigned to this shipment", 2)
        if (s.i("status") !in states) return fail("This step is not allowed in the shipment's current state")
        val msg = change(s) ?: return fail("This step is not allowed for this shipment")
        publish(s)
        return ok(msg, s)
    }

    private fun complete(s: JsonObject): String {
        s.addProperty("status", 6)
        val share = db.getAsJsonObject("settings").d("driver_share")
        db.getAsJsonArray("earnings").add(obj("driver_id" to s.i("driver_id"), "shipment_id" to s.s("shipment_id"), "shipment_date" to now("yyyy-MM-dd HH:mm:ss"), "earnings" to money(s.d("invoice_amount") * share)))
        return "Shipment completed successfully"
    }

    private fun rejectRequest(p: Map<String, String>): JsonObject {
        val path = "shipments/driver/${p["vehicle_id"]}/${p["shipment_id"]}"
        if (path !in published) return fail("No such request")
        put(path, null)
        return ok("Request cancelled")
    }

    private fun driverReached(body: JsonObject?): JsonObject {
        val s = shipment(body?.s("shipment_id")) ?: return fail("Shipment not found")
        println("[functions] customer ${s.s("customer_id")} notified: driver reached for shipment ${s.s("shipment_id")}")
        return ok("Customer notified")
    }

    // Writes the shipment's nodes as the backend keeps them: the customer's copy, the open list, the assigned vehicle's list.
    private fun publish(s: JsonObject) {
        val id = s.s("shipment_id")
        val st = s.i("status")
        val vid = s.i("vehicle_id")
        val open = st == 1 && vid == 0
        val want = linkedMapOf("shipments/customer/${s.s("customer_id")}/$id" to s)
        if (open && s.s("date_of_pickup") <= now("yyyy-MM-dd")) want["shipments/open_requests/$id"] = s
        if (vid != 0 && st in 2..5) want["shipments/driver_shipments/$vid/$id"] = s
        published.keys.filter { it.startsWith("shipments/") && it.endsWith("/$id") && it !in want && !(open && it.startsWith("shipments/driver/")) }
            .forEach { put(it, null) }
        want.forEach { (k, v) -> put(k, v) }
    }

    // A new node is written whole, a known one field by field, as the backend's updates do.
    private fun put(path: String, o: JsonObject?) {
        val ref = FirebaseDatabase.getInstance().getReference(path)
        val old = published[path]
        if (o == null) {
            if (old != null) ref.removeValue()
            published.remove(path)
            return
        }
        if (old == null) ref.setValue(o) else o.entrySet().filter { old[it.key] != it.value }.forEach { ref.child(it.key).setValue(it.value) }
        published[path] = o.deepCopy()
    }

    private fun directions(p: Map<String, String>): JsonObject {
        // Any non-blank key passes, whereas Google's service rejects a key it does not recognise.
        // Origin and destination must be "lat,lng": addresses or place ids, which Google resolves,
        // give NOT_FOUND here. Exactly one route with one leg comes back, drawn by route() rather
        // than along roads.
        if (p["key"].isNullOrBlank()) return obj("status" to "REQUEST_DENIED", "error_message" to "The provided API key is invalid.", "routes" to JsonArray())
        val a = point(p["origin"])
        val b = point(p["destination"])
        if (a == null || b == null) return obj("status" to "NOT_FOUND", "routes" to JsonArray())
        val pts = route(a, b)
        val (dist, dur) = measures(pts)
        val leg = obj("distance" to dist, "duration" to dur, "start_location" to loc(a), "end_location" to loc(b))
        return obj("status" to "OK", "routes" to listOf(obj("summary" to "", "overview_polyline" to obj("points" to encode(pts)), "legs" to listOf(leg))))
    }

    private fun matrix(p: Map<String, String>): JsonObject {
        if (p["key"].isNullOrBlank()) return obj("status" to "REQUEST_DENIED", "error_message" to "The provided API key is invalid.", "rows" to JsonArray())
        // origin_addresses and destination_addresses echo the raw "|"-separated input, whereas
        // Google returns the addresses it resolved; each origin and destination pair is measured
        // on its own route().
        val os = p["origins"].orEmpty().split("|")
        val ds = p["destinations"].orEmpty().split("|")
        val rows = os.map { o ->
            obj("elements" to ds.map { d ->
                val a = point(o)
                val b = point(d)
                if (a == null || b == null) obj("status" to "NOT_FOUND") else measures(route(a, b)).let { obj("status" to "OK", "distance" to it.first, "duration" to it.second) }
            })
        }
        return obj("status" to "OK", "origin_addresses" to os, "destination_addresses" to ds, "rows" to rows)
    }

    // Street-like route: along the origin's latitude, then the destination's longitude, in steps of about 500 m.
    private fun route(a: Point, b: Point): List<Point> = listOf(a, a.first to b.second, b).zipWithNext().flatMap { (x, y) ->
        val n = max(1, Math.ceil(km(x, y) / 0.5).toInt())
        (0 until n).map { k -> x.first + (y.first - x.first) * k / n to x.second + (y.second - x.second) * k / n }
    } + listOf(b)

    private fun km(a: Point, b: Point): Double {
        val dLat = Math.toRadians(b.first - a.first)
        val dLng = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6371 * asin(sqrt(h))
    }

    private fun length(pts: List<Point>) = pts.zipWithNext().sumOf { km(it.first, it.second) }

    private fun measures(pts: List<Point>): Pair<JsonObject, JsonObject> {
        val meters = (length(pts) * 1000).roundToInt()
        // Travel time comes from the seed's fixed speed_kmh, with none of the road or traffic data
        // Google's services use: at 30 km/h, 1500 m gives 180 s, and (180 + 30) / 60 = 3 gives "3
        // mins".
        val seconds = (meters / 1000.0 / db.getAsJsonObject("settings").d("speed_kmh") * 3600).roundToInt()
        val mins = max(1, (seconds + 30) / 60)
        val minText = { m: Int -> "$m min${if (m == 1) "" else "s"}" }
        val text = if (mins < 60) minText(mins) else "${mins / 60} hour${if (mins / 60 == 1) "" else "s"} ${minText(mins % 60)}"
        val distText = if (meters < 1000) "$meters m" else String.format(Locale.US, "%.1f km", meters / 1000.0)
        return obj("text" to distText, "value" to meters) to obj("text" to text, "value" to seconds)
    }

    // Google's encoded polyline format, 5 decimal places.
    private fun encode(pts: List<Point>): String {
        val out = StringBuilder()
        var last = 0L to 0L
        val put = { v: Long ->
            var x = if (v < 0) (v shl 1).inv() else v shl 1
            while (x >= 0x20) { out.append(((0x20 or (x and 0x1f).toInt()) + 63).toChar()); x = x shr 5 }
            out.append((x + 63).toInt().toChar())
        }
        pts.forEach { (lat, lng) ->
            val e = Math.round(lat * 1e5) to Math.round(lng * 1e5)
            put(e.first - last.first); put(e.second - last.second); last = e
        }
        return out.toString()
    }

    // S3 SigV4 streaming uploads arrive in aws-chunked framing: "<hex size>;chunk-signature=...\r\n<data>\r\n".
    private fun unchunk(ex: HttpExchange, b: ByteArray): ByteArray {
        val h = ex.requestHeaders
        if (h.getFirst("x-amz-content-sha256")?.startsWith("STREAMING-") != true && h.getFirst("Content-Encoding")?.contains("aws-chunked") != true) return b
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < b.size) {
            val eol = (i until b.size - 1).first { b[it] == '\r'.code.toByte() && b[it + 1] == '\n'.code.toByte() }
            // The chunk signature after ";" is dropped unread, whereas S3 checks each chunk's
            // signature and rejects the upload on a mismatch.
            val size = String(b, i, eol - i).substringBefore(";").trim().toInt(16)
            if (size == 0) break
            out.write(b, eol + 2, size)
            i = eol + 2 + size + 2
        }
        return out.toByteArray()
    }

    private fun issueToken(d: JsonObject) = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { tokens[it] = d.i("driver_id") }

    private fun driverData(d: JsonObject): JsonObject {
        val v = vehicle(d.i("vehicle_id"))
        return obj(
            "driver_id" to d.i("driver_id"), "vehicle_id" to (v?.i("vehicle_id") ?: 0), "model_id" to (v?.i("model_id") ?: 0), "approved" to d.i("approved"),
            "image" to d["image"], "driver_mobile" to d.s("driver_mobile"), "driver_name" to d.s("driver_name"), "email" to d.s("email")
        )
    }

    private fun list(key: String) = db.getAsJsonArray(key).map { it.asJsonObject }
    private fun driver(id: Int) = list("drivers").find { it.i("driver_id") == id }
    private fun vehicle(id: Int) = list("vehicles").find { it.i("vehicle_id") == id }
    private fun shipment(id: String?) = list("shipments").find { it.s("shipment_id") == id }
    private fun nextId(key: String, field: String) = (list(key).maxOfOrNull { it.i(field) } ?: 0) + 1
    private fun at(s: JsonObject, prefix: String): Point = s.d("${prefix}_latitude") to s.d("${prefix}_longitude")
    private fun loc(p: Point) = obj("lat" to p.first, "lng" to p.second)
    private fun point(s: String?): Point? = s?.split(",")?.takeIf { it.size == 2 }?.let { (a, b) ->
        val lat = a.trim().toDoubleOrNull()
        val lng = b.trim().toDoubleOrNull()
        if (lat == null || lng == null) null else lat to lng
    }
    private fun now(pattern: String) = ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern(pattern))
    private fun money(x: Double) = String.format(Locale.US, "%.3f", x)
    private fun form(q: String?) = q.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }
    private fun ok(message: String, vararg data: JsonElement) = obj("status" to 1, "message" to message, "data" to JsonArray().apply { data.forEach { add(it) } })
    private fun fail(message: String, status: Int = 0) = obj("status" to status, "message" to message, "data" to JsonArray())
    private fun json(code: Int, o: JsonObject) = Reply(code, gson.toJson(o).toByteArray())

    private fun JsonObject.s(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
    private fun JsonObject.i(k: String) = s(k).toDoubleOrNull()?.toInt() ?: 0
    private fun JsonObject.d(k: String) = s(k).toDoubleOrNull() ?: 0.0
    private fun Map<String, String>.i(k: String) = get(k)?.toIntOrNull() ?: 0
    // Request models' keys, snake_case or their camelCase form.
    private fun camel(k: String) = k.split("_").mapIndexed { n, w -> if (n == 0) w else w.replaceFirstChar { it.uppercase() } }.joinToString("")
    private fun JsonObject.f(k: String) = s(k).ifEmpty { s(camel(k)) }
    private fun JsonObject.fe(k: String): JsonElement? = get(k) ?: get(camel(k))
}
