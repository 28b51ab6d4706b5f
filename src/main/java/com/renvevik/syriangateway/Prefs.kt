package com.renvevik.syriangateway

import android.content.Context
import org.json.JSONObject

/** The saved registration and settings. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    /** Empty until the user types it on the register screen. */
    var server: String
        get() = sp.getString("server", "")!!
        set(v) = sp.edit().putString("server", v).apply()
    var deviceId: String?
        get() = sp.getString("deviceId", null)
        set(v) = sp.edit().putString("deviceId", v).apply()
    var deviceSecret: String?
        get() = sp.getString("deviceSecret", null)
        set(v) = sp.edit().putString("deviceSecret", v).apply()
    var apiJson: String?
        get() = sp.getString("apiJson", null)
        set(v) = sp.edit().putString("apiJson", v).apply()
    val api: Api? get() = apiJson?.let { Api.from(JSONObject(it)) }
    val registered get() = deviceSecret != null

    /** The user left the gateway switched on. */
    val wantRunning get() = sp.getBoolean("wantRunning", false)
    fun setWantRunning(on: Boolean) = sp.edit().putBoolean("wantRunning", on).apply()

    var mode: NetworkMode
        get() = NetworkMode.valueOf(sp.getString("mode", null) ?: NetworkMode.AUTO.name)
        set(v) = sp.edit().putString("mode", v.name).apply()
    var requireSyrian: Boolean
        get() = sp.getBoolean("requireSyrian", true)
        set(v) = sp.edit().putBoolean("requireSyrian", v).apply()

    /** Drops the registration; the server, the network mode and the switch stay. */
    fun forget() = sp.edit().remove("deviceId").remove("deviceSecret").remove("apiJson")
        .remove("wantRunning").apply()
}
