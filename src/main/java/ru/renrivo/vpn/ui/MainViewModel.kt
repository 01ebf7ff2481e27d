/*
 * Drives the app's screens: session check, login with a two-factor step, registration, server
 * choice with TCP pings, connecting and disconnecting the VPN, payment polling and traffic
 * counters. All screen state is one immutable UiState held in a MutableStateFlow, and every change
 * goes through set so coroutines on different threads merge their edits instead of overwriting
 * each other. Tunnel state from VpnManager is collected for the model's whole life, and startStats
 * and stopStats start or end a one-second polling loop. Most actions launch their own coroutine in
 * viewModelScope and report failures through the error field rather than throwing.
 */
package ru.renrivo.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.renrivo.vpn.api.ApiException
import ru.renrivo.vpn.api.LoginResult
import ru.renrivo.vpn.api.Plan
import ru.renrivo.vpn.api.Server
import ru.renrivo.vpn.api.VoyageApi
import ru.renrivo.vpn.vpn.TunnelState
import ru.renrivo.vpn.vpn.VpnManager

/** Главная логика приложения. */
class MainViewModel @Throws(IOException::class, GeneralSecurityException::class) constructor(app: Application) :
    AndroidViewModel(app) {

    val api = VoyageApi(app)
    val vpn = VpnManager.get(app)

    /**
     * Only this class writes the state; callers observe it through ui, a read-only view of the
     * same flow.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui

    /**
     * Holds the stats polling loop so startStats can tell whether one is already running and
     * stopStats can cancel it.
     */
    private var statsJob: Job? = null

    init {
        viewModelScope.launch {
            // Runs until the view model is cleared, feeding every tunnel state change to
            // UiStateCollector.
            vpn.state.collect(UiStateCollector(this@MainViewModel))
        }
        bootstrap()
    }

    // update() retries on a race, so pings set from IO threads are not lost.
    internal fun set(f: (UiState) -> UiState) = _ui.update(f)

    // ==================== навигация ====================
    fun clearMessages() = set { it.copy(error = null, info = null) }
    fun selectTab(t: Tab) = set { it.copy(tab = t) }

    // ==================== сессия ====================
    fun bootstrap() = viewModelScope.launch {
        set { it.copy(screen = Screen.Loading) }
        // Any exception from the session check counts as no session, so a network failure also
        // leads to the login screen.
        val ok = runCatching { api.checkSession() }.getOrDefault(false)
        if (!ok) {
            set { it.copy(screen = Screen.Login) }
            return@launch
        }
        vpn.refreshState()
        // loadServers and refreshStatus launch their own coroutines and return at once, so the
        // dashboard appears before servers and status arrive.
        loadServers()
        refreshStatus()
        set { it.copy(screen = Screen.Dashboard) }
        // Resumes polling a payment started earlier, for example one whose page was opened in a
        // browser.
        checkPendingPayment()
    }

    fun login(identifier: String, password: String) = viewModelScope.launch {
        set { it.copy(loading = true, error = null) }
        try {
            when (val r = api.login(identifier, password)) {
                is LoginResult.Ok -> {
                    loadServers(); refreshStatus()
                    set { it.copy(screen = Screen.Dashboard, tab = Tab.HOME, loading = false) }
                }
                is LoginResult.TwoFactor -> set {
                    it.copy(
                        screen = Screen.TwoFactor, loading = false,
                        twofaPending = r.pending, twofaMethods = r.methods,
                        twofaChannel = null, twofaChannelLabel = null,
                    )
                }
            }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message ?: "Ошибка входа") }
        }
    }

    /** Отправка кода доверия на канал. TOTP не требует отправки. */
    fun sendChallenge(channel: String) = viewModelScope.launch {
        val pending = _ui.value.twofaPending ?: return@launch
        // An authenticator-app code needs no delivery, so only the channel is recorded and no
        // request is made.
        if (channel == "totp") {
            set {
                it.copy(twofaChannel = "totp",
                    twofaChannelLabel = "приложение-аутентификатор")
            }
            return@launch
        }
        set { it.copy(loading = true, error = null) }
        try {
            val label = api.sendChallenge(pending, channel)
            set {
                it.copy(loading = false, twofaChannel = channel,
                    twofaChannelLabel = label.ifBlank { "получателю" })
            }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message ?: "Не удалось отправить код") }
        }
    }

    fun verify2fa(code: String, remember: Boolean) = viewModelScope.launch {
        val state = _ui.value
        val pending = state.twofaPending ?: return@launch
        // Without a prior sendChallenge there is no channel and the call returns quietly.
        val channel = state.twofaChannel ?: return@launch
        set { it.copy(loading = true, error = null) }
        try {
            // Trimming keeps spaces from a pasted code from failing the check.
            api.verify2fa(pending, channel, code.trim(), remember)
            loadServers(); refreshStatus()
            set {
                it.copy(
                    screen = Screen.Dashboard, tab = Tab.HOME, loading = false,
                    twofaPending = null, twofaMethods = emptyList(),
                    twofaChannel = null, twofaChannelLabel = null,
                )
            }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message ?: "Неверный код") }
        }
    }

    fun cancel2fa() = set {
        it.copy(
            screen = Screen.Login, loading = false,
            twofaPending = null, twofaMethods = emptyList(),
            twofaChannel = null, twofaChannelLabel = null,
        )
    }

    fun register(username: String, password: String) = viewModelScope.launch {
        set { it.copy(loading = true, error = null) }
        try {
            val isMail = username.contains("@")
            api.register(
                username = if (isMail) null else username,
                mail = if (isMail) username else null,
                password = password,
            )
            loadServers(); refreshStatus()
            set { it.copy(screen = Screen.Dashboard, tab = Tab.HOME, loading = false) }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message ?: "Ошибка регистрации") }
        }
    }

    fun logout() = viewModelScope.launch {
        // A failed disconnect is ignored so logout still goes ahead.
        runCatching { vpn.disconnect() }
        api.logout()
        // A fresh UiState drops servers, pings, status and any 2FA data from the old session.
        set { UiState(screen = Screen.Login) }
    }

    // ==================== серверы ====================
    fun loadServers() = viewModelScope.launch {
        try {
            val all = api.servers()
            val selId = api.selectedServer
            // Selection falls back from the saved id to the server flagged default to the first
            // one; an empty list leaves it null.
            val sel = all.firstOrNull { it.id == selId }
                ?: all.firstOrNull { it.isDefault }
                ?: all.firstOrNull()
            set { it.copy(servers = all, selected = sel) }
            measurePings(all)
        } catch (e: Exception) {
            set { it.copy(error = "Не удалось загрузить серверы") }
        }
    }

    private fun measurePings(all: List<Server>) = viewModelScope.launch {
        for (s in all) {
            // Each server is pinged in its own IO coroutine, so results arrive in any order and
            // each merges into the pings map under its id.
            launch(Dispatchers.IO) {
                val p = Ping.tcpPing(s.host, s.port)
                set { cur -> cur.copy(pings = cur.pings + (s.id to p)) }
            }
        }
    }

    fun selectServer(s: Server) = viewModelScope.launch {
        api.selectedServer = s.id
        // Read before the selection changes; only a tunnel that is UP gets reconnected with the
        // new server's config.
        val wasConnected = _ui.value.tunnel == TunnelState.UP
        set { it.copy(selected = s, tab = Tab.HOME) }
        if (wasConnected) {
            try {
                val conf = api.config(s.id)
                vpn.connect(conf, s.name)
            } catch (e: Exception) {
                set { it.copy(error = e.message ?: "Не удалось переподключиться") }
            }
        }
    }

    // ==================== vpn ====================
    fun refreshStatus() = viewModelScope.launch {
        try {
            val st = api.status()
            set { it.copy(status = st) }
        } catch (e: Exception) {
            val code = (e as? ApiException)?.code
            // A 401 means the session expired and returns to login; other failures are shown,
            // possibly with a null message.
            if (code == 401) set { it.copy(screen = Screen.Login) } else set { it.copy(error = e.message) }
        }
    }

    fun connect() = viewModelScope.launch {
        val server = _ui.value.selected
        // Without a selected server nothing is requested and the user is asked to choose one.
        if (server == null) { set { it.copy(error = "Выберите сервер") }; return@launch }
        set { it.copy(loading = true, error = null) }
        try {
            val conf = api.config(server.id)
            vpn.connect(conf, server.name)
            set { it.copy(loading = false) }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message ?: "Не удалось подключиться") }
        }
    }

    fun disconnect() = viewModelScope.launch {
        set { it.copy(loading = true) }
        runCatching { vpn.disconnect() }
        set { it.copy(loading = false) }
    }

    fun resetConfig() = viewModelScope.launch {
        val s = _ui.value.selected ?: return@launch
        set { it.copy(loading = true, error = null) }
        try {
            // The tunnel is taken down first unless it is already DOWN; if that throws, the reset
            // request is skipped and the error shown.
            if (_ui.value.tunnel != TunnelState.DOWN) vpn.disconnect()
            api.resetConfig(s.id)
            set { it.copy(loading = false, info = "Конфиг пересоздан") }
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message) }
        }
    }

    // ==================== оплата ====================
    fun buy(plan: Plan, openUrl: (String) -> Unit) = viewModelScope.launch {
        set { it.copy(loading = true, error = null) }
        try {
            val payment = api.createPayment(plan.key)
            // The id is stored before the payment page opens so checkPendingPayment can find it
            // later, even after a restart.
            api.pendingPaymentId = payment.paymentId
            set { it.copy(loading = false) }
            openUrl(payment.paymentUrl)
        } catch (e: Exception) {
            set { it.copy(loading = false, error = e.message) }
        }
    }

    /** Опрашивает статус отложенного платежа. */
    fun checkPendingPayment() = viewModelScope.launch {
        val pid = api.pendingPaymentId ?: return@launch
        // At most 8 checks 2.5 s apart, about 20 s in all; a failed request counts as no answer
        // and polling goes on.
        for (i in 0 until 8) {
            val st = try { api.checkPayment(pid) } catch (e: Exception) { null }
            if (st == "succeeded") {
                api.pendingPaymentId = null
                set { it.copy(info = "Оплата подтверждена! Подписка активна.") }
                refreshStatus()
                return@launch
            }
            // Any other status leaves the id stored, so the next bootstrap polls again.
            if (st == "canceled") { api.pendingPaymentId = null; return@launch }
            delay(2500)
        }
    }

    // ==================== статистика ====================
    internal fun startStats() {
        // Every UP state calls this, so it returns early while a polling job is active instead
        // of starting a second loop.
        if (statsJob?.isActive == true) return
        statsJob = viewModelScope.launch {
            // lastT of 0 marks the first sample, which reports rates of 0 because there is no
            // earlier reading.
            var lastRx = 0L; var lastTx = 0L; var lastT = 0L
            while (true) {
                val st = vpn.stats()
                val now = System.currentTimeMillis()
                if (st != null) {
                    val dt = now - lastT
                    // Bytes per second: rx rising from 10000 to 15000 over 1000 ms gives 5000 *
                    // 1000 / 1000 = 5000; a counter that went down gives 0, not a negative rate.
                    val rxr = if (lastT != 0L && dt > 0 && st.rxBytes >= lastRx) (st.rxBytes - lastRx) * 1000 / dt else 0L
                    val txr = if (lastT != 0L && dt > 0 && st.txBytes >= lastTx) (st.txBytes - lastTx) * 1000 / dt else 0L
                    lastRx = st.rxBytes; lastTx = st.txBytes; lastT = now
                    set { it.copy(rxRate = rxr, txRate = txr, rxBytes = st.rxBytes, txBytes = st.txBytes) }
                }
                // The loop ends only when the job is cancelled; a null stats reading just skips
                // that tick.
                delay(1000)
            }
        }
    }

    internal fun stopStats() {
        statsJob?.cancel(); statsJob = null
        // Counters are zeroed so the screen does not keep showing the last rates after the tunnel
        // goes down.
        set { it.copy(rxRate = 0, txRate = 0, rxBytes = 0, txBytes = 0) }
    }
}
