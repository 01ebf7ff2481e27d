/*
 * Tests the tunnel side of MainViewModel under Robolectric: server list and pings, the stored
 * server choice, the foreground TunnelService and its notification, disconnect from the app or the
 * notification, automatic reconnection, traffic counters and config reset. GoBackend is driven
 * directly to drop the tunnel, add traffic or slow connection. After each test the shared
 * VpnManager is disconnected so no tunnel carries over into the next one.
 */
package ru.renrivo.vpn

import android.app.Notification
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.renrivo.vpn.ui.Screen
import ru.renrivo.vpn.ui.Tab
import ru.renrivo.vpn.vpn.TunnelService
import ru.renrivo.vpn.vpn.TunnelState
import ru.renrivo.vpn.vpn.VpnManager

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    /**
     * A getter, so each access reads the shadow of the current Application rather than one
     * captured at construction.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * A signed-in model with the tunnel already UP, the starting point for most tests here.
     */
    private fun connected() = signedIn().apply {
        connect()
        until("up") { ui.value.tunnel == TunnelState.UP }
    }

    /**
     * VpnManager.get returns shared state, so a tunnel left up would leak into the next test.
     */
    @After fun down() { runBlocking { VpnManager.get(RuntimeEnvironment.getApplication()).disconnect() } }

    /**
     * The default server is "de" and all three servers get non-negative pings. A chosen server is
     * written to prefs, and a new model restores it instead of the default.
     */
    @Test fun serversWithPingsAndStoredElseDefaultSelection() {
        val vm = signedIn()
        assertEquals("de", vm.ui.value.selected!!.id)
        until("pings") { vm.ui.value.pings.size == 3 }
        assertTrue(vm.ui.value.pings.values.all { it >= 0 })
        vm.selectServer(vm.ui.value.servers.first { it.id == "fi" })
        until("stored") { vm.api.selectedServer == "fi" }
        val again = newViewModel()
        until("stored selection") { again.ui.value.selected?.id == "fi" }
    }

    @Test fun connectStartsServiceAndNotification() {
        val vm = connected()
        val started = app.nextStartedService
        assertEquals("Германия", started.getStringExtra(TunnelService.EXTRA_SERVER))
        // Builds the service from the intent the app actually started and runs one start command,
        // so the notification reflects the real extras.
        val service = Robolectric.buildService(TunnelService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Подключено · Германия", note.extras.getString(Notification.EXTRA_TEXT))

        // Switching server while UP reconnects and starts the service again with the new server
        // name.
        vm.selectServer(vm.ui.value.servers.first { it.id == "nl" })
        until("reconnected") { vm.vpn.serverName == "Нидерланды" && vm.ui.value.tunnel == TunnelState.UP }
        assertEquals("Нидерланды", app.nextStartedService.getStringExtra(TunnelService.EXTRA_SERVER))
    }

    /**
     * An app-side disconnect stops TunnelService. After reconnecting, the notification's
     * ACTION_DISCONNECT makes the service stop itself, brings the UI down and clears
     * intendConnected, so no automatic reconnect follows.
     */
    @Test fun disconnectFromAppAndFromNotification() {
        val vm = connected()
        vm.disconnect()
        until("down") { vm.ui.value.tunnel == TunnelState.DOWN && !vm.ui.value.loading }
        assertEquals(TunnelService::class.java.name, app.nextStoppedService.component!!.className)

        vm.connect()
        until("up again") { vm.ui.value.tunnel == TunnelState.UP }
        val service = Robolectric.buildService(TunnelService::class.java).create().get()
        service.onStartCommand(Intent(TunnelService.ACTION_DISCONNECT), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        until("down by notification") { vm.ui.value.tunnel == TunnelState.DOWN }
        assertFalse(vm.vpn.intendConnected)
    }

    /**
     * A dropped tunnel goes DOWN and then comes back UP by itself. With a 2000 ms connect delay,
     * disconnecting during the retry must win: after sleeping past the delay, the state is still
     * DOWN.
     */
    @Test fun droppedTunnelComesBackUp() {
        val vm = connected()
        GoBackend.drop()
        assertEquals(TunnelState.DOWN, vm.vpn.state.value)
        until("reconnected") { vm.vpn.state.value == TunnelState.UP }

        GoBackend.upDelayMs = 2000
        try {
            GoBackend.drop()
            until("reconnecting") { vm.vpn.state.value == TunnelState.CONNECTING }
            vm.disconnect()
            until("disconnected") { !vm.ui.value.loading }
            Thread.sleep(2500)
            assertEquals(TunnelState.DOWN, vm.vpn.state.value)
        } finally { GoBackend.upDelayMs = 0 }
    }

    /**
     * Totals follow the backend counters exactly, 3000 received and 1000 sent, and rates become
     * positive after more traffic. Disconnect zeroes the session start, totals and rates.
     */
    @Test fun trafficWhileUpAndZeroedWhenDown() {
        val vm = connected()
        assertTrue(vm.ui.value.sessionStart > 0)
        GoBackend.addTraffic(3000, 1000)
        until("totals") { vm.ui.value.rxBytes == 3000L && vm.ui.value.txBytes == 1000L }
        GoBackend.addTraffic(2000, 500)
        until("rates") { vm.ui.value.rxRate > 0 && vm.ui.value.txRate > 0 }
        vm.disconnect()
        until("zeroed") { vm.ui.value.run { sessionStart == 0L && rxBytes == 0L && txBytes == 0L && rxRate == 0L && txRate == 0L } }
    }

    /**
     * Reset takes the tunnel down, reports success, and makes the server return a different config
     * for the same server.
     */
    @Test fun resetConfigBringsTunnelDownAndMakesNewConfig() {
        val vm = connected()
        val before = runBlocking { vm.api.config("de") }
        vm.resetConfig()
        until("info") { vm.ui.value.info == "Конфиг пересоздан" }
        assertEquals(TunnelState.DOWN, vm.ui.value.tunnel)
        assertNotEquals(before, runBlocking { vm.api.config("de") })
    }

    /**
     * Without a selected server, connect only shows an error. clearMessages removes it, and
     * selectTab works even on the Login screen.
     */
    @Test fun connectWithoutServerAndMessages() {
        val vm = newViewModel()
        vm.on(Screen.Login)
        vm.connect()
        until("error") { vm.ui.value.error == "Выберите сервер" }
        vm.clearMessages()
        assertNull(vm.ui.value.error)
        vm.selectTab(Tab.ACCOUNT)
        assertEquals(Tab.ACCOUNT, vm.ui.value.tab)
    }
}
