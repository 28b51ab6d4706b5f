/*
 * Keeps one authenticated WebSocket to the server and carries many proxied TCP streams over it as
 * binary frames: a one-byte type, a four-byte stream id, then a payload. Binary messages go to
 * onFrame, which hands OPEN to the pool, queues DATA on the matching Stream and relays END and
 * pause frames. Each Stream runs a reader thread that sends site bytes back as DATA and a writer
 * thread that drains queued browser bytes to the site. start must come before kick or sendStatus
 * do anything. Reconnects are scheduled on the main looper with backoff.
 */
package com.renvevik.syriangateway

import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Device side of the tunnel. Holds ONE outbound WebSocket to the server, then
 * serves browser streams over it: opens real TCP sockets here (on the exit
 * network), pumps bytes both ways, enforces the allow-list, and applies
 * backpressure on both directions so nothing buffers without bound or loses data.
 */
class Tunnel(private val prefs: Prefs, private val net: Net) {

    companion object {
        const val TAG = "AIAGW"
        /**
         * The writer compares against this sentinel by identity, so an empty DATA payload, which
         * is a separate empty array, is written rather than read as end of stream.
         */
        private val EOF = ByteArray(0)
    }

    /**
     * A read timeout of 0 lets an idle link stay open, and the 20-second pings keep it alive.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Every reconnect is posted here, so removeCallbacks(reconnect) can cancel a pending retry
     * before another is scheduled.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    /**
     * Listener callbacks compare against this field and ignore events from a socket that kick or
     * stop has already replaced or dropped.
     */
    private var ws: WebSocket? = null
    /**
     * Backoff exponent for retry; start, kick and a successful open reset it to 0.
     */
    private var attempt = 0
    private val pool = Executors.newCachedThreadPool()   // open + read/write threads
    /**
     * Keyed by the id carried in each frame; GwState.streams mirrors its size.
     */
    private val streams = ConcurrentHashMap<Int, Stream>()

    /**
     * Lowercased host rules from the welcome message; while it is empty, every OPEN is refused.
     */
    @Volatile private var allow: List<String> = emptyList()

    fun start() {
        running = true
        attempt = 0
        connect()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(reconnect)
        // ws is cleared right after close, so the later onClosed fails the webSocket == ws check
        // and schedules no retry.
        ws?.close(1000, "stopped")
        ws = null
        closeAll()
        GwState.link = Link.STOPPED
        GwState.changed()
    }

    /** Drop the connection so it reconnects quickly. */
    fun kick() {
        if (!running) return
        // Clearing ws makes the cancelled socket's onFailure return early, so only the 700 ms post
        // below reconnects.
        ws?.cancel()
        ws = null
        closeAll()
        handler.removeCallbacks(reconnect)
        attempt = 0
        handler.postDelayed(reconnect, 700)
    }

    fun sendStatus() {
        ws?.send(JSONObject().put("t", "status").put("net", GwState.net.json()).toString())
    }

    // ---------- lifecycle ----------

    private val reconnect = Runnable { connect() }

    private fun closeAll() {
        // kill only flags a stream and closes its socket; the map is cleared here.
        streams.values.forEach { it.kill() }
        streams.clear()
        GwState.streams = 0
    }

