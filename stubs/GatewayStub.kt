/*
 * Stand-in for the gateway server, which is not available here; no part of the app.
 * It activates phones (POST /api/register), holds the phone's WebSocket (/device/ws) and offers
 * browsers a proxy port whose CONNECT requests become OPEN / DATA / END frames on that WebSocket.
 * Run: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.GatewayStubKt
 *      -Dexec.args="code=123456 allow=198.51.100.2,*.example.com http=8080 proxy=3128"
 */
package stubs

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class GatewayStub(val code: String, val allow: List<String>, httpPort: Int = 0, proxyPort: Int = 0) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val web = MockWebServer()
    private val proxy = ServerSocket(proxyPort, 50, loopback)
    /** Issued device secrets, each with the API details handed out with it. */
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private val streams = ConcurrentHashMap<Int, Browser>()
    private val nextId = AtomicInteger()
    @Volatile private var phone: WebSocket? = null
    /** Phone WebSockets accepted so far, the status messages received, and the HTTP requests. */
    val connections = AtomicInteger()
    val statuses = java.util.concurrent.LinkedBlockingQueue<JSONObject>()
    val requests: Int get() = web.requestCount

    val url: String get() = "http://127.0.0.1:${web.port}"
    val proxyPort: Int get() = proxy.localPort

    init {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/register" -> register(JSONObject(request.body.readUtf8()))
                "/device/ws" -> {
                    val api = devices[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                    if (api == null) MockResponse().setResponseCode(401)
                    else MockResponse().withWebSocketUpgrade(PhoneListener(api))
                }
                "/proxy.pac" -> MockResponse().setBody(pac())
                else -> MockResponse().setResponseCode(404)
            }
        }
        web.start(loopback, httpPort)
        Thread { while (!proxy.isClosed) runCatching { proxy.accept() }.onSuccess { s -> Thread { browse(s) }.start() } }.start()
    }

    private fun register(req: JSONObject): MockResponse {
        if (req.optString("code") != code)
            return MockResponse().setBody(JSONObject().put("ok", false).put("error", "رمز التفعيل غلط").toString())
        val user = "u" + UUID.randomUUID().toString().take(8)
        val pass = UUID.randomUUID().toString().take(12)
        val pacUrl = "$url/proxy.pac"
        val api = JSONObject().put("proxy", "http://$user:$pass@127.0.0.1:$proxyPort").put("host", "127.0.0.1")
            .put("port", proxyPort).put("user", user).put("pass", pass).put("pac", pacUrl)
            .put("chromeMac", "open -na \"Google Chrome\" --args --proxy-pac-url=$pacUrl")
        val secret = UUID.randomUUID().toString()
        devices[secret] = api
        println("registered ${req.optString("name")} (${req.optString("model")}): proxy ${api.getString("proxy")}")
        return MockResponse().setBody(JSONObject().put("ok", true).put("deviceId", "d" + devices.size)
            .put("deviceSecret", secret).put("api", api).toString())
    }

    private fun pac() = "function FindProxyForURL(url, host) {\n" + allow.joinToString("") {
        "  if (shExpMatch(host, \"$it\")) return \"PROXY 127.0.0.1:$proxyPort\";\n"
    } + "  return \"DIRECT\";\n}\n"

    /** Forgets every device and closes the phone's link with 4001, as when a device is deleted. */
    fun revoke() { devices.clear(); phone?.close(4001, "device removed") }

    /** Sends PAUSE or PAUSE-OFF for every open stream, as for a browser that stops or resumes reading. */
    fun pause(on: Boolean) = streams.keys.forEach { send(if (on) 6 else 7, it) }

    fun stop() { runCatching { phone?.close(1001, "stopped") }; runCatching { proxy.close() }; web.shutdown() }

    private inner class PhoneListener(val api: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            phone = webSocket
            connections.incrementAndGet()
            webSocket.send(JSONObject().put("t", "welcome").put("allow", JSONArray(allow)).put("api", api).toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            println("phone: $text")
            statuses.add(JSONObject(text))
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val b = bytes.toByteArray()
            val s = streams[ByteBuffer.wrap(b, 1, 4).int] ?: return
            when (b[0].toInt()) {
                2 -> s.opened.complete(null)
                3 -> s.opened.complete(String(b, 5, b.size - 5, Charsets.UTF_8))
                4 -> runCatching { s.sock.getOutputStream().write(b, 5, b.size - 5) }
                5 -> { runCatching { s.sock.shutdownOutput() }; s.ended() }
                6 -> s.paused = true
                7 -> s.paused = false
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        /** The phone's link is gone: so are its streams. */
        private fun gone(webSocket: WebSocket) {
            if (phone != webSocket) return
            phone = null
            streams.values.forEach { runCatching { it.sock.close() } }
            streams.clear()
        }
    }

    private inner class Browser(val id: Int, val sock: Socket) {
        /** Completes with null on OPEN_OK or with the phone's message on OPEN_FAIL. */
        val opened = CompletableFuture<String?>()
        @Volatile var paused = false
        private val ends = AtomicInteger()
        /** Both sides sent END: the stream is done. */
        fun ended() { if (ends.incrementAndGet() == 2) { streams.remove(id); sock.close() } }
    }

    private fun send(type: Int, id: Int, payload: ByteArray = ByteArray(0), len: Int = payload.size) =
        phone?.send(ByteBuffer.allocate(5 + len).put(type.toByte()).putInt(id).put(payload, 0, len).array().toByteString())

    /** One browser connection on the proxy port: CONNECT host:port with basic proxy auth. */
    private fun browse(sock: Socket) = sock.use {
        val input = sock.getInputStream()
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        val target = head.firstOrNull()?.split(" ")?.takeIf { it.size >= 2 && it[0] == "CONNECT" }?.get(1)
        val auth = head.firstOrNull { it.startsWith("Proxy-Authorization:", true) }?.substringAfter("Basic ")?.trim()
        val creds = auth?.let { String(Base64.getDecoder().decode(it)) }
        val out = sock.getOutputStream()
        fun reply(status: String, body: String = "") =
            out.write("HTTP/1.1 $status\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body".toByteArray())
        if (target == null) return reply("405 Method Not Allowed")
        if (devices.values.none { creds == "${it.getString("user")}:${it.getString("pass")}" })
            return reply("407 Proxy Authentication Required")
        if (phone == null) return reply("502 Bad Gateway", "phone is not connected")
        val s = Browser(nextId.incrementAndGet(), sock)
        streams[s.id] = s
        send(1, s.id, JSONObject().put("host", target.substringBeforeLast(":"))
            .put("port", target.substringAfterLast(":").toInt()).toString().toByteArray())
        val fail = runCatching { s.opened.get(30, TimeUnit.SECONDS) }.getOrElse { "phone did not answer" }
        if (fail != null) { streams.remove(s.id); return reply("502 Bad Gateway", fail) }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val buf = ByteArray(32768)
        while (true) {
            while (s.paused && !sock.isClosed) Thread.sleep(15)
            val n = runCatching { input.read(buf) }.getOrDefault(-1)
            if (n < 0) break
            send(4, s.id, buf, n)
        }
        send(5, s.id)
        s.ended()
        while (streams.containsKey(s.id)) Thread.sleep(50)
    }

    private fun line(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }
}

fun main(args: Array<String>) {
    val a = args.associate { it.substringBefore("=") to it.substringAfter("=") }
    val stub = GatewayStub(a["code"] ?: "123456", (a["allow"] ?: "198.51.100.2").split(","),
        (a["http"] ?: "8080").toInt(), (a["proxy"] ?: "3128").toInt())
    println("gateway stand-in: server ${stub.url}, activation code ${stub.code}, proxy 127.0.0.1:${stub.proxyPort}, allow ${stub.allow}")
}
