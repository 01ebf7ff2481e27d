/*
 * Holds one immutable snapshot of what the UI shows; as a data class it can be changed only
 * through copy with new field values, and equality compares every field.
 */
package ru.renrivo.vpn.ui

import ru.renrivo.vpn.api.Server
import ru.renrivo.vpn.api.VpnStatus
import ru.renrivo.vpn.vpn.TunnelState

/**
 * Every field has a default, so UiState() starts on Loading and the Home tab with the tunnel down,
 * zero counters, no servers, no selection and no messages.
 */
data class UiState(
    val screen: Screen = Screen.Loading,
    val tab: Tab = Tab.HOME,
    val status: VpnStatus? = null,
    val servers: List<Server> = emptyList(),
    val selected: Server? = null,
    val pings: Map<String, Int> = emptyMap(),
    val tunnel: TunnelState = TunnelState.DOWN,
    val sessionStart: Long = 0L,
    val rxRate: Long = 0L,
    val txRate: Long = 0L,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val twofaPending: String? = null,
    val twofaMethods: List<String> = emptyList(),
    val twofaChannel: String? = null,
    val twofaChannelLabel: String? = null,
)
