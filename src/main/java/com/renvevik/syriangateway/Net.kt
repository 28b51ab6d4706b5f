package com.renvevik.syriangateway

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyManager
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Tracks the exit network that the streams leave from, and measures it: transport, operator,
 * VPN, then the public IP and country (ipinfo's JSON form) and whether the ShamCash site opens,
 * both fetched over the exit network itself.
 */
class Net(private val ctx: Context, private val onChange: () -> Unit) {

    companion object {
        /** The IP lookup and the ShamCash page; runs and tests point them at this machine. */
        @Volatile var lookupUrl = "https://ipinfo.io/json"
        @Volatile var shamcashUrl = "https://shamcash.com/"

        /** Loopback, any-local, link-local, site-local and IPv6 unique-local (fc00::/7). */
        fun isPrivate(a: InetAddress) = a.isLoopbackAddress || a.isAnyLocalAddress ||
            a.isLinkLocalAddress || a.isSiteLocalAddress ||
            (a is Inet6Address && (a.address[0].toInt() and 0xFE) == 0xFC)
    }

    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private var mode = NetworkMode.AUTO
    private var callback: ConnectivityManager.NetworkCallback? = null
    /** The exit network last reported, so only its appearance, loss or replacement is a change. */
    @Volatile private var current: Network? = null

    fun start(mode: NetworkMode) {
        this.mode = mode
        current = if (mode == NetworkMode.AUTO) cm.activeNetwork else null
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (network != current) { current = network; onChange() }
            }
            override fun onLost(network: Network) {
                if (network == current) { current = null; onChange() }
            }
        }
        callback = cb
        if (mode == NetworkMode.AUTO) cm.registerDefaultNetworkCallback(cb)
        else cm.requestNetwork(NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(if (mode == NetworkMode.CELLULAR) NetworkCapabilities.TRANSPORT_CELLULAR
                              else NetworkCapabilities.TRANSPORT_WIFI)
            .build(), cb)
    }

    fun stop() {
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        current = null
    }

    /** AUTO: the current default network; forced: the requested one once it is available. */
    fun exit(): Network? = if (mode == NetworkMode.AUTO) cm.activeNetwork else current

    fun check(): NetInfo {
        val now = System.currentTimeMillis()
        val vpn = cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        val exit = exit() ?: return NetInfo(phoneVpn = vpn, checkedAt = now)
        val caps = cm.getNetworkCapabilities(exit)
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val operator = if (transport != "cellular") null else
            ctx.getSystemService(TelephonyManager::class.java)?.networkOperatorName?.takeIf { it.isNotEmpty() }

        val http = OkHttpClient.Builder()
            .socketFactory(exit.socketFactory)
            .dns(object : Dns { override fun lookup(hostname: String) = exit.getAllByName(hostname).toList() })
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
        val shamcash = runCatching {
            http.newCall(Request.Builder().url(shamcashUrl).build()).execute().use { it.isSuccessful }
        }.getOrDefault(false)
        val info = NetInfo(phoneVpn = vpn, operator = operator, shamcash = shamcash, checkedAt = now,
            transport = transport)
        return runCatching {
            val j = http.newCall(Request.Builder().url(lookupUrl).build()).execute().use {
                JSONObject(it.body!!.string())
            }
            fun field(k: String) = j.optString(k).ifEmpty { null }
            info.copy(ip = field("ip"), country = field("country"), org = field("org"), city = field("city"))
        }.getOrElse { info.copy(error = it.message ?: it.javaClass.simpleName) }
    }
}
