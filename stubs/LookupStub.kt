/*
 * Stand-in for the IP lookup (ipinfo's JSON form) and the ShamCash page, which the network check
 * fetches; no part of the app. GET /json answers the caller's own address with the country, org
 * and city that the table maps it to; GET / is the page, answering 200.
 * Run: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LookupStubKt
 *      -Dexec.args="port=8090 127.0.0.1=SY/Syriatel/Damascus"
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** table: caller's address to country, org and city. */
class LookupStub(val table: MutableMap<String, List<String>> = ConcurrentHashMap(), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val lookupUrl: String get() = "http://127.0.0.1:${server.address.port}/json"
    val pageUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/json") { ex ->
            val ip = ex.remoteAddress.address.hostAddress
            val place = table[ip] ?: emptyList()
            val j = JSONObject().put("ip", ip)
            listOf("country", "org", "city").forEachIndexed { i, k -> place.getOrNull(i)?.let { j.put(k, it) } }
            answer(ex, j.toString())
        }
        server.createContext("/") { ex -> answer(ex, "<html><body>ShamCash</body></html>") }
        server.start()
    }

    private fun answer(ex: HttpExchange, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val a = args.associate { it.substringBefore("=") to it.substringAfter("=") }
    val stub = LookupStub(ConcurrentHashMap(a.filterKeys { it != "port" }.mapValues { it.value.split("/") }),
        (a["port"] ?: "8090").toInt())
    println("lookup stand-in: ${stub.lookupUrl} (table ${stub.table}), ShamCash page ${stub.pageUrl}")
}
