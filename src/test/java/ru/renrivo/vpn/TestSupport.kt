package ru.renrivo.vpn

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.renrivo.vpn.stub.ApiServer
import ru.renrivo.vpn.ui.MainViewModel
import ru.renrivo.vpn.ui.Screen
import ru.renrivo.vpn.vpn.VpnManager

/** The stand-in server up, and a view model as the app makes it, with a fresh VpnManager. */
fun newViewModel(freshVpn: Boolean = true): MainViewModel {
    ApiServer.start()
    if (freshVpn) VpnManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return MainViewModel(RuntimeEnvironment.getApplication())
}

/** Runs the paused main looper until [cond] holds, about 15 s at most. */
fun until(what: String, cond: () -> Boolean) {
    repeat(600) {
        if (cond()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(25)
    }
    fail("timed out: $what")
}

/** A new account registered through the view model, on the Dashboard with servers and status loaded. */
fun signedIn(): MainViewModel = newViewModel().apply {
    on(Screen.Login)
    register(uniqueName("nick"), "pw")
    on(Screen.Dashboard)
    until("servers and status") { ui.value.selected != null && ui.value.status != null }
}

fun MainViewModel.on(screen: Screen) = until("$screen: ${ui.value}") { ui.value.screen == screen }

private var n = 0

fun uniqueName(base: String) = "$base${System.nanoTime() % 100000}${n++}"
