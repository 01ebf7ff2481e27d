/*
 * Keeps one process-wide controller that raises and lowers a single AmneziaWG tunnel through
 * GoBackend and publishes its status as a StateFlow. connect records the config text, server label
 * and intent, raises the tunnel, starts TunnelService and launches a background loop. While the
 * intent stays true, the loop polls the backend and re-raises the tunnel from the last config with
 * growing delays. disconnect clears the intent, waits for the loop to end, then lowers the tunnel
 * and stops the service. refreshState and stats query the backend directly, and refreshState can
 * re-arm the loop when the tunnel is found already up.
 */
package ru.renrivo.vpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler
import org.amnezia.awg.config.Config

/**
 * Обёртка вокруг amneziawg-android GoBackend.
 * Поддержка автопереподключения (если интенция "подключено" ещё true и туннель упал).
 */
class VpnManager private constructor(context: Context) {
    private val appContext: Context = context.applicationContext

    /**
     * Every pre/post up/down hook is a no-op, so commands handed to this handler are not run.
     */
    private val actionHandler = object : TunnelActionHandler {
        override fun runPreUp(command: Collection<String>) {}
        override fun runPostUp(command: Collection<String>) {}
        override fun runPreDown(command: Collection<String>) {}
        override fun runPostDown(command: Collection<String>) {}
    }

    /**
     * The backend is created on first use rather than in the constructor.
     */
    private val backend: GoBackend by lazy { GoBackend(appContext, actionHandler) }

    private val _state = MutableStateFlow(TunnelState.DOWN)
    val state: StateFlow<TunnelState> = _state

    // интенция пользователя «я подключён» (для авто-переподключения)
    @Volatile var intendConnected: Boolean = false
        private set
    /**
     * Raw config text kept so each retry in the loop can parse it again; it stays null until the
     * first connect.
     */
    @Volatile private var lastConfig: String? = null
    @Volatile var serverName: String = "VPN"
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running loop so that ensureReconnectLoop does not start a second one and
     * disconnect can cancel it.
     */
    private var reconnectJob: Job? = null

    private val tunnel = object : Tunnel {
        override fun getName(): String = "voyage"
        // Every backend state other than UP maps to DOWN; CONNECTING is only ever set by this
        // class.
        override fun onStateChange(newState: Tunnel.State) {
            _state.value = if (newState == Tunnel.State.UP) TunnelState.UP else TunnelState.DOWN
        }
        override fun isIpv4ResolutionPreferred(): Boolean = true
        override fun isMetered(): Boolean = false
    }

    fun prepareIntent(): Intent? = VpnService.prepare(appContext)

    /**
     * Подключение: переводит GoBackend в UP, запускает TunnelService
     * и поднимает наблюдение за обрывами.
     */
    suspend fun connect(confText: String, server: String = "VPN") = withContext(Dispatchers.IO) {
        lastConfig = confText
        serverName = server
        intendConnected = true
        _state.value = TunnelState.CONNECTING
        try {
            // If this throws, state becomes DOWN, but the service and loop are still started
            // before the exception is rethrown, so retries continue while intendConnected is true.
            backend.setState(tunnel, Tunnel.State.UP, parse(confText))
            _state.value = TunnelState.UP
            TunnelService.start(appContext, server)
            ensureReconnectLoop()
        } catch (e: Exception) {
            _state.value = TunnelState.DOWN
            TunnelService.start(appContext, server) // сервис запускается и при ошибке; цикл продолжит попытки
            ensureReconnectLoop()
            throw e
        }
    }

    /** Намеренное отключение: гасим автопереподключение и сервис. */
    suspend fun disconnect(): Tunnel.State = withContext(Dispatchers.IO) {
        intendConnected = false
        // Cancel the loop and wait for it to end before bringing the tunnel down, so it cannot
        // see DOWN, or finish a blocking attempt, and bring the tunnel back up.
        reconnectJob?.cancelAndJoin(); reconnectJob = null
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        } finally {
            _state.value = TunnelState.DOWN
            TunnelService.stop(appContext)
        }
    }

    /**
     * Цикл переподключения: пока intendConnected=true, раз в ~3с проверяем состояние;
     * если DOWN — пробуем поднять туннель с lastConfig (экспоненциальный бэкофф).
     */
    private fun ensureReconnectLoop() {
        // Repeated connect or refreshState calls reuse a still-active loop instead of launching
        // another.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var backoffMs = 2_000L
            // The loop exits by itself only once intendConnected is false; otherwise it runs until
            // it is cancelled.
            while (intendConnected) {
                val isUp = try {
                    backend.getState(tunnel) == Tunnel.State.UP
                } catch (_: Exception) {
                    false
                }
                if (isUp) {
                    backoffMs = 2_000L
                    delay(3_000)
                } else {
                    val cfg = lastConfig
                    if (cfg == null) {
                        delay(3_000); continue
                    }
                    try {
                        _state.value = TunnelState.CONNECTING
                        backend.setState(tunnel, Tunnel.State.UP, parse(cfg))
                        _state.value = TunnelState.UP
                        backoffMs = 2_000L
                    } catch (_: Exception) {
                        _state.value = TunnelState.DOWN
                        // Failed attempts wait 2s, 4s, 8s, 16s, then 30s each time; any success or
                        // UP poll resets the delay to 2s.
                        delay(backoffMs)
                        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
                    }
                }
            }
        }
    }

    private fun parse(s: String): Config =
        Config.parse(ByteArrayInputStream(s.toByteArray(Charsets.UTF_8)))

    /**
     * Returns null when the tunnel is not UP or any backend call fails; otherwise it returns the
     * cumulative received and sent totals.
     */
    suspend fun stats(): TunnelStats? = withContext(Dispatchers.IO) {
        try {
            if (backend.getState(tunnel) != Tunnel.State.UP) return@withContext null
            val s = backend.getStatistics(tunnel)
            TunnelStats(s.totalRx(), s.totalTx())
        } catch (_: Exception) { null }
    }

    /**
     * Узнаёт у GoBackend текущее состояние туннеля и обновляет StateFlow.
     */
    suspend fun refreshState() = withContext(Dispatchers.IO) {
        // Any backend error is treated as down, so the flow shows DOWN rather than failing.
        val up = try { backend.getState(tunnel) == Tunnel.State.UP } catch (_: Exception) { false }
        _state.value = if (up) TunnelState.UP else TunnelState.DOWN
        // если уже поднято системой, но интенция сброшена — восстановим, чтобы авто-реконнект работал
        if (up && !intendConnected) {
            intendConnected = true
            ensureReconnectLoop()
        }
    }

    companion object {
        @Volatile private var INSTANCE: VpnManager? = null
        /**
         * Double-checked locking on the volatile INSTANCE; the context from the first call is
         * turned into its application context and kept for the life of the process.
         */
        fun get(context: Context): VpnManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: VpnManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
