/*
 * Closed set of singleton screens, so a when over Screen needs no else branch.
 */
package ru.renrivo.vpn.ui

sealed class Screen {
    data object Loading : Screen()
    data object Login : Screen()
    data object TwoFactor : Screen()
    data object Dashboard : Screen()
}
