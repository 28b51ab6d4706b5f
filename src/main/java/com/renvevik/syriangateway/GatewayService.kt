/*
 * Runs a foreground service that, on first start, takes a partial wake lock and a high-performance
 * WiFi lock, starts Net and Tunnel, and registers for GwState changes. Net events are debounced on
 * the main thread into a recheck plus tunnel.kick(). A recheck also runs every five minutes and on
 * ACTION_RECHECK intents. Each recheck runs net.check() on one background thread, stores the
 * result in GwState and pushes it to the tunnel. GwState changes rebuild the notification, which
 * is reposted only when its text differs.
 */
package com.renvevik.syriangateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.Executors

/** Long-running foreground service: keeps the tunnel alive, holds the device
 *  awake (CPU + WiFi locks), and re-checks connectivity when its network
 *  changes. */
class GatewayService : Service() {

    private lateinit var prefs: Prefs
    private lateinit var net: Net
    private lateinit var tunnel: Tunnel
    private var wake: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Text of the last posted notification, so updateNotification can skip notify() when nothing
     * visible changed.
     */
    private var lastText: String? = null

    // Re-detect the network periodically so the notification shows the
    // current status.
    private val periodic = object : Runnable {
        override fun run() {
            recheck()
            // Reposts itself after each run, so a single main.post(periodic) keeps the loop going
            // until onDestroy clears the handler.
            main.postDelayed(this, 300_000L)   // 5 min
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        net = Net(this) {
            // Each event cancels the pending run and schedules a new one, so events at 0, 0.4 and
            // 1.0 s give one recheck at 2.5 s.
            main.removeCallbacks(debounced)
            main.postDelayed(debounced, 1500)         // coalesce a flurry of events
        }
        tunnel = Tunnel(prefs, net)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent clears the persisted want-running flag and returns START_NOT_STICKY so the
        // system does not recreate the service.
        if (intent?.action == ACTION_STOP) {
            prefs.setWantRunning(false)
            stopSelf()
            return START_NOT_STICKY
        }
        // Returns before startForeground; the companion recheck() sends this action only while
        // running is true.
        if (intent?.action == ACTION_RECHECK) { recheck(); return START_STICKY }

        // Runs on every start intent except stop and recheck, since a startForegroundService call
        // must be followed by startForeground; API 34+ needs a type.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification())

        // Makes lock, Net, Tunnel and listener setup happen once per instance even when start
        // intents repeat.
        if (!running) {
            running = true
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aiagw:tunnel")
                .apply { acquire() }                       // keep CPU on
            @Suppress("DEPRECATION")
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "aiagw")
                .apply { acquire() }                       // keep WiFi radio active
            net.start(prefs.mode)
            tunnel.start()
            GwState.listen(listener)
            main.post(periodic)                            // start periodic re-checks
        }
        return START_STICKY
    }

    private fun recheck() {
        // Only one check runs at a time: the flag is set on the main thread and cleared on the io
        // thread.
        if (GwState.checking) return
        GwState.checking = true; GwState.changed()
        io.execute {
            // A failure becomes a NetInfo holding just the time and error message, so GwState.net
            // is replaced either way.
            GwState.net = try { net.check() } catch (e: Throwable) {
                NetInfo(null, null, false, null, null, null, null, System.currentTimeMillis(), e.message)
            }
            GwState.checking = false; GwState.changed()
            tunnel.sendStatus()                  // push fresh state to the tunnel
        }
    }
    private val debounced = Runnable { recheck(); tunnel.kick() }

    override fun onDestroy() {
        // Cleared first so GwState callbacks still queued on the main looper make
        // updateNotification return early.
        running = false
        // A null token removes every pending periodic and debounced runnable.
        main.removeCallbacksAndMessages(null)
        GwState.unlisten(listener)
        tunnel.stop(); net.stop()
        io.shutdown()
        // runCatching absorbs the exception release can throw when a lock is not held.
        runCatching { wake?.release() }
        runCatching { wifiLock?.release() }
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val ch = NotificationChannel(CHANNEL, "AIA Syrian Gateway",
            NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, GatewayService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = GwState.net
        // When ONLINE, shows the Syrian network, a foreign country, or a plain running status,
        // plus the stream count when above zero.
        val text = when (GwState.link) {
            Link.ONLINE -> (if (n.syrian) "شغّال على نت سوري"
                            else if (n.country != null) "تنبيه: النت مو سوري (${n.country})" else "شغّال") +
                    (if (GwState.streams > 0) " · ${GwState.streams} اتصال" else "")
            Link.CONNECTING -> "عم يتصل بالسيرفر…"
            Link.ERROR -> "خطأ: ${GwState.linkError ?: ""}"
            Link.STOPPED -> "متوقف"
        }
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("AIA Syrian Gateway")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "إيقاف", stop).build())
            .build()
    }

    /**
     * Kept in a field so listen and unlisten get the same instance; a fresh lambda would not match
     * in the set.
     */
    private val listener: () -> Unit = { updateNotification() }
    private fun updateNotification() {
        if (!running) return
        val mgr = getSystemService(NotificationManager::class.java)
        val n = notification()
        val t = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        if (t != lastText) { lastText = t; mgr.notify(1, n) }
    }

    companion object {
        const val CHANNEL = "gateway"
        const val ACTION_STOP = "stop"
        const val ACTION_RECHECK = "recheck"
        /**
         * Volatile so threads calling recheck(ctx) see writes made by the service instance.
         */
        @Volatile var running = false
            private set

        fun start(ctx: Context) {
            Prefs(ctx).setWantRunning(true)
            ctx.startForegroundService(Intent(ctx, GatewayService::class.java))
        }
        fun stop(ctx: Context) {
            Prefs(ctx).setWantRunning(false)
            ctx.stopService(Intent(ctx, GatewayService::class.java))
        }
        fun recheck(ctx: Context) {
            if (running)
                ctx.startService(Intent(ctx, GatewayService::class.java).setAction(ACTION_RECHECK))
        }
    }
}
