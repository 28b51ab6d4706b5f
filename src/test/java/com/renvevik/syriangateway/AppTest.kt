package com.renvevik.syriangateway

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.widget.Button
import android.widget.EditText
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The screens: activation, the network check, the API card, settings, deactivation, reopening. */
class AppTest : AppTestBase() {

    @Test
    fun activationSavesTheSettingsOrShowsTheRefusal() {
        val a = activity()
        assertEquals("رمز التفعيل غلط", activate(a, gw.url, "999"))
        assertTrue(activate(a, "", gw.code).isNotEmpty())
        assertEquals("السيرفر ما رد بشكل صحيح (HTTP 404)", activate(a, gw.url + "/nothing", gw.code))
        assertFalse(prefs.registered)

        activate(a, gw.url + "/", gw.code)
        assertEquals(gw.url, prefs.server)
        assertTrue(prefs.deviceId != null && prefs.deviceSecret != null)
        assertEquals(gw.proxyPort, prefs.api!!.port)
        assertTrue("تشغيل" in texts(a) && "لسا ما انفحصت الشبكة" in texts(a))
    }

    @Test
    fun networkCheckFillsTheCardOrShowsTheLookupsError() {
        register()
        val a = activity()
        view(a, "فحص الشبكة").performClick()
        waitFor("the check") { !GwState.checking && "فحص الشبكة" in texts(a) }
        val t = texts(a)
        assertTrue(t.toString(), listOf("نت سوري ✓", "الشام كاش بيفتح ✓", "127.0.0.1", "Syriatel").all { it in t })
        assertFalse("في VPN شغّال على التلفون: طفّيه، لازم النت يطلع سوري." in t)

        lookup.stop()
        view(a, "فحص الشبكة").performClick()
        waitFor("the failed check") { !GwState.checking && "ما عرفنا البلد" in texts(a) }
        assertTrue(texts(a).contains("الشام كاش ما فتح") && GwState.net.error!!.isNotEmpty())
        assertTrue(GwState.net.error in texts(a))
    }

    @Test
    fun aForcedModeMeasuresOnTheRequestedNetworkAndAVpnWarns() {
        register(); prefs.mode = NetworkMode.WIFI
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(1)
        val vpn = ShadowNetwork.newInstance(17)
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        val a = activity()
        view(a, "فحص الشبكة").performClick()
        waitFor("the network request") { shadowOf(cm).networkCallbacks.isNotEmpty() }
        shadowOf(cm).networkCallbacks.single().onAvailable(wifi)
        waitFor("the check") { !GwState.checking && "فحص الشبكة" in texts(a) }
        assertEquals("wifi", GwState.net.transport)
        assertTrue("واي فاي" in texts(a) && "في VPN شغّال على التلفون: طفّيه، لازم النت يطلع سوري." in texts(a))
        assertTrue("the request is released", shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun theApiCardShowsCopiesAndSharesTheDetails() {
        register()
        val api = prefs.api!!
        val a = activity()
        assertTrue(listOf(api.proxy, api.pac, api.chromeMac).all { it in texts(a) })
        views(a.window.decorView).filterIsInstance<Button>().filter { it.text == "نسخ" }[1].performClick()
        assertEquals(api.pac, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        view(a, "مشاركة الـAPI").performClick()
        val sent = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, api.proxy in text && api.pac in text && api.chromeMac in text)
    }

    @Test
    fun settingsAreSavedAndARunningServiceRestarts() {
        register(); startGateway()
        val a = activity()
        view(a, "الواي فاي دايماً").performClick()
        assertEquals(NetworkMode.WIFI, prefs.mode)
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStartedService)
        waitFor("the restart") { shadowOf(app).peekNextStartedService() != null }
        assertTrue(prefs.wantRunning)

        view(a, "ارفض الاتصالات إذا النت مو سوري").performClick()
        assertFalse(prefs.requireSyrian)
    }

    @Test
    fun deactivationForgetsTheRegistration() {
        register(); prefs.setWantRunning(true); prefs.mode = NetworkMode.CELLULAR
        val a = activity()
        shadowOf(app).clearStartedServices()
        view(a, "إلغاء تفعيل هالتلفون").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(prefs.registered || prefs.wantRunning || prefs.api != null)
        assertEquals(gw.url, prefs.server); assertEquals(NetworkMode.CELLULAR, prefs.mode)
        assertTrue("تفعيل التلفون" in texts(a))
        assertEquals(gw.url, views(a.window.decorView).filterIsInstance<EditText>()[0].text.toString())
    }

    @Test
    fun reopeningRestartsTheServiceOnlyWhenItWasLeftOn() {
        register()
        activity()
        assertNull(shadowOf(app).nextStartedService)
        prefs.setWantRunning(true)
        activity()
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun isPrivateMatchesLocalAddressesOnly() {
        val local = listOf("127.0.0.1", "0.0.0.0", "169.254.1.1", "10.1.2.3", "172.16.0.1", "172.31.255.255",
            "192.168.1.1", "::1", "fe80::1", "fc00::1", "fdff::1")
        val public = listOf("8.8.8.8", "172.32.0.1", "198.51.100.2", "100.64.0.1", "2001:db8::1", "fe00::1")
        local.forEach { assertTrue(it, Net.isPrivate(InetAddress.getByName(it))) }
        public.forEach { assertFalse(it, Net.isPrivate(InetAddress.getByName(it))) }
    }
}
