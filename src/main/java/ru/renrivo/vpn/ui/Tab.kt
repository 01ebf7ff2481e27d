package ru.renrivo.vpn.ui

/** Вкладки главного экрана. */
enum class Tab { HOME, SERVERS, ACCOUNT }
