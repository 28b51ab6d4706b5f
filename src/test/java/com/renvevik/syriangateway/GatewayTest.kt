package com.renvevik.syriangateway

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.Socket
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager

/** The gateway service and its tunnel, against the gateway stand-in and the test host. */
class GatewayTest : AppTestBase() {

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun shown() = text(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    private fun online() = waitFor("the link") { GwState.link == Link.ONLINE && GwState.net.checkedAt != 0L }

    /** A browser's CONNECT through the stand-in's proxy port; returns the socket after the answer's head. */
    private fun connect(target: String): Pair<Socket, String> {
        val api = prefs.api!!
        val s = Socket("127.0.0.1", api.port).apply { soTimeout = 20_000 }
        val auth = Base64.getEncoder().encodeToString("${api.user}:${api.pass}".toByteArray())
        s.getOutputStream().write("CONNECT $target HTTP/1.1\r\nProxy-Authorization: Basic $auth\r\n\r\n".toByteArray())
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(s.getInputStream().read().toChar())
        return s to head.toString()
    }
    private fun refusal(target: String) = connect(target).let { (s, head) ->
        assertTrue(head, head.startsWith("HTTP/1.1 502"))
        s.getInputStream().readNBytes(head.substringAfter("Content-Length: ").substringBefore("\r").toInt())
            .toString(Charsets.UTF_8).also { s.close() }
    }

    @Test
    fun startGoesOnlineHoldsTheLocksAndStopsFromTheNotification() {
        register(withApi = false)
        val service = startGateway()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        assertEquals(1, wifi.activeLockCount)
        online()
        waitFor("the notification") { shown() == "شغّال على نت سوري" }
        assertEquals(gw.proxyPort, prefs.api!!.port)
        waitFor("the status push") { gw.statuses.any { it.getJSONObject("net").optString("country") == "SY" } }
        val a = activity()
        assertTrue("شغّال" in texts(a) && prefs.api!!.proxy in texts(a))

        service.onStartCommand(android.content.Intent(app, GatewayService::class.java)
            .setAction(GatewayService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(prefs.wantRunning)
        service.onDestroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, wifi.activeLockCount)
        assertEquals(Link.STOPPED, GwState.link)
    }

    @Test
    fun aStreamReachesTheTestHostAndEndClosesBothSides() {
        register(); startGateway(); online()
        val (s, head) = connect("198.51.100.2:80")
        assertTrue(head, head.startsWith("HTTP/1.1 200"))
        s.getOutputStream().write("GET / HTTP/1.0\r\nHost: 198.51.100.2\r\n\r\n".toByteArray())
        val page = s.getInputStream().readAllBytes().toString(Charsets.UTF_8)
        assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("hello from the test host"))
        waitFor("the phone's side to close") { GwState.streams == 0 }
        assertTrue(GwState.bytesDown.get() >= page.length)
        s.close()
    }

    @Test
    fun aPausedStreamStillResumesAndEndsAfterTheBrowsersEnd() {
        register(); startGateway(); online()
        val (s, head) = connect("198.51.100.2:80")
        assertTrue(head, head.startsWith("HTTP/1.1 200"))
        gw.pause(true)
        s.getOutputStream().write("GET / HTTP/1.0\r\nHost: 198.51.100.2\r\n\r\n".toByteArray())
        s.shutdownOutput()
        Thread.sleep(500)                          // the request and the browser's END reach the phone
        gw.pause(false)
        val page = s.getInputStream().readAllBytes().toString(Charsets.UTF_8)
        assertTrue(page, page.contains("hello from the test host"))
        waitFor("the phone's side to close") { GwState.streams == 0 }
        s.close()
    }

    @Test
    fun streamsAreRefusedOutsideTheRules() {
        register(); startGateway(); online()
        assertEquals("not allowed on the phone", refusal("example.org:443"))
        assertEquals("not allowed on the phone", refusal("198.51.100.2:8080"))
        assertEquals("resolves to a private address", refusal("localhost:80"))
        assertFalse(refusal("Sub.LOCALHOST.:443") == "not allowed on the phone")
        GwState.net = GwState.net.copy(country = "DE")
        assertEquals("phone internet is not Syrian (DE). Turn off the VPN on the phone.", refusal("198.51.100.2:80"))
        prefs.requireSyrian = false
        connect("198.51.100.2:80").let { (s, head) -> s.close(); assertTrue(head, head.startsWith("HTTP/1.1 200")) }
    }

    @Test
    fun http401AndClose4001StopTheRetriesButOtherFailuresRetry() {
        register()
        prefs.deviceSecret = "wrong"
        val refused = startGateway()
        waitFor("the 401") { GwState.link == Link.ERROR }
        assertEquals("السيرفر رفض الجهاز (401). فعّله من جديد.", GwState.linkError)
        waitFor("the notification") { shown() == "خطأ: السيرفر رفض الجهاز (401). فعّله من جديد." }
        val asked = gw.requests
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120)); Thread.sleep(300)
        assertEquals(asked, gw.requests)
        refused.onDestroy()

        prefs.server = gw.url + "/elsewhere"
        val other = startGateway()
        waitFor("a retry") { gw.requests >= asked + 2 }
        other.onDestroy()

        prefs.server = gw.url
        register()
        startGateway(); online()
        gw.revoke()
        waitFor("the 4001") { GwState.link == Link.ERROR }
        assertEquals("السيرفر حذف هالجهاز. فعّله من جديد.", GwState.linkError)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120)); Thread.sleep(300)
        assertEquals(1, gw.connections.get())
    }

    @Test
    fun aNetworkChangeKicksTheLinkAndItReconnects() {
        register(); startGateway(); online()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(5))
        waitFor("the reconnect") { gw.connections.get() == 2 && GwState.link == Link.ONLINE }
    }
}
