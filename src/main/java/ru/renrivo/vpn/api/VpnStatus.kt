/*
 * Immutable value holding an active flag, optional plan name and expiry, a day count and plans.
 */
package ru.renrivo.vpn.api

data class VpnStatus(
    val active: Boolean,
    val planName: String?,
    val expiresAt: String?,
    val daysLeft: Int,
    val plans: List<Plan>,
)
