package ru.renrivo.vpn.api

/** Ответ API не 2xx; message — текст сервера для пользователя. */
class ApiException(val code: Int, message: String) : Exception(message)

sealed class LoginResult {
    data object Ok : LoginResult()
    data class TwoFactor(val pending: String, val methods: List<String>) : LoginResult()
}

data class Plan(val key: String, val name: String, val price: Int)

data class Server(val id: String, val name: String, val host: String, val port: Int, val isDefault: Boolean)

/** Созданный платёж: его id и страница оплаты. */
data class Payment(val paymentId: String, val paymentUrl: String)