    private fun connect() {
        if (!running) return
        val secret = prefs.deviceSecret
        if (secret == null) {
            // No retry is scheduled, so the link stays in ERROR until start or kick runs again.
            GwState.link = Link.ERROR; GwState.linkError = "التلفون غير مفعّل"; GwState.changed(); return
        }
        GwState.link = Link.CONNECTING; GwState.changed()
        val wsUrl = prefs.server.replace("https://", "wss://").replace("http://", "ws://") + "/device/ws"
        val req = Request.Builder().url(wsUrl).header("Authorization", "Bearer $secret").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                attempt = 0
                GwState.link = Link.ONLINE; GwState.linkError = null; GwState.changed()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON is dropped, and only the welcome message is acted on.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (msg.optString("t") == "welcome") {
                    val arr = msg.optJSONArray("allow")
                    // A missing allow array gives an empty list; status is sent back after the
                    // list and api settings are stored.
                    allow = (0 until (arr?.length() ?: 0)).map { arr!!.getString(it).lowercase() }
                    msg.optJSONObject("api")?.let { prefs.apiJson = it.toString() }
                    sendStatus()
                    GwState.changed()
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames from a socket that is no longer current are discarded.
                if (webSocket == ws) onFrame(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the close finishes the handshake, and onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != ws) return
                closeAll()
                // This close code ends the link with an error and no retry; any other code backs
                // off and reconnects.
                if (code == 4001) {
                    GwState.link = Link.ERROR; GwState.linkError = "السيرفر حذف هالجهاز. فعّله من جديد."; GwState.changed(); return
                }
                retry()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket != ws) return
                closeAll()
                GwState.link = Link.ERROR
                // A 401 reply stops retrying; other failures show the exception message or class
                // name and retry.
                GwState.linkError = if (response?.code == 401) "السيرفر رفض الجهاز (401). فعّله من جديد."
                                    else t.message ?: t.javaClass.simpleName
                GwState.changed()
                if (response?.code != 401) retry()
            }
        })
    }

    private fun retry() {
        if (!running) return
        // Waits are 1, 2, 4, 8 and 16 s for attempts 0 to 4, then 32 s capped at 30 s. The inner
        // min keeps the shift small.
        val wait = min(30_000L, 1000L shl min(attempt++, 5))
        handler.removeCallbacks(reconnect); handler.postDelayed(reconnect, wait)
    }

    // ---------- frames ----------

    private fun frame(type: Int, id: Int, payload: ByteArray? = null, off: Int = 0, len: Int = payload?.size ?: 0): ByteString {
        // For example, frame(2, 7) gives five bytes: 02 00 00 00 07. ByteBuffer writes the id
        // big-endian by default.
        val b = ByteBuffer.allocate(5 + len)
        b.put(type.toByte()).putInt(id)
        if (payload != null) b.put(payload, off, len)
        return b.array().toByteString()
    }
    /**
     * With no current socket, the frame is silently dropped.
     */
    private fun send(bytes: ByteString) { ws?.send(bytes) }

    private fun allowed(host: String): Boolean {
        // A trailing dot is removed. A rule *.example.org matches example.org and a.example.org
        // through endsWith(".example.org"), but not badexample.org.
        val h = host.lowercase().trimEnd('.')
        return allow.any { rule ->
            if (rule.startsWith("*.")) h == rule.substring(2) || h.endsWith(rule.substring(1))
            else h == rule
        }
    }

    private fun onFrame(b: ByteArray) {
        // Frames shorter than the header are ignored.
        if (b.size < 5) return
        val type = b[0].toInt()
        val id = ByteBuffer.wrap(b, 1, 4).int
        when (type) {
            1 -> { // OPEN
                val meta = JSONObject(String(b, 5, b.size - 5, Charsets.UTF_8))
                // DNS lookup and connect block, so open runs on the pool instead of the socket's
                // callback thread.
                pool.execute { open(id, meta.getString("host"), meta.getInt("port")) }
            }
            4 -> {                                  // DATA (browser -> internet)
                val s = streams[id]
                // DATA for an unknown id is answered with END so the other side drops that stream.
                if (s == null) send(frame(5, id))
                else s.enqueue(b.copyOfRange(5, b.size))
            }
            // The writer drains what is queued, then half-closes. The stream stays listed, so
            // PAUSE-OFF and closeAll still reach its reader, and its close() sends END.
            5 -> streams[id]?.finish()               // END
            6 -> streams[id]?.paused = true          // PAUSE: stop reading from site
            7 -> streams[id]?.paused = false         // PAUSE-OFF: resume
        }
    }

    private fun openFail(id: Int, msg: String) {
        send(frame(3, id, msg.toByteArray(Charsets.UTF_8)))
    }

    private fun open(id: Int, host: String, port: Int) {
        // Only ports 443 and 80 are accepted, and only for allow-listed hosts.
        if (!allowed(host) || (port != 443 && port != 80)) { openFail(id, "not allowed on the phone"); return }
        // The check is skipped while the country is still unknown.
        if (prefs.requireSyrian && GwState.net.country != null && !GwState.net.syrian) {
            openFail(id, "phone internet is not Syrian (${GwState.net.country}). Turn off the VPN on the phone."); return
        }
        val exit = net.exit() ?: run { openFail(id, "selected phone network is not available"); return }
        try {
            val addrs = exit.getAllByName(host)
            // The first non-private address is used, and the open fails if every address is
            // private.
            val addr = addrs.firstOrNull { !Net.isPrivate(it) }
                ?: run { openFail(id, "resolves to a private address"); return }
            val sock = exit.socketFactory.createSocket()
            sock.tcpNoDelay = true
            // The socket comes from the exit network's factory, so traffic leaves through that
            // network; connect gives up after 12 s.
            sock.connect(InetSocketAddress(addr, port), 12000)
            val s = Stream(id, sock)
            // The stream is registered before OPEN_OK is sent, so DATA that arrives after the ack
            // finds it.
            streams[id] = s
            GwState.streams = streams.size
            GwState.changed()
            send(frame(2, id))                       // OPEN_OK
            s.startIo()
        } catch (e: Exception) {
            // Any lookup or connect error is reported to the browser as an OPEN failure.
            openFail(id, "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // ---------- one proxied connection ----------

    private inner class Stream(val id: Int, val sock: Socket) {
        /**
         * The queue itself has no bound; queued counts its pending bytes, and PAUSE frames keep
         * that count in check.
         */
        private val out = LinkedBlockingQueue<ByteArray>()
        private val queued = AtomicLong()
        @Volatile var paused = false        // browser asked us to stop reading the site
        @Volatile private var askedPause = false
        @Volatile private var dead = false

        fun startIo() { pool.execute { reader() }; pool.execute { writer() } }

        fun enqueue(d: ByteArray) {
            out.add(d)
            val q = queued.addAndGet(d.size.toLong())
            // Hysteresis: PAUSE is sent once above 1,000,000 pending bytes, and the writer sends
            // PAUSE-OFF when the count falls below 250,000.
            if (q > 1_000_000L && !askedPause) {     // site not taking the browser's data fast enough
                askedPause = true; send(frame(6, id))
            }
        }
        fun finish() { out.add(EOF) }
        /**
         * EOF wakes a writer blocked in poll, and closing the socket unblocks a reader stuck in
         * read.
         */
        fun kill() { dead = true; out.add(EOF); runCatching { sock.close() } }

        private fun reader() {
            val buf = ByteArray(32768)
            try {
                val input = sock.getInputStream()
                while (!dead) {
                    // Backpressure: don't pull from the site if paused or the tunnel is backed up.
                    while ((paused || (ws?.queueSize() ?: 0L) > 4_000_000L) && !dead) Thread.sleep(15)
                    val n = input.read(buf)
                    // When the site closes its side, the loop ends and close sends END.
                    if (n < 0) break
                    GwState.bytesDown.addAndGet(n.toLong())
                    send(frame(4, id, buf, 0, n))
                }
            } catch (_: Exception) {}
            close()
        }

        private fun writer() {
            try {
                val output = sock.getOutputStream()
                while (true) {
                    // The 60-second timeout lets the writer recheck dead even when nothing
                    // arrives.
                    val d = out.poll(60, TimeUnit.SECONDS)
                    if (d == null && !dead) continue
                    // End of data or stream gone: half-close the site side only.
                    if (d == null || d === EOF) { runCatching { sock.shutdownOutput() }; return }
                    output.write(d); output.flush()
                    GwState.bytesUp.addAndGet(d.size.toLong())
                    val q = queued.addAndGet(-d.size.toLong())
                    if (q < 250_000L && askedPause) { askedPause = false; send(frame(7, id)) }
                }
            } catch (e: Exception) {
                close()
            }
        }

        private fun close() {
            // The reader and the writer may both call close, but only the one that removes the id
            // sends END and updates the count.
            if (streams.remove(id) != null) { send(frame(5, id)); GwState.streams = streams.size; GwState.changed() }
            dead = true; out.add(EOF); runCatching { sock.close() }
        }
    }
}
