package com.renvevik.syriangateway

import org.json.JSONObject

/** One measurement of the exit network; checkedAt 0 means none has finished yet. */
data class NetInfo(
    val ip: String? = null,
    val country: String? = null,
    val phoneVpn: Boolean = false,
    val operator: String? = null,
    val org: String? = null,
    val city: String? = null,
    /** Null until the ShamCash site was tried. */
    val shamcash: Boolean? = null,
    val checkedAt: Long = 0L,
    val error: String? = null,
    /** "cellular", "wifi", "none", or another transport's name. */
    val transport: String = "none",
) {
    val syrian get() = country == "SY"

    /** The status the tunnel pushes to the server. */
    fun json(): JSONObject = JSONObject()
        .put("ip", ip).put("country", country).put("syrian", syrian).put("phoneVpn", phoneVpn)
        .put("operator", operator).put("org", org).put("city", city).put("shamcash", shamcash)
        .put("transport", transport).put("checkedAt", checkedAt).put("error", error)
}
