/*
 * Draws the whole interface in Compose from the single state flow of MainViewModel and sends every
 * user action back to it. ui.screen picks the Loading, Login, TwoFactor or Dashboard content, and
 * on the Dashboard ui.tab picks one of three tabs. Fields that only the screen uses, such as typed
 * text, the 2FA checkbox and the plan sheet flag, are kept in remember state. VPN consent comes
 * back through an activity-result launcher. A pending payment is checked again whenever the
 * activity returns from the stopped state.
 */
package ru.renrivo.vpn.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay
import ru.renrivo.vpn.vpn.TunnelState

/** Весь интерфейс: экран по ui.screen, на главном — вкладки. */
@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : ComponentActivity() {
    /**
     * lazy delays the lookup until first use, in onCreate or a later callback. ViewModelProvider
     * returns the same MainViewModel across configuration changes.
     */
    private val vm by lazy { ViewModelProvider(this)[MainViewModel::class.java] }

    // согласие на VPN, затем подключение
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK starts the connection; a refused or dismissed consent dialog does
        // nothing. The launcher is a field initializer because registerForActivityResult must be
        // called before the activity starts.
        if (it.resultCode == RESULT_OK) vm.connect()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the user comes back after the activity was stopped, for example after buy
        // opened the payment page in another app.
        vm.checkPendingPayment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VoyageTheme {
                // Each new value of the flow triggers recomposition of everything below.
                val ui by vm.ui.collectAsState()
                val wide = Modifier.fillMaxWidth()
                // While a request is in flight, the buttons that receive this flag are greyed out,
                // which stops double submissions.
                val enabled = !ui.loading
                Scaffold(containerColor = Ink, bottomBar = {
                    if (ui.screen == Screen.Dashboard) NavigationBar(containerColor = Card) {
                        // Labels are looked up by ordinal, so the list order must match the Tab
                        // declaration order HOME, SERVERS, ACCOUNT.
                        Tab.entries.forEach { t ->
                            NavigationBarItem(ui.tab == t, { vm.selectTab(t) }, icon = {},
                                label = { Text(listOf("Главная", "Серверы", "Аккаунт")[t.ordinal]) })
                        }
                    }
                }) { pad ->
                    Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        (ui.error ?: ui.info)?.let { m ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // When both messages are set, the error is shown instead of info
                                // and is coloured Danger. Info alone is shown in Accent.
                                Text(m, Modifier.weight(1f), color = if (ui.error != null) Danger else Accent)
                                TextButton(onClick = vm::clearMessages) { Text("OK") }
                            }
                        }
                        when (ui.screen) {
                            Screen.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
                                content = MainActivityComposables.progressIndicator)
                            Screen.Login -> {
                                // remember inside this when branch lives only while the branch is
                                // composed, so leaving the Login screen discards the typed text.
                                var login by remember { mutableStateOf("") }
                                var pass by remember { mutableStateOf("") }
                                OutlinedTextField(login, { login = it }, wide, singleLine = true,
                                    label = MainActivityComposables.loginLabel)
                                OutlinedTextField(pass, { pass = it }, wide, singleLine = true,
                                    label = MainActivityComposables.passwordLabel,
                                    visualTransformation = PasswordVisualTransformation())
                                // Both buttons pass the same two fields, so the same text is used
                                // either to log in or to register.
                                Button({ vm.login(login, pass) }, wide, enabled) { Text("Войти") }
                                OutlinedButton({ vm.register(login, pass) }, wide, enabled) { Text("Зарегистрироваться") }
                            }
                            Screen.TwoFactor -> {
                                var code by remember { mutableStateOf("") }
                                var rememberDevice by remember { mutableStateOf(false) }
                                // Shows one button per method the server offered; "totp" gets an
                                // authenticator label, and any other method is shown by its raw
                                // name.
                                ui.twofaMethods.forEach { m ->
                                    OutlinedButton({ vm.sendChallenge(m) }, wide, enabled) {
                                        Text(if (m == "totp") "Приложение-аутентификатор" else "Код на $m")
                                    }
                                }
                                // The code field, the checkbox and the resend button appear only
                                // after a channel has been chosen.
                                ui.twofaChannel?.let { ch ->
                                    Text("Код: ${ui.twofaChannelLabel}", color = Muted)
                                    OutlinedTextField(code, { code = it }, wide, singleLine = true,
                                        label = MainActivityComposables.codeLabel)
                                    Row(Modifier.toggleable(rememberDevice) { rememberDevice = it }, verticalAlignment = Alignment.CenterVertically) {
                                        Checkbox(rememberDevice, null)
                                        Text("Запомнить устройство")
                                    }
                                    Button({ vm.verify2fa(code, rememberDevice) }, wide, enabled) { Text("Подтвердить") }
                                    // Resend reuses the current channel ch, not a method picked
                                    // anew.
                                    TextButton(onClick = { vm.sendChallenge(ch) },
                                        content = MainActivityComposables.resendCodeText)
                                }
                                // Shown whether or not a channel was chosen, so the user can
                                // always return to the login form.
                                TextButton(onClick = vm::cancel2fa, content = MainActivityComposables.backToLoginText)
                            }
                            Screen.Dashboard -> when (ui.tab) {
                                Tab.HOME -> {
                                    val t = ui.tunnel
                                    Text(when (t) {
                                        TunnelState.DOWN -> "Отключено"
                                        TunnelState.CONNECTING -> "Подключение…"
                                        TunnelState.UP -> "Подключено"
                                    }, color = if (t == TunnelState.UP) Accent else Paper, fontSize = 24.sp)
                                    Text(ui.selected?.name ?: "Сервер не выбран", color = Muted)
                                    if (t == TunnelState.DOWN) {
                                        // prepareIntent returns an intent when system consent is
                                        // still needed, and the consent launcher then calls
                                        // connect on success. When it returns null, connect is
                                        // called directly. launch returns Unit, which is non-null,
                                        // so the elvis branch runs only when there is no intent.
                                        Button({ vm.vpn.prepareIntent()?.let(consent::launch) ?: vm.connect() }, wide, enabled) {
                                            Text("Подключить")
                                        }
                                    } else {
                                        // Disconnect is offered both while connecting and once up,
                                        // so a slow connection attempt can be cancelled.
                                        Button({ vm.disconnect() }, wide, enabled) { Text("Отключить") }
                                    }
                                    if (t == TunnelState.UP) {
                                        // время сессии, раз в секунду
                                        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                                        // Keyed on Unit, the loop starts when the UP branch enters
                                        // composition and is cancelled when the tunnel leaves UP,
                                        // which stops the ticking.
                                        LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
                                        // Elapsed whole seconds, clamped at zero if sessionStart
                                        // is ahead of the clock. Example: 3725 s formats as
                                        // 01:02:05.
                                        val s = ((now - ui.sessionStart) / 1000).coerceAtLeast(0)
                                        // Hours are not wrapped, so sessions past 99 hours simply
                                        // print more digits.
                                        Text("%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60), fontSize = 20.sp)
                                        Text("↓ ${ui.rxRate} Б/с   ↑ ${ui.txRate} Б/с", color = Muted)
                                        Text("Всего: ↓ ${ui.rxBytes} Б   ↑ ${ui.txBytes} Б", color = Faint)
                                    }
                                    // Available in every tunnel state; the view model decides what
                                    // a reset does to a running tunnel.
                                    TextButton({ vm.resetConfig() }) { Text("Сбросить конфиг", color = Faint) }
                                }
                                Tab.SERVERS -> LazyColumn {
                                    // A row is marked selected by comparing server ids, not object
                                    // identity.
                                    items(ui.servers) { s ->
                                        val sel = s.id == ui.selected?.id
                                        Row(wide.clickable { vm.selectServer(s) }.padding(8.dp)) {
                                            Text((if (sel) "✓ " else "") + s.name, Modifier.weight(1f),
                                                color = if (sel) Accent else Paper)
                                            // A missing entry means no measurement has arrived
                                            // yet, and -1 is the no-answer value of Ping.tcpPing.
                                            // Anything else is milliseconds.
                                            Text(when (val p = ui.pings[s.id]) {
                                                null -> "…"
                                                -1 -> "нет ответа"
                                                else -> "$p мс"
                                            }, color = Muted)
                                        }
                                    }
                                }
                                Tab.ACCOUNT -> {
                                    // Sheet visibility is local to this tab, so switching tabs
                                    // closes the sheet.
                                    var sheet by remember { mutableStateOf(false) }
                                    val st = ui.status
                                    Text(st?.planName ?: "Нет подписки", fontSize = 20.sp)
                                    st?.expiresAt?.let { Text("Действует до: $it", color = Muted) }
                                    // Without a loaded status the count shows 0.
                                    Text("Осталось дней: ${st?.daysLeft ?: 0}", color = Muted)
                                    Button({ sheet = true }, wide) { Text("Купить подписку") }
                                    OutlinedButton({ vm.logout() }, wide) { Text("Выйти") }
                                    // Dismissing the sheet by swipe or tap outside only hides it
                                    // and starts no purchase.
                                    if (sheet) ModalBottomSheet({ sheet = false }, containerColor = Card,
                                        dragHandle = MainActivityComposables.handle) {
                                        // With no status loaded, the sheet opens empty.
                                        st?.plans?.forEach { p ->
                                            Button({
                                                sheet = false
                                                // The sheet closes before buying. buy reports the
                                                // payment URL through the callback, which opens it
                                                // with ACTION_VIEW in whatever app handles the link.
                                                vm.buy(p) { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                            }, wide.padding(16.dp, 4.dp)) { Text("${p.name} — ${p.price} ₽") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
