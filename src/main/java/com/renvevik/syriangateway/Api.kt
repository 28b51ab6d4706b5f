/*
 * Holds the gateway's connection settings and parses them from JSON.
 */
package com.renvevik.syriangateway

import org.json.JSONObject

/** Gateway settings. */
data class Api(
    val proxy: String,
    val host: String,
    val port: Int,
    val user: String,
    val pass: String,
    val pac: String,
    val chromeMac: String,
) {
    companion object {
        /**
         * getString and getInt throw JSONException on a missing key; only chromeMac, read with
         * optString, may be absent.
         */
        fun from(j: JSONObject) = Api(
            proxy = j.getString("proxy"),
            host = j.getString("host"),
            port = j.getInt("port"),
            user = j.getString("user"),
            pass = j.getString("pass"),
            pac = j.getString("pac"),
            chromeMac = j.optString("chromeMac"),
        )
    }
}
