package ru.renrivo.vpn.ui

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object Ping {
    /** Время TCP-подключения к host:port в мс; -1, если ответа нет за 2 с. */
    fun tcpPing(host: String, port: Int): Int = try {
        Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(host, port), 2000)
            ((System.nanoTime() - t) / 1_000_000).toInt()
        }
    } catch (_: IOException) { -1 }
}
