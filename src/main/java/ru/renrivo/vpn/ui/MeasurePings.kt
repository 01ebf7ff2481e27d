/*
 * Starts one coroutine per server in the receiver scope and returns without waiting; each result
 * is stored by server id once it arrives.
 */
package ru.renrivo.vpn.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.renrivo.vpn.api.Server

// пингуем все серверы параллельно, каждый в своей корутине
fun CoroutineScope.measurePings(list: List<Server>, viewModel: MainViewModel) {
    list.forEach { s ->
        launch {
            val ping = Ping.tcpPing(s.host, s.port)
            viewModel.set { it.copy(pings = it.pings + (s.id to ping)) }
        }
    }
}
