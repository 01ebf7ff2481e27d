/*
 * Mirrors each tunnel state into the view model, tracking when the session began and switching
 * stats collection.
 */
package ru.renrivo.vpn.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.renrivo.vpn.vpn.TunnelState

// состояние туннеля: обновляет UiState и запускает/останавливает сбор статистики
class UiStateCollector(private val viewModel: MainViewModel) : FlowCollector<TunnelState> {
    override suspend fun emit(value: TunnelState) {
        // sessionStart is set only on UP while it is 0: UP at time 1000 gives 1000, a second UP
        // keeps 1000, and DOWN resets it to 0.
        viewModel.set { cur -> cur.copy(
            tunnel = value, sessionStart =
                if (value == TunnelState.UP && cur.sessionStart == 0L)
                    System.currentTimeMillis()
                else if (value == TunnelState.DOWN) 0L else cur.sessionStart
        ) }
        // Any state other than UP stops stats.
        if (value == TunnelState.UP) viewModel.startStats() else viewModel.stopStats()
    }
}
