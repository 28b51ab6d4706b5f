package com.renvevik.syriangateway

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, which stands for Android here: not a test, and out of the
 * normal test run. With -Dgw.server and -Dgw.code it activates against that server and starts the
 * gateway; -Dgw.lookup / -Dgw.shamcash point the network check at this machine; -Dgw.stay keeps it
 * running that many seconds. Prints the screen's texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        System.getProperty("gw.lookup")?.let { Net.lookupUrl = it }
        System.getProperty("gw.shamcash")?.let { Net.shamcashUrl = it }
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val server = System.getProperty("gw.server")
        val code = System.getProperty("gw.code")
        if (server != null && code != null) {
            activate(a, server, code)
            if (Prefs(app).registered) {
                view(a, "تشغيل").performClick()
                runStartedService(app)
                waitFor("the link", 30) { GwState.link != Link.CONNECTING && GwState.net.checkedAt != 0L }
            }
        }
        val end = System.currentTimeMillis() + (System.getProperty("gw.stay")?.toLong() ?: 0L) * 1000
        waitFor("the stay", Int.MAX_VALUE / 20) { System.currentTimeMillis() > end }
        println(texts(a).filter { it.isNotEmpty() }.joinToString("\n"))
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}
