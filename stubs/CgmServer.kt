/*
 * Stand-in for the CGM server, which can't be had here: a small HTTP server on this machine's
 * loopback that answers the four calls Api makes, from a data file (see cgm-data.json beside it):
 *   accounts  [{id, login, password, role, display_name}]
 *   devices   [{device_code, name, online, status, account_id}]
 *   glucose   [{device_id, minutes_ago, glucose_mgdl, trend}], ts is given at +08:00 from minutes_ago
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.CgmServer -Dexec.args="stubs/cgm-data.json 8080"
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CgmServer(private val data: JSONObject, port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Signed-in accounts by their token. */
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    /** Every item that /upload kept, in arrival order. */
    val uploads = CopyOnWriteArrayList<JSONObject>()
    val url: String get() = "http://127.0.0.1:${http.address.port}/api/v1"

    init {
        http.createContext("/api/v1/") { ex ->
            val reply = runCatching { route(ex) }.getOrElse { fail(500, "server error: ${it.message}") }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (reply.optInt("code") == 0) 200 else 400, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val body = ex.requestBody.bufferedReader().readText()
        return when ("${ex.requestMethod} $path") {
            "POST /account/login" -> login(runCatching { JSONObject(body) }.getOrNull())
            "GET /device_list" -> account(ex)?.let { ok(JSONObject().put("devices", devicesOf(it))) } ?: unauthorized()
            "GET /glucose" -> account(ex)?.let { glucose(it, ex.requestURI.query) } ?: unauthorized()
            "POST /upload" -> upload(body)
            else -> fail(404, "no such call: ${ex.requestMethod} $path")
        }
    }

    private fun login(req: JSONObject?): JSONObject {
        val login = req?.optString("login").orEmpty()
        val acc = rows("accounts").firstOrNull { it.optString("login") == login }
            ?: return fail(1, "no such account")
        if (acc.optString("password") != req?.optString("password")) return fail(2, "wrong password")
        val token = UUID.randomUUID().toString()
        sessions[token] = acc
        val me = JSONObject().put("id", acc.optInt("id")).put("login", login)
            .put("role", acc.optString("role")).put("display_name", acc.optString("display_name"))
        return ok(JSONObject().put("account_token", token).put("account", me))
    }

    private fun account(ex: HttpExchange): JSONObject? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }

    private fun ownDevices(acc: JSONObject) = rows("devices").filter { it.optInt("account_id") == acc.optInt("id") }

    private fun devicesOf(acc: JSONObject): JSONArray = JSONArray(
        ownDevices(acc).map {
            JSONObject().put("device_code", it.optString("device_code")).put("name", it.optString("name"))
                .put("online", it.optBoolean("online")).put("status", it.optString("status"))
        })

    /** Readings of the account's devices within the window ("24h"), oldest first. */
    private fun glucose(acc: JSONObject, query: String?): JSONObject {
        val hours = Regex("window=(\\d+)h").find(query.orEmpty())?.groupValues?.get(1)?.toLong() ?: 24
        val codes = ownDevices(acc).map { it.optString("device_code") }
        val now = LocalDateTime.now(ZoneOffset.ofHours(8))
        val rows = rows("glucose")
            .filter { it.optString("device_id") in codes && it.optLong("minutes_ago") <= hours * 60 }
            .sortedByDescending { it.optLong("minutes_ago") }
            .map {
                JSONObject().put("device_id", it.optString("device_id"))
                    .put("ts", now.minusMinutes(it.optLong("minutes_ago")).format(TS))
                    .put("glucose_mgdl", it.opt("glucose_mgdl")).put("trend", it.opt("trend"))
            }
        return ok(JSONObject().put("glucoses", JSONArray(rows)))
    }

    /** Keeps one relayed item; a body that is not a JSON object, or an empty one, is refused. */
    private fun upload(body: String): JSONObject {
        val item = runCatching { JSONObject(body) }.getOrNull()
        if (item == null || item.length() == 0) return fail(3, "not a relayed item")
        uploads.add(item)
        println("CgmServer: kept upload #${uploads.size}: $item")
        return ok(JSONObject())
    }

    private fun rows(key: String): List<JSONObject> =
        data.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun ok(d: JSONObject) = JSONObject().put("code", 0).put("data", d)
    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("data", JSONObject().put("msg", msg))
    private fun unauthorized() = fail(401, "missing or unknown token")

    companion object {
        private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = CgmServer(JSONObject(File(args[0]).readText()), args.getOrNull(1)?.toInt() ?: 8080)
            println("CgmServer: serving ${args[0]} at ${server.url}")
        }
    }
}
