/*
 * Wraps a REST server in suspend functions that run blocking HttpURLConnection calls on the IO
 * dispatcher. Every public call goes through connect, which sends optional JSON and a bearer
 * token, reads the success or error body, and returns a JSONObject. When the body is not valid
 * JSON, that object holds only code -1. login supplies the token that devices and glucose need,
 * while relayUpload sends none. Missing or malformed fields in replies are skipped or defaulted
 * rather than thrown.
 */
package com.galdezo.cgmphone

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务端 REST API 客户端（HttpURLConnection）。
 * - Account: /account/login
 * - CGM:    /glucose | /device_list
 * - Relay:  /upload
 */
object Api {
    /** The server's address: the cgmphone.api setting (a system property), else the given one. */
    val BASE: String get() = System.getProperty("cgmphone.api", "https://server.example/api/v1")

    data class Device(val deviceCode: String, val name: String, val online: Boolean)
    data class Glucose(val deviceId: String, val ts: String, val mgdl: Double, val trend: Int?)
    data class Account(val id: Int, val login: String, val role: String, val displayName: String?)
    data class LoginResult(val ok: Boolean, val token: String?, val account: Account?, val error: String?)

    /** 通用请求；返回解析后的 JSON，解析失败时返回 {"code":-1} */
    private fun connect(path: String, token: String? = null, method: String = "GET", body: JSONObject? = null): JSONObject {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            // An unreachable server fails here; the status read below then fails too.
            runCatching { OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) } }
        }
        /**
         * If the status cannot be read, it becomes -1, which falls outside 200..299 and so routes
         * to errorStream. That stream may be null, which leaves text empty, as does a failed read.
         */
        val code = runCatching { conn.responseCode }.getOrDefault(-1)
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = runCatching { stream?.bufferedReader()?.use { it.readText() } }.getOrNull() ?: ""
        conn.disconnect()
        /**
         * Empty or non-JSON text gives callers code -1, which every caller treats as failure or as
         * no data.
         */
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("code", -1))
    }

    /* 登录 → account_token（其后请求带 Authorization: Bearer <token>） */
    suspend fun login(login: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject().put("login", login).put("password", password)
        val r = connect("/account/login", null, "POST", body)
        if (r.optInt("code", -1) == 0) {
            // If data is absent, the result still reports ok, with an empty token string and an
            // account whose id is 0.
            val d = r.optJSONObject("data") ?: JSONObject()
            val account = d.optJSONObject("account") ?: JSONObject()
            return@withContext LoginResult(
                ok = true,
                token = d.optString("account_token"),
                account = Account(account.optInt("id", 0), account.optString("login"), account.optString("role"), account.optString("display_name").takeIf { it.isNotEmpty() }),
                error = null
            )
        } else {
            // Prefers data.msg, then the top-level msg, then the default.
            val errMsg = r.optJSONObject("data")?.optString("msg")?.ifEmpty { null } ?: r.optString("msg", "登录失败")
            return@withContext LoginResult(false, null, null, errMsg)
        }
    }

    /* 设备列表：跳过无 device_code 的项；name 为空时用 device_code；online 或 status=="1" 视为在线 */
    suspend fun devices(token: String): List<Device> = withContext(Dispatchers.IO) {
        val arr = connect("/device_list", token).optJSONObject("data")
            ?.optJSONArray("devices") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Items without a device_code are dropped, because the ifEmpty lambda returns null
            // straight out of mapNotNull.
            val code = o.optString("device_code").ifEmpty { return@mapNotNull null }
            val name = o.optString("name").ifEmpty { null } ?: code
            // Either flag counts, so {"online":false,"status":"1"} still produces an online
            // device.
            val online = o.optBoolean("online", false) || o.optString("status") == "1"
            Device(code, name, online)
        }
    }

    /* 血糖（mg/dL）。window 24h → 取 data.glucoses; 每项含 device_id/ts/glucose_mgdl/trend。 */
    suspend fun glucose(token: String): List<Glucose> = withContext(Dispatchers.IO) {
        val r = connect("/glucose?window=24h", token)
        // A failed reply (unreachable server, garbage, refused token) is an error, not "no rows".
        val code = r.optInt("code", -1)
        if (code != 0) throw IOException("glucose failed: code $code")
        val arr = r.optJSONObject("data")?.optJSONArray("glucoses") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // The NaN default means a missing or non-numeric glucose_mgdl drops the item rather
            // than recording it as zero.
            val mgdl = o.optDouble("glucose_mgdl", Double.NaN)
            if (mgdl.isNaN()) return@mapNotNull null
            // Int.MIN_VALUE marks an absent trend so that it maps to null.
            val trend = o.optInt("trend", Int.MIN_VALUE).let { if (it == Int.MIN_VALUE) null else it }
            Glucose(o.optString("device_id"), o.optString("ts"), mgdl, trend)
        }
    }

    /* 代传数据上送服务端；code == 0 视为成功 */
    suspend fun relayUpload(payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // Sent without a token. Only code 0 counts as success, so HTTP errors and unparsable
        // replies both return false.
        val r = connect("/upload", null, "POST", payload)
        r.optInt("code", -1) == 0
    }
}
