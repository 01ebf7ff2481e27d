// Stand-in for the AmneziaWG tunnel backend (org.amnezia.awg.backend): the library is not served
// and its tunnel is a device. It keeps each tunnel's state, reports changes through
// onStateChange and counts bytes; upDelayMs, addTraffic and drop let a test play the device.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

interface TunnelActionHandler {
    fun runPreUp(command: Collection<String>)
    fun runPostUp(command: Collection<String>)
    fun runPreDown(command: Collection<String>)
    fun runPostDown(command: Collection<String>)
}

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String
    fun onStateChange(newState: State)
    fun isIpv4ResolutionPreferred(): Boolean
    fun isMetered(): Boolean
}

class Statistics(private val rx: Long, private val tx: Long) {
    fun totalRx() = rx
    fun totalTx() = tx
}

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context, handler: TunnelActionHandler) {
    fun getState(tunnel: Tunnel): Tunnel.State = synchronized(up) { if (tunnel in up) Tunnel.State.UP else Tunnel.State.DOWN }

    fun getStatistics(tunnel: Tunnel): Statistics = synchronized(up) { up[tunnel]?.let { Statistics(it[0], it[1]) } ?: Statistics(0, 0) }

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) Thread.sleep(upDelayMs)
        val old = getState(tunnel)
        val new = if (state != Tunnel.State.TOGGLE) state else if (old == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        if (new == Tunnel.State.UP) requireNotNull(config) { "config required" }
        synchronized(up) { if (new == Tunnel.State.UP) up.getOrPut(tunnel) { LongArray(2) } else up.remove(tunnel) }
        if (new != old) tunnel.onStateChange(new)
        return new
    }

    companion object {
        /** Туннели, поднятые на устройстве, с их счётчиками rx и tx. */
        private val up = HashMap<Tunnel, LongArray>()

        /** For a test: how long bringing a tunnel up blocks, as on a slow network. */
        @Volatile var upDelayMs = 0L

        /** For a test: traffic through every tunnel that is up. */
        fun addTraffic(rx: Long, tx: Long) = synchronized(up) { up.values.forEach { it[0] += rx; it[1] += tx } }

        /** For a test: every tunnel falls, as on a lost network. */
        fun drop() = synchronized(up) { up.keys.toList().also { up.clear() } }.forEach { it.onStateChange(Tunnel.State.DOWN) }
    }
}
