/*
 * Reusable Compose lambdas for the main screen: a progress spinner, a small rounded bar and fixed
 * Russian text labels. Each is a stored value rather than a function, so callers pass it straight
 * into slot parameters. The receiver types limit where each fits: the spinner needs a Box content
 * slot and the two small texts need a Row-scoped slot.
 */
package ru.renrivo.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Object properties are initialised once, so every caller shares the same lambda instances.
 */
internal object MainActivityComposables {

    // индикатор загрузки
    val progressIndicator: @Composable BoxScope.() -> Unit = {
        CircularProgressIndicator(
            color = Paper,
            strokeWidth = 2.dp,
        )
    }

    // полоска-ручка сверху
    val handle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .padding(top = 12.dp)
                .size(38.dp, 4.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Ghost)
        )
    }

    /**
     * Unstyled Text, so its color and size come from the enclosing slot.
     */
    val loginLabel: @Composable () -> Unit = {
        Text(
            text = "Ник или почта",
        )
    }

    val passwordLabel: @Composable () -> Unit = {
        Text(
            text = "Пароль",
        )
    }

    val codeLabel: @Composable () -> Unit = {
        Text(
            text = "Код из сообщения",
        )
    }

    /**
     * Muted color and 13 sp are set explicitly, overriding whatever style the surrounding row
     * provides.
     */
    val resendCodeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отправить код снова",
            color = Muted,
            fontSize = 13.sp,
        )
    }

    /**
     * Same size as the resend text, but uses Faint instead of Muted.
     */
    val backToLoginText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад ко входу",
            color = Faint,
            fontSize = 13.sp,
        )
    }
}
