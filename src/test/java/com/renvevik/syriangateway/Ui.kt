package com.renvevik.syriangateway

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.GatewayStub
import stubs.LookupStub

/**
 * Test helpers: the views on a screen, their texts, and waiting while the main looper runs, its
 * clock kept near real time.
 */
fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun view(a: Activity, text: String) =
    views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }

fun waitFor(what: String, seconds: Int = 20, cond: () -> Boolean) {
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Types into the register screen, presses the button, and returns the message under it. */
fun activate(a: Activity, server: String, code: String): String {
    val fields = views(a.window.decorView).filterIsInstance<EditText>()
    fields[0].setText(server); fields[1].setText(code)
    view(a, "تفعيل").performClick()
    waitFor("the activation") { "عم يفعّل…" !in texts(a) }
    return texts(a).last()
}

/** Runs the service that the app asked Android to start, as Android would. */
fun runStartedService(app: Application): ServiceController<GatewayService> =
    Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

/**
 * Each test gets the stand-ins on this machine (the gateway server, the IP lookup and ShamCash
 * page), a reset GwState, and its activities and services torn down after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    lateinit var gw: GatewayStub
    lateinit var lookup: LookupStub
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private val services = mutableListOf<ServiceController<GatewayService>>()

    @Before
    fun setUpStandIns() {
        GwState.link = Link.STOPPED; GwState.net = NetInfo(); GwState.streams = 0
        GwState.linkError = null; GwState.checking = false
        gw = GatewayStub("123456", listOf("198.51.100.2", "localhost", "*.localhost"))
        lookup = LookupStub(ConcurrentHashMap(mapOf("127.0.0.1" to listOf("SY", "Syriatel", "Damascus"))))
        Net.lookupUrl = lookup.lookupUrl; Net.shamcashUrl = lookup.pageUrl
    }

    @After
    fun tearDownStandIns() {
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        gw.stop(); lookup.stop()
    }

    fun activity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { activities += it }.setup().get()

    /** Registers with the gateway stand-in as the register screen does; the API details are optional. */
    fun register(withApi: Boolean = true) {
        val body = JSONObject().put("code", gw.code).toString().toRequestBody("application/json".toMediaType())
        val j = OkHttpClient().newCall(Request.Builder().url("${gw.url}/api/register").post(body).build())
            .execute().use { JSONObject(it.body!!.string()) }
        prefs.server = gw.url; prefs.deviceId = j.getString("deviceId"); prefs.deviceSecret = j.getString("deviceSecret")
        if (withApi) prefs.apiJson = j.getJSONObject("api").toString()
    }

    /** Starts the gateway as the app does, then runs the service that it asked for, as Android would. */
    fun startGateway(): GatewayService {
        GatewayService.start(app)
        return runStartedService(app).also { services += it }.get()
    }
}
