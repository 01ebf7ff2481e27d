/*
 * Drives MainActivity under Robolectric through its login screen by reading Compose semantics
 * trees straight from every window registered with WindowManagerGlobal. The helpers collect every
 * semantics node, find one by its text, climb to the nearest ancestor that carries a click or
 * set-text action and invoke that action. The test starts the in-process ApiServer, adds an
 * account, signs in with a wrong password, dismisses the error, and then signs in with the right
 * one, waiting through until for each screen state.
 */
package ru.renrivo.vpn.ui

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import ru.renrivo.vpn.stub.ApiServer
import ru.renrivo.vpn.uniqueName
import ru.renrivo.vpn.until

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Все Compose-корни во всех окнах (лист оплаты — отдельное окно). */
    private fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()

    /**
     * Depth-first with the parent before its children, so find returns an outer node ahead of any
     * descendant that carries the same text.
     */
    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }

    /**
     * The unmerged tree keeps each text on its own node rather than merging it into a clickable
     * ancestor, which is why act has to climb to the node that holds the action.
     */
    private fun nodes() = WindowManagerGlobal.getInstance().let { w -> w.viewRootNames.flatMap { roots(w.getRootView(it)) } }
        .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    /**
     * A node without a Text property gives an empty list and never matches, so a field is found by
     * its label and not by the value typed into it.
     */
    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Первый узел с текстом t. */
    private fun find(t: String) = nodes().firstOrNull { t in texts(it) }

    /** Действие a у узла с текстом t или у ближайшего его предка, где оно есть. */
    private fun <F : Function<Boolean>> act(t: String, a: SemanticsPropertyKey<AccessibilityAction<F>>): F {
        var n = find(t) ?: throw AssertionError("нет «$t»")
        // If the climb reaches the root without finding the action, parent!! throws a
        // NullPointerException instead of an AssertionError.
        while (a !in n.config) n = n.parent!!
        return n.config[a].action!!
    }

    private fun click(t: String) { act(t, SemanticsActions.OnClick)() }

    /** Ввод в поле с меткой label. */
    private fun type(label: String, s: String) { act(label, SemanticsActions.SetText)(AnnotatedString(s)) }

    @Test
    fun signsInThroughTheLoginScreen() {
        val name = uniqueName("ui")
        // ApiServer is a process-wide object whose start does nothing once the server is running,
        // and its account list lasts for the whole process.
        ApiServer.start()
        ApiServer.addAccount(name, "secret")
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until("экран входа") { find("Ник или почта") != null && find("Пароль") != null }
        type("Ник или почта", name)
        type("Пароль", "wrong")
        // Waits until the login field shows the typed name, so both inputs have reached the field
        // state before Войти is clicked.
        until("поле") { nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == name } }
        click("Войти")
        // The server refuses the wrong password with 401 and this exact text, which the screen is
        // expected to show.
        until("ошибка") { find("Неверный логин или пароль") != null }
        click("OK")
        // Waiting for OK to go away keeps the next input from landing while the message is still
        // shown.
        until("сообщение скрыто") { find("OK") == null }
        // SetText replaces the whole field, so "wrong" is not kept in front of the new password.
        type("Пароль", "secret")
        click("Войти")
        until("главный экран") { find("Подключить") != null && find("Аккаунт") != null }
    }
}
