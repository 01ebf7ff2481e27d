/*
 * Runs the account flow against ApiServer through MainViewModel under Robolectric. The tests cover
 * session bootstrap, login errors, registration, both two-factor paths, logout, status and
 * payments. Each test drives the model with its public actions and then waits on ui.value with
 * until and on, which advance the paused main looper. uniqueName gives every test its own
 * accounts, so tests do not collide on a shared server.
 */
package ru.renrivo.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.renrivo.vpn.stub.ApiServer
import ru.renrivo.vpn.ui.Screen
import ru.renrivo.vpn.ui.Tab
import ru.renrivo.vpn.vpn.TunnelState

/**
 * Robolectric supplies the Application, SharedPreferences and the main looper that the view model
 * needs.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A fresh model without a stored token lands on Login. After signedIn saves a token, a new
     * model starts at Loading, checks the session, then reaches Dashboard and loads data.
     */
    @Test fun bootstrapShowsLoginWithoutSessionAndDashboardWithOne() {
        newViewModel().on(Screen.Login)
        signedIn()
        val again = newViewModel()
        assertEquals(Screen.Loading, again.ui.value.screen)
        again.on(Screen.Dashboard)
        until("servers and status") { again.ui.value.servers.isNotEmpty() && again.ui.value.status != null }
    }

    /**
     * Errors shown are the server's own messages. An empty password yields a separate message, and
     * loading is cleared after each failure.
     */
    @Test fun loginShowsServerErrors() {
        val name = uniqueName("anna")
        ApiServer.addAccount(name, "pw1")
        val vm = newViewModel().apply { on(Screen.Login) }
        vm.login(name, "wrong")
        until("wrong password") { vm.ui.value.error == "Неверный логин или пароль" }
        vm.login(name, "")
        until("empty field") { vm.ui.value.error == "Введите логин и пароль" }
        // The flag must drop back after a failed request, or the buttons would stay disabled.
        assertFalse(vm.ui.value.loading)
        vm.login(name, "pw1")
        vm.on(Screen.Dashboard)
        assertEquals(Tab.HOME, vm.ui.value.tab)
        assertNull(vm.ui.value.error)
    }

    /**
     * Registering with a mail address signs in at once. The same address then logs in after
     * logout, and a second registration is refused with the server's "taken" message.
     */
    @Test fun registerByMailThenLoginAndTakenRefused() {
        val mail = uniqueName("bob") + "@example.org"
        val vm = newViewModel().apply { on(Screen.Login) }
        vm.register(mail, "pw")
        vm.on(Screen.Dashboard)
        vm.logout()
        vm.on(Screen.Login)
        vm.login(mail, "pw")
        vm.on(Screen.Dashboard)
        vm.logout()
        vm.on(Screen.Login)
        vm.register(mail, "pw")
        until("taken") { vm.ui.value.error == "Имя уже занято" }
    }

    /**
     * An email code is sent and verified. A wrong code fails, while the right code wrapped in
     * spaces passes. Because remember was true, the next login skips straight to Dashboard through
     * the stored trust.
     */
    @Test fun twoFactorBySentCodeThenTrustedDevice() {
        val name = uniqueName("mia") + "@example.org"
        ApiServer.addAccount(name, "pw", "email", "totp")
        val vm = newViewModel().apply { on(Screen.Login) }
        vm.login(name, "pw")
        vm.on(Screen.TwoFactor)
        assertEquals(listOf("email", "totp"), vm.ui.value.twofaMethods)
        vm.sendChallenge("email")
        until("sent") { vm.ui.value.twofaChannel == "email" }
        assertTrue(vm.ui.value.twofaChannelLabel!!.endsWith("***@example.org"))
        // The code is read back from ApiServer, which records the last one it sent.
        val code = ApiServer.lastCode!!
        vm.verify2fa("x$code", remember = true)
        until("wrong code") { vm.ui.value.error == "Неверный код" }
        vm.verify2fa(" $code ", remember = true)
        vm.on(Screen.Dashboard)
        assertNull(vm.ui.value.twofaPending)
        vm.logout()
        vm.on(Screen.Login)
        vm.login(name, "pw")
        vm.on(Screen.Dashboard)
    }

    /**
     * Cancel returns to Login and clears the pending login. The TOTP path then succeeds with a
     * code computed from the account secret. Without remember, the next login asks for the second
     * factor again.
     */
    @Test fun twoFactorByTotpAndCancel() {
        val name = uniqueName("tom")
        val account = ApiServer.addAccount(name, "pw", "totp")
        val vm = newViewModel().apply { on(Screen.Login) }
        vm.login(name, "pw")
        vm.on(Screen.TwoFactor)
        vm.cancel2fa()
        assertEquals(Screen.Login, vm.ui.value.screen)
        assertNull(vm.ui.value.twofaPending)
        vm.login(name, "pw")
        vm.on(Screen.TwoFactor)
        vm.sendChallenge("totp")
        until("totp chosen") { vm.ui.value.twofaChannel == "totp" }
        vm.verify2fa(ApiServer.totp(account.secret), remember = false)
        vm.on(Screen.Dashboard)
        vm.logout()
        vm.on(Screen.Login)
        vm.login(name, "pw")
        vm.on(Screen.TwoFactor)
    }

    /**
     * Logout must also take the tunnel down and empty servers, status and selection. A new model
     * afterwards lands on Login, so the token is gone from storage.
     */
    @Test fun logoutDropsTunnelSessionAndState() {
        val vm = signedIn()
        vm.connect()
        until("up") { vm.ui.value.tunnel == TunnelState.UP }
        vm.logout()
        vm.on(Screen.Login)
        until("down") { vm.ui.value.tunnel == TunnelState.DOWN }
        assertEquals(TunnelState.DOWN, vm.vpn.state.value)
        assertTrue(vm.ui.value.servers.isEmpty() && vm.ui.value.status == null && vm.ui.value.selected == null)
        newViewModel().on(Screen.Login)
    }

    /**
     * A new account shows an inactive status with both plans. Clearing the token behind the
     * model's back makes the next refresh fail with 401, which must send the user to Login.
     */
    @Test fun statusShowsPlansAndA401SendsToLogin() {
        val vm = signedIn()
        val st = vm.ui.value.status!!
        assertFalse(st.active)
        assertEquals(0, st.daysLeft)
        assertNull(st.planName)
        assertEquals(listOf("month", "year"), st.plans.map { it.key })
        runBlocking { vm.api.logout() }
        vm.refreshStatus()
        vm.on(Screen.Login)
    }

    /**
     * buy stores a pending payment id and opens its URL. Settling it as succeeded activates a
     * 30-day "Месяц" plan with a confirmation message and clears the id. A canceled second payment
     * also clears the id, but with no message.
     */
    @Test fun buyOpensPaymentAndPollsItsEnd() {
        val vm = signedIn()
        val month = vm.ui.value.status!!.plans.first()
        var opened: String? = null
        vm.buy(month) { opened = it }
        until("page opened") { opened != null }
        val id = vm.api.pendingPaymentId!!
        assertEquals("http://localhost:${ApiServer.PORT}/pay/$id", opened)
        ApiServer.settle(id, "succeeded")
        vm.checkPendingPayment()
        until("paid") { vm.ui.value.status!!.active }
        assertEquals("Оплата подтверждена! Подписка активна.", vm.ui.value.info)
        assertEquals(30, vm.ui.value.status!!.daysLeft)
        assertEquals("Месяц", vm.ui.value.status!!.planName)
        assertNull(vm.api.pendingPaymentId)

        vm.clearMessages()
        vm.buy(month) {}
        until("second payment") { vm.api.pendingPaymentId != null }
        ApiServer.settle(vm.api.pendingPaymentId!!, "canceled")
        vm.checkPendingPayment()
        until("canceled") { vm.api.pendingPaymentId == null }
        assertNull(vm.ui.value.info)
    }
}
