/*
 * Builds a code-only Android screen for activating the phone and then controlling the gateway
 * service. render() clears the root layout and rebuilds it from Prefs, GwState and
 * GatewayService.running, picking the registration card or the main screen; it runs on resume and
 * whenever the GwState listener is invoked while the activity is resumed. Registration posts to
 * the server on a worker thread and stores the returned credentials in Prefs. The main screen
 * shows link and network status, start/stop, shareable API strings and settings, and small helpers
 * create every view with day or night colours.
 */
package com.renvevik.syriangateway

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var root: LinearLayout
    /**
     * Kept as one lambda instance so the same object passed to GwState.listen in onResume can be
     * passed to GwState.unlisten in onPause.
     */
    private val listener = { render() }

    /**
     * Re-read from the current configuration on each access, so every colour getter below also
     * follows the night mode in effect when a view is built.
     */
    private val dark get() = (resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES
    /**
     * Picks the light or dark variant of a colour pair; every cX getter below goes through it.
     */
    private fun c(light: Int, dk: Int) = if (dark) dk else light
    private val cBg get() = c(0xFFF6F5F2.toInt(), 0xFF0F1115.toInt())
    private val cCard get() = c(0xFFFFFFFF.toInt(), 0xFF171A20.toInt())
    private val cInk get() = c(0xFF16181D.toInt(), 0xFFECEEF2.toInt())
    private val cMute get() = c(0xFF626875.toInt(), 0xFF9AA1AD.toInt())
    private val cLine get() = c(0xFFE4E2DC.toInt(), 0xFF272B33.toInt())
    private val cOk get() = c(0xFF0F7B54.toInt(), 0xFF2BB07F.toInt())
    private val cBad get() = c(0xFFB42318.toInt(), 0xFFF97066.toInt())
    private val cWarn get() = c(0xFFB54708.toInt(), 0xFFF0A35C.toInt())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        prefs = Prefs(this)
        // Status bar uses the same background colour as the scroll view so the top of the screen
        // looks continuous.
        window.statusBarColor = cBg

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The whole tree is laid out right to left; input() and copyField() switch single
            // views back to left to right.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(16), dp(20), dp(16), dp(32))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(cBg); addView(root) })

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Restarts the service on launch only when the phone is registered, the stored preference
        // wants it running and it is not already up.
        if (prefs.registered && prefs.wantRunning && !GatewayService.running) {
            GatewayService.start(this)
        }
    }

    /**
     * Registering before render() and removing in onPause means state changes only redraw while
     * the activity is in the foreground.
     */
    override fun onResume() { super.onResume(); GwState.listen(listener); render() }
    override fun onPause() { super.onPause(); GwState.unlisten(listener) }

    private fun render() {
        // The whole screen is rebuilt on every call, so no view reference survives between
        // renders.
        root.removeAllViews()
        root.addView(text("AIA Syrian Gateway", 22f, cInk, bold = true))
        root.addView(text("افتح الشام كاش من أي مكان عبر نت تلفونك السوري", 14f, cMute)
            .apply { setPadding(0, dp(2), 0, dp(16)) })
        if (!prefs.registered) renderRegister() else renderMain()
    }

    // ── Register ────────────────────────────────────────────────────────────
    private fun renderRegister() {
        val card = card()
        card.addView(text("تفعيل التلفون", 17f, cInk, true))
        card.addView(text("دخّل رمز التفعيل اللي بيعطيك ياه السيرفر.", 14f, cMute)
            .apply { setPadding(0, dp(4), 0, dp(12)) })

        val serverIn = input(prefs.server, InputType.TYPE_TEXT_VARIATION_URI)
        val codeIn = input("", InputType.TYPE_CLASS_NUMBER).apply { hint = "رمز التفعيل" }
        val err = text("", 14f, cBad)

        card.addView(label("السيرفر")); card.addView(serverIn)
        card.addView(label("رمز التفعيل")); card.addView(codeIn)

        val go = button("تفعيل", primary = true)
        // Disables the button while the request runs so a second tap cannot start a parallel
        // registration.
        go.setOnClickListener {
            err.text = ""; go.isEnabled = false; go.text = "عم يفعّل…"
            // Trailing slashes are stripped because register() appends "/api/register" directly to
            // the server string.
            val server = serverIn.text.toString().trim().trimEnd('/')
            val code = codeIn.text.toString().trim()
            // Network I/O runs off the UI thread; both outcomes hop back with runOnUiThread before
            // touching views.
            Thread {
                // Any exception from register(), including the IllegalStateException messages and
                // JSON lookups, becomes the text shown in err.
                runCatching { register(server, code) }
                    .onSuccess { runOnUiThread { render() } }
                    .onFailure {
                        runOnUiThread {
                            err.text = it.message
                            go.isEnabled = true; go.text = "تفعيل"
                        }
                    }
            }.start()
        }
        card.addView(go); card.addView(err)
        root.addView(card)
    }

    /**
     * Blocking call meant for a worker thread; throws on HTTP, parse or server-reported failure,
     * and only writes Prefs after ok is true.
     */
    private fun register(server: String, code: String) {
        val body = JSONObject().put("code", code)
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("model", "Android ${Build.VERSION.RELEASE}").toString()
            .toRequestBody("application/json".toMediaType())
        // callTimeout bounds the whole call, connect through body read, to 25 seconds.
        val http = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()
        val j = http.newCall(Request.Builder().url("$server/api/register").post(body).build())
            .execute().use { resp ->
                // A body that is not JSON gives a readable message with the HTTP code.
                runCatching { JSONObject(resp.body!!.string()) }
                    .getOrElse { throw IllegalStateException("السيرفر ما رد بشكل صحيح (HTTP ${resp.code})") }
            }
        // A missing or false "ok" field fails, using the server's "error" text when present.
        if (!j.optBoolean("ok")) throw IllegalStateException(j.optString("error", "فشل التفعيل"))
        prefs.server = server
        // getString and getJSONObject throw if a field is absent, which the caller shows as the
        // error message.
        prefs.deviceId = j.getString("deviceId")
        prefs.deviceSecret = j.getString("deviceSecret")
        prefs.apiJson = j.getJSONObject("api").toString()
    }

    // ── Main ────────────────────────────────────────────────────────────────
    private fun renderMain() {
        val n = GwState.net
        val running = GatewayService.running

        // Status card
        val status = card()
        // Not running always shows the muted word; otherwise the link state decides, and any state
        // other than ONLINE or CONNECTING falls into the error case.
        val (word, color) = when {
            !running -> "متوقف" to cMute
            GwState.link == Link.ONLINE -> "شغّال" to cOk
            GwState.link == Link.CONNECTING -> "عم يتصل…" to cWarn
            else -> "خطأ بالاتصال" to cBad
        }
        status.addView(text(word, 20f, color, true))
        if (running && GwState.link == Link.ERROR)
            status.addView(text(GwState.linkError ?: "", 13f, cBad))
        if (running && GwState.link == Link.ONLINE)
            // Counters are formatted with mb(), so 5242880 bytes down shows as 5.0MB.
            status.addView(text("${GwState.streams} اتصال · ⬇ ${mb(GwState.bytesDown.get())} ⬆ ${mb(GwState.bytesUp.get())}", 13f, cMute))
        status.addView(divider())

        // A checkedAt of 0 is treated as no measurement yet, so only a progress or not-checked
        // line is shown.
        if (n.checkedAt == 0L) {
            status.addView(text(if (GwState.checking) "عم يفحص الشبكة…" else "لسا ما انفحصت الشبكة", 14f, cMute))
        } else {
            status.addView(row(
                pill(if (n.syrian) "نت سوري ✓" else if (n.country != null) "النت مو سوري (${n.country})" else "ما عرفنا البلد",
                    if (n.syrian) cOk else cBad),
                pill(if (n.shamcash == true) "الشام كاش بيفتح ✓" else "الشام كاش ما فتح",
                    if (n.shamcash == true) cOk else cBad)))
            // Unknown transport strings are shown as they are; cellular appends the operator or
            // nothing when it is null.
            val via = when (n.transport) {
                "cellular" -> "باقة موبايل ${n.operator ?: ""}"
                "wifi" -> "واي فاي"; "none" -> "ما في نت"; else -> n.transport
            }
            status.addView(kv("الشبكة", via))
            status.addView(kv("IP", n.ip ?: "؟"))
            status.addView(kv("المزوّد", n.org ?: "؟"))
            if (n.phoneVpn)
                status.addView(text("في VPN شغّال على التلفون: طفّيه، لازم النت يطلع سوري.", 13f, cBad))
            // The raw error is shown only when no country was found, so a partial result does not
            // print it.
            if (n.error != null && n.country == null)
                status.addView(text(n.error, 12f, cMute))
        }
        status.addView(button(if (GwState.checking) "عم يفحص…" else "فحص الشبكة").also {
            it.isEnabled = !GwState.checking
            // A running service does the check itself; otherwise localCheck() measures from inside
            // the activity.
            it.setOnClickListener { if (running) GatewayService.recheck(this) else localCheck() }
        })
        root.addView(status)

        // The primary (filled) style is used only for the start action.
        root.addView(button(if (running) "إيقاف" else "تشغيل", primary = !running).apply {
            setOnClickListener {
                if (running) GatewayService.stop(this@MainActivity)
                else {
                    // Battery optimisation is only asked about when starting, not when stopping.
                    GatewayService.start(this@MainActivity); askBattery()
                }
                // The label is rebuilt from GatewayService.running 300 ms after the start or stop
                // call rather than at once.
                root.postDelayed({ render() }, 300)
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { bottomMargin = dp(16) })

        // API details to share
        prefs.api?.let { api ->
            val c = card()
            c.addView(text("الـAPI تبعك", 17f, cInk, true))
            c.addView(text("حطه بالكروم أو أعطيه لـClaude. الشام كاش بيمر عبر هالتلفون، والباقي عادي.", 13f, cMute)
                .apply { setPadding(0, dp(4), 0, dp(8)) })
            c.addView(copyField("بروكسي (API)", api.proxy))
            c.addView(copyField("رابط PAC (للكروم)", api.pac))
            c.addView(copyField("أمر يفتح كروم على الماك", api.chromeMac))
            c.addView(button("مشاركة الـAPI").apply {
                setOnClickListener {
                    // One plain-text share intent carries the proxy, PAC link and Mac command
                    // together.
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT,
                            "AIA Syrian Gateway\nAPI: ${api.proxy}\nPAC: ${api.pac}\n\nMac:\n${api.chromeMac}"), "مشاركة"))
                }
            })
            root.addView(c)
        }

        // Settings
        val cfg = card()
        cfg.addView(text("الإعدادات", 17f, cInk, true))
        cfg.addView(label("الشبكة اللي بيطلع منها الشام كاش"))
        val grp = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        listOf(NetworkMode.AUTO to "تلقائي (اللي شغّال هلق)",
            NetworkMode.CELLULAR to "باقة الموبايل دايماً",
            NetworkMode.WIFI to "الواي فاي دايماً").forEach { (m, t) ->
            grp.addView(RadioButton(this).apply {
                // Each radio button gets a generated id so RadioGroup can track the checked one,
                // and its NetworkMode rides in tag for the change listener.
                text = t; setTextColor(cInk); id = View.generateViewId()
                isChecked = prefs.mode == m; tag = m
            })
        }
        grp.setOnCheckedChangeListener { g, id ->
            prefs.mode = g.findViewById<RadioButton>(id).tag as NetworkMode
            if (GatewayService.running) {
                // A running service is stopped and started again after 400 ms so it picks up the
                // new mode; a stopped one just keeps the preference.
                GatewayService.stop(this); root.postDelayed({ GatewayService.start(this) }, 400)
            }
        }
        cfg.addView(grp)
        cfg.addView(Switch(this).apply {
            text = "ارفض الاتصالات إذا النت مو سوري"; setTextColor(cInk)
            isChecked = prefs.requireSyrian
            // Only saved to Prefs here; this listener does not restart the service.
            setOnCheckedChangeListener { _, on -> prefs.requireSyrian = on }
            setPadding(0, dp(8), 0, dp(8))
        })
        cfg.addView(kv("السيرفر", prefs.server))
        cfg.addView(button("إلغاء تفعيل هالتلفون").apply {
            setTextColor(cBad)
            setOnClickListener {
                AlertDialog.Builder(this@MainActivity)
                    .setMessage("بدك تلغي التفعيل؟ رح تحتاج رمز تفعيل من جديد.")
                    .setPositiveButton("إلغاء التفعيل") { _, _ ->
                        GatewayService.stop(this@MainActivity); prefs.forget(); render()
                    }
                    .setNegativeButton("لا", null).show()
            }
        })
        root.addView(cfg)

        root.addView(text("نسخة ${packageManager.getPackageInfo(packageName, 0).versionName}", 12f, cMute)
            .apply { gravity = Gravity.CENTER })
    }

    /**
     * Uses its own Net instance, runs one check and stops it, publishing the result through
     * GwState instead of returning it.
     */
    private fun localCheck() {     // not running: take a measurement on demand
        GwState.checking = true; render()
        Thread {
            // The empty lambda means this Net reports nothing through its callback; only check()'s
            // return value is used.
            val net = Net(this) {}
            net.start(prefs.mode)
            // AUTO checks at once; a fixed mode waits 2500 ms after start before checking.
            Thread.sleep(if (prefs.mode == NetworkMode.AUTO) 0 else 2500)
            val info = runCatching { net.check() }.getOrElse {
                // A failure still produces a NetInfo with checkedAt set, so renderMain leaves the
                // not-checked branch and can show the message.
                NetInfo(checkedAt = System.currentTimeMillis(), error = it.message)
            }
            GwState.net = info
            net.stop()
            GwState.checking = false
            // No render() follows here, so the screen only updates if GwState.changed() reaches
            // the listener added in onResume.
            GwState.changed()
        }.start()
    }

    private fun askBattery() {
        val pm = getSystemService(PowerManager::class.java)
        // Only asks when the app is not yet exempt; runCatching keeps a missing settings screen
        // from crashing the tap.
        if (!pm.isIgnoringBatteryOptimizations(packageName))
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            }
    }

    // ── tiny view helpers ───────────────────────────────────────────────────
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Divides by 1048576, bytes per mebibyte, and keeps one decimal.
     */
    private fun mb(b: Long) = "%.1fMB".format(b / 1048576.0)

    /**
     * Rounded-rectangle background used by cards, inputs, buttons and pills; stroke is drawn 1 dp
     * wide only when given.
     */
    private fun bg(color: Int, stroke: Int? = null, r: Int = 14) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(r).toFloat()
            if (stroke != null) setStroke(dp(1), stroke)
        }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        // Lets mixed strings take right-to-left direction when they contain any RTL characters.
        textDirection = View.TEXT_DIRECTION_ANY_RTL
    }

    private fun label(s: String) = text(s, 13f, cMute).apply { setPadding(0, dp(10), 0, dp(4)) }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = bg(cCard, cLine)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) }
    }

    private fun input(v: String, type: Int) = EditText(this).apply {
        setText(v); inputType = type; setTextColor(cInk); setHintTextColor(cMute)
        background = bg(cBg, cLine, 10); setPadding(dp(12), dp(10), dp(12), dp(10))
        // Inputs hold URLs and digits, so they are forced left to right inside the RTL layout.
        textDirection = View.TEXT_DIRECTION_LTR; setSingleLine(true)
    }

    private fun button(s: String, primary: Boolean = false) = Button(this).apply {
        text = s; isAllCaps = false; textSize = 16f
        background = if (primary) bg(cOk, null, 12) else bg(Color.TRANSPARENT, cLine, 12)
        // Primary text colour is a fixed dark or white value chosen to contrast with the cOk fill.
        setTextColor(if (primary) (if (dark) 0xFF06130D.toInt() else 0xFFFFFFFF.toInt()) else cInk)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(12) }
    }

    private fun pill(s: String, color: Int) = text(s, 13f, color).apply {
        // A 99 dp radius is larger than the pill's height, so both ends come out fully round.
        background = bg(Color.TRANSPARENT, color, 99)
        setPadding(dp(10), dp(3), dp(10), dp(3))
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            marginEnd = dp(6); bottomMargin = dp(8)
        }
    }

    private fun row(vararg v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; v.forEach { addView(it) }
    }

    private fun kv(k: String, v: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(2), 0, dp(2))
        // The key column is fixed at 80 dp so values in consecutive rows line up.
        addView(text(k, 14f, cMute).apply { layoutParams = LinearLayout.LayoutParams(dp(80), WRAP_CONTENT) })
        // FIRST_STRONG lets IPs and Latin names read left to right while Arabic values stay right
        // to left.
        addView(text(v, 14f, cInk).apply { textDirection = View.TEXT_DIRECTION_FIRST_STRONG })
    }

    private fun divider() = View(this).apply {
        setBackgroundColor(cLine)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply { topMargin = dp(10); bottomMargin = dp(10) }
    }

    private fun copyField(k: String, v: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(k))
        // Shown monospace and selectable, so the value can also be copied by hand.
        addView(text(v, 13f, cInk).apply {
            typeface = Typeface.MONOSPACE; textDirection = View.TEXT_DIRECTION_LTR
            background = bg(cBg, cLine, 8); setPadding(dp(10), dp(8), dp(10), dp(8))
            setTextIsSelectable(true)
        })
        addView(button("نسخ").apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)).apply { topMargin = dp(6) }
            setPadding(dp(20), 0, dp(20), 0)
            setOnClickListener {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(k, v))
                Toast.makeText(this@MainActivity, "انتسخ ✓", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
