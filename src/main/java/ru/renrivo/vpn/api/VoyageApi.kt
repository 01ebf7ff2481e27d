/*
 * Wraps the service's JSON-over-HTTP API in suspend functions and keeps session data in a private
 * SharedPreferences file. Every request goes through call, which runs on the IO dispatcher,
 * attaches the stored bearer token and turns any non-2xx answer into ApiException. obj and the
 * small JSON helpers parse what call returns. login, verify2fa and register store the token that
 * later calls send, and logout clears it.
 */
package ru.renrivo.vpn.api

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.renrivo.vpn.R

/** Клиент API сервиса; токены и выбор хранятся в SharedPreferences. */
class VoyageApi(context: Context) {
    /**
     * Properties delegated to Stored read and write this file under their own names, so token
     * lives under the key "token", trust under "trust", and so on.
     */
    private val prefs = context.getSharedPreferences("voyage", Context.MODE_PRIVATE)
    private val base = context.getString(R.string.api_url)

    /** Строковое значение в prefs под именем свойства. */
    private object Stored {
        operator fun getValue(api: VoyageApi, p: KProperty<*>): String? = api.prefs.getString(p.name, null)
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so the next getValue already sees the new value. Assigning null stores null,
        // which reads back as null.
        operator fun setValue(api: VoyageApi, p: KProperty<*>, v: String?) =
            api.prefs.edit().putString(p.name, v).apply()
    }

    private var token by Stored
    private var trust by Stored
    /**
     * Public so callers outside the class can keep the chosen server id and an unfinished payment
     * id across app restarts.
     */
    var selectedServer by Stored
    var pendingPaymentId by Stored

    private suspend fun call(method: String, path: String, body: JSONObject? = null): String =
        withContext(Dispatchers.IO) {
            // The path is appended to base as is, with no separator added, so paths here are
            // relative segments such as "me" or "servers/$serverId/config".
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = method
            // With no stored token, the request goes out without an Authorization header.
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            // Below 400 the body comes from inputStream, otherwise from errorStream, which may be
            // null; a missing stream or body becomes an empty string. A 3xx answer is read
            // normally but still fails the 2xx check below.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The message is the server's "error" field when the body is JSON that carries it.
                // Otherwise, for example for a 502 with an HTML body, it falls back to "Ошибка
                // сервера (502)".
                throw ApiException(code, runCatching { JSONObject(text).getString("error") }.getOrDefault("Ошибка сервера ($code)"))
            }
            text
        }

    private suspend fun obj(method: String, path: String, body: JSONObject? = null) = JSONObject(call(method, path, body))

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so either case yields
     * null instead of an exception.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Builds the list by index. Every element must be a JSON object, or getJSONObject throws.
     */
    private fun <T> JSONArray.map(f: (JSONObject) -> T) = List(length()) { f(getJSONObject(it)) }

    suspend fun checkSession(): Boolean {
        if (token == null) return false
        // Only a 401 means the session is gone. Network errors and other server errors propagate
        // to the caller instead of signing the user out.
        return try { call("GET", "me"); true } catch (e: ApiException) { if (e.code == 401) false else throw e }
    }

    suspend fun login(login: String, password: String): LoginResult {
        // A null trust leaves the key out, because JSONObject.put removes the entry for a null
        // value. A trust saved by verify2fa is sent back here so the server can recognise a
        // remembered device.
        val r = obj("POST", "auth/login", JSONObject().put("login", login).put("password", password).put("trust", trust))
        // A non-null token means login is complete. Otherwise the response must carry "pending"
        // and "methods", or getJSONArray and getString throw JSONException.
        r.str("token")?.let { token = it; return LoginResult.Ok }
        val m = r.getJSONArray("methods")
        return LoginResult.TwoFactor(r.getString("pending"), List(m.length()) { m.getString(it) })
    }

    /** Отправляет код на канал; возвращает, куда он отправлен. */
    suspend fun sendChallenge(pending: String, channel: String): String =
        obj("POST", "auth/2fa/send", JSONObject().put("pending", pending).put("channel", channel)).optString("sent_to")

    suspend fun verify2fa(pending: String, channel: String, code: String, remember: Boolean) {
        val r = obj("POST", "auth/2fa/verify", JSONObject().put("pending", pending).put("channel", channel)
            .put("code", code).put("remember", remember))
        token = r.getString("token")
        // If the response has no trust, or trust is null, the previously stored trust is kept
        // rather than cleared.
        r.str("trust")?.let { trust = it }
    }

    suspend fun register(username: String?, mail: String?, password: String) {
        token = obj("POST", "auth/register", JSONObject().put("username", username).put("mail", mail)
            .put("password", password)).getString("token")
    }

    /** Выход никогда не бросает: сессия забывается и без ответа сервера. */
    suspend fun logout() {
        // Any failure, a network error or a 401 alike, is swallowed, and the local token is
        // cleared either way.
        runCatching { call("POST", "auth/logout") }
        token = null
    }

    suspend fun servers(): List<Server> = JSONArray(call("GET", "servers")).map {
        // A missing "default" field counts as false.
        Server(it.getString("id"), it.getString("name"), it.getString("host"), it.getInt("port"), it.optBoolean("default"))
    }

    suspend fun status(): VpnStatus {
        val r = obj("GET", "status")
        // plan and expires_at may be absent or null. active, days_left and plans are required.
        return VpnStatus(r.getBoolean("active"), r.str("plan"), r.str("expires_at"), r.getInt("days_left"),
            r.getJSONArray("plans").map { Plan(it.getString("key"), it.getString("name"), it.getInt("price")) })
    }

    /**
     * Returns the raw response body as text, not parsed JSON.
     */
    suspend fun config(serverId: String): String = call("GET", "servers/$serverId/config")

    suspend fun resetConfig(serverId: String) { call("POST", "servers/$serverId/config/reset") }

    suspend fun createPayment(plan: String): Payment =
        obj("POST", "payments", JSONObject().put("plan", plan)).let { Payment(it.getString("id"), it.getString("url")) }

    suspend fun checkPayment(paymentId: String): String = obj("GET", "payments/$paymentId").getString("status")
}
