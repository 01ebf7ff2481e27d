package ru.renrivo.vpn.vpn

/** Счётчики трафика тоннеля; в байтах. */
data class TunnelStats(
    val rxBytes: Long,
    val txBytes: Long,
)
