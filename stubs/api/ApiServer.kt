// Stand-in for the service's API server, which can't be had here: a small working server on the
// JDK's com.sun.net.httpserver that the tests start in-process on localhost. It keeps accounts,
// sessions, trusted devices, 2FA codes (a sent code is printed, as a mail stand-in; totp is
// RFC 6238), configs made per account and server, subscriptions and payments. A payment stays
// pending until a test's own settle() call ends it.
package ru.renrivo.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object ApiServer {
    const val PORT = 8080
    private const val DAY = 86_400_000L

    class Account(val login: String, val password: String, val channels: List<String>) {
        val secret = ByteArray(20).also { rnd.nextBytes(it) }
        var plan: String? = null
        var expires = 0L
        val trusts = HashSet<String>()
        val keys = HashMap<String, String>()
    }

    private class Refused(val code: Int, message: String) : Exception(message)
    private class Pending(val account: Account) { val codes = HashMap<String, String>() }
    private class Payment(val account: Account, val plan: JSONObject) { var status = "pending" }
    private class Srv(val id: String, val name: String, val default: Boolean) { val key = token() }

    private val rnd = SecureRandom()
    private val accounts = ArrayList<Account>()
    private val sessions = HashMap<String, Account>()
    private val pendings = HashMap<String, Pending>()
    private val payments = HashMap<String, Payment>()
    private val servers = listOf(Srv("nl", "Нидерланды", false), Srv("de", "Германия", true), Srv("fi", "Финляндия", false))
    private val plans = JSONArray("""[{"key":"month","name":"Месяц","price":199,"days":30},
        {"key":"year","name":"Год","price":1490,"days":365}]""")
    private var http: HttpServer? = null

    /** The last code "sent" to a mail or phone. */
    @Volatile var lastCode: String? = null

    @Synchronized fun start() {
        if (http == null) http = HttpServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            createContext("/", ::handle); start()
        }
    }

    @Synchronized fun addAccount(login: String, password: String, vararg channels: String) =
        Account(login, password, channels.toList()).also { accounts += it }

    /** A test's own call: the payment ends as succeeded (the plan becomes active) or canceled. */
    @Synchronized fun settle(paymentId: String, status: String) {
        val p = payments.getValue(paymentId)
        p.status = status
        if (status == "succeeded") {
            p.account.plan = p.plan.getString("name")
            p.account.expires = maxOf(System.currentTimeMillis(), p.account.expires) + p.plan.getInt("days") * DAY
        }
    }

    /** RFC 6238: six digits from HMAC-SHA1 of the 30-second step. */
    fun totp(secret: ByteArray, step: Long = System.currentTimeMillis() / 30_000): String {
        val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(step).array())
        return "%06d".format((ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { rnd.nextBytes(it) })

    private fun session(a: Account) = JSONObject().put("token", token().also { sessions[it] = a })

    private fun handle(ex: HttpExchange) {
        val (code, text) = try {
            val body = ex.requestBody.readBytes().decodeToString()
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val r = synchronized(this) {
                route(ex.requestMethod, ex.requestURI.path.trim('/').split('/'), JSONObject(body.ifBlank { "{}" }), auth)
            }
            if (r == null) 204 to "" else 200 to r.toString()
        } catch (e: Exception) {
            ((e as? Refused)?.code ?: 400) to JSONObject().put("error", e.message).toString()
        }
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, if (code == 204) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, p: List<String>, q: JSONObject, auth: String?): Any? {
        val me by lazy { sessions[auth] ?: throw Refused(401, "Требуется вход") }
        val path = p.joinToString("/")
        return when {
            path == "auth/login" -> {
                if (q.optString("login").isBlank() || q.optString("password").isEmpty()) throw Refused(400, "Введите логин и пароль")
                val a = accounts.find { it.login == q.optString("login") && it.password == q.optString("password") }
                    ?: throw Refused(401, "Неверный логин или пароль")
                if (a.channels.isEmpty() || q.optString("trust") in a.trusts) session(a)
                else JSONObject().put("pending", token().also { pendings[it] = Pending(a) }).put("methods", JSONArray(a.channels))
            }
            path == "auth/2fa/send" -> {
                val pd = pending(q)
                val code = "%06d".format(rnd.nextInt(1_000_000)).also { pd.codes[q.getString("channel")] = it; lastCode = it }
                println("[api stand-in] code for ${pd.account.login} via ${q.getString("channel")}: $code")
                JSONObject().put("sent_to", Regex("(?<=.).(?=[^@]*@)").replace(pd.account.login, "*"))
            }
            path == "auth/2fa/verify" -> {
                val pd = pending(q)
                val c = q.optString("code")
                val s = System.currentTimeMillis() / 30_000
                val ok = if (q.getString("channel") == "totp") c == totp(pd.account.secret, s) || c == totp(pd.account.secret, s - 1)
                    else c == pd.codes[q.getString("channel")]
                if (!ok) throw Refused(401, "Неверный код")
                pendings.values.remove(pd)
                session(pd.account).apply { if (q.optBoolean("remember")) put("trust", token().also { pd.account.trusts += it }) }
            }
            path == "auth/register" -> {
                val name = q.optString("username").ifEmpty { q.optString("mail") }
                if (name.isBlank() || q.optString("password").isEmpty()) throw Refused(400, "Заполните все поля")
                if ('@' in q.optString("username") || '@' !in q.optString("mail", "@")) throw Refused(400, "Почта — только в поле почты")
                if (accounts.any { it.login == name }) throw Refused(409, "Имя уже занято")
                session(addAccount(name, q.getString("password")))
            }
            path == "auth/logout" -> { sessions.remove(auth); null }
            path == "me" -> JSONObject().put("login", me.login)
            path == "servers" -> me.let {
                JSONArray(servers.map { JSONObject().put("id", it.id).put("name", it.name).put("host", "localhost").put("port", PORT).put("default", it.default) })
            }
            path == "status" -> {
                val now = System.currentTimeMillis()
                JSONObject().put("active", me.expires > now).put("plan", me.plan)
                    .put("expires_at", me.plan?.let { Instant.ofEpochMilli(me.expires).toString().take(10) })
                    .put("days_left", ((me.expires - now + DAY - 1) / DAY).coerceAtLeast(0)).put("plans", plans)
            }
            p[0] == "servers" && p.size == 3 && p[2] == "config" -> {
                val s = servers.find { it.id == p[1] } ?: throw Refused(404, "Нет такого сервера")
                """
                [Interface]
                PrivateKey = ${me.keys.getOrPut(s.id) { token() }}
                Address = 10.8.${accounts.indexOf(me) % 250}.2/32

                [Peer]
                PublicKey = ${s.key}
                AllowedIPs = 0.0.0.0/0
                Endpoint = localhost:$PORT
                """.trimIndent()
            }
            p[0] == "servers" && p.getOrNull(3) == "reset" && method == "POST" -> { me.keys.remove(p[1]); null }
            path == "payments" -> {
                val plan = (0 until plans.length()).map(plans::getJSONObject).find { it.getString("key") == q.optString("plan") }
                    ?: throw Refused(400, "Нет такого тарифа")
                val id = token().take(12).also { payments[it] = Payment(me, plan) }
                JSONObject().put("id", id).put("url", "http://localhost:$PORT/pay/$id")
            }
            p[0] == "payments" -> JSONObject().put("status", payments[p[1]]?.takeIf { it.account == me }?.status ?: throw Refused(404, "Платёж не найден"))
            p[0] == "pay" -> "Оплата ${p[1]}: ${payments[p[1]]?.status}"
            else -> throw Refused(404, "Нет такого метода")
        }
    }

    private fun pending(q: JSONObject): Pending {
        val pd = pendings[q.optString("pending")] ?: throw Refused(401, "Вход истёк, начните заново")
        if (q.getString("channel") !in pd.account.channels) throw Refused(400, "Канал недоступен")
        return pd
    }
}
