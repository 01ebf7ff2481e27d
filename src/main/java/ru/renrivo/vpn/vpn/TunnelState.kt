package ru.renrivo.vpn.vpn

/** Состояние тоннеля для UI. */
enum class TunnelState { DOWN, CONNECTING, UP }
